/*
 * Shows the signed-in user's profile page: avatar, nickname, region, comment, favourite and
 * unread-message counts, a grid of feature tiles, and entries to account screens and logout. Each
 * time the page resumes or becomes visible to the user, it runs initView and then initData.
 * initView binds the views, rebuilds the tile adapter, switches the layout between logged-in and
 * logged-out states and attaches the click handlers. initData shows the app version and starts two
 * network requests whose callbacks fill in the counts. Login state comes from the shared static
 * DataModel, which logout clears before re-running initView to show the logged-out layout.
 */
package cn.velvirio.esubao.viewBiz.mian;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.news.CommentAndFavorNum;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.bean.user.FunctionBean;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.utils.UpdateUtil2;
import cn.velvirio.esubao.viewBase.BaseFragment;
import cn.velvirio.esubao.viewBiz.user.AccountInfoActivity;
import cn.velvirio.esubao.viewBiz.user.AppVersionActivity;
import cn.velvirio.esubao.viewBiz.user.FunAdapter;
import cn.velvirio.esubao.viewBiz.user.LoginActivity;
import cn.velvirio.esubao.viewBiz.user.UserBindingActivity;
import cn.velvirio.esubao.viewBiz.user.UserCommentActivity;
import cn.velvirio.esubao.viewBiz.user.UserFavorActivity;
import cn.velvirio.esubao.weights.LoadingDialog;
import cn.velvirio.sc_network.commonutils.NetWorkUtils;

import com.bumptech.glide.Glide;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeUserFragment extends BaseFragment {
    private static final String TAG = HomeUserFragment.class.getSimpleName();
    /**
     * Counts above this cap are shown as MAX_NUM_STR ("9999+"), so a large number does not widen
     * the count labels.
     */
    private static int MAX_NUM_9999 = 9999;
    private static String MAX_NUM_STR = MAX_NUM_9999 + "+";

    private Button btnLogout;

    private LinearLayout llAbout;
    private LinearLayout llBinding;
    private LinearLayout llAccountInfo;
    private TextView tvAppVersion;
    private TextView tvAppUpDate;
    private TextView tvPointVersion;
    private CircleImageView ivProfile;
    private TextView tvNickname;
    private TextView tvCity;
    private TextView tvLogin;
    private TextView tvNumMessage;
    private TextView tvNumComment;
    private TextView tvNumFavor;
    private RecyclerView rvFun;
    private FunAdapter funAdapter;


    public static HomeUserFragment newInstance() {
        HomeUserFragment fragment = new HomeUserFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initData() {
        // This runs on every resume, so the version label and both counts are refetched each time
        // the page is shown again.
        String versionName = UpdateUtil2.getVersionName(mContext);
        tvAppVersion.setText(versionName);

        requestCommentAndFavorNum();
        requestMessageNum();
    }

    @Override
    protected void initView() {

        // Returns before any field is assigned while the fragment has no view, so later code that
        // uses these fields needs a prior call that had a view.
        if (getView() == null) {
            return;
        }
        tvAppVersion = getView().findViewById(R.id.tv_app_version);
        tvPointVersion = getView().findViewById(R.id.tv_app_update_point);
        tvLogin = getView().findViewById(R.id.tv_login);
        llBinding = getView().findViewById(R.id.ll_account_binding);
        llAccountInfo = getView().findViewById(R.id.ll_account_info);
        llAbout = getView().findViewById(R.id.ll_account_about);
        btnLogout = getView().findViewById(R.id.btn_login_out);
        ivProfile = getView().findViewById(R.id.iv_profile);
        tvNickname = getView().findViewById(R.id.tv_nickname);
        tvCity = getView().findViewById(R.id.tv_country);
        tvNumMessage = getView().findViewById(R.id.tv_message_num);
        tvNumComment = getView().findViewById(R.id.tv_comment_num);
        tvNumFavor = getView().findViewById(R.id.tv_favor_num);
        rvFun = getView().findViewById(R.id.rv_function);

        // A new adapter is built on every initView call, so the grid is rebuilt from the string
        // and drawable arrays each time the page resumes.
        funAdapter = new FunAdapter(mContext, getFunItems());
        funAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                //敬请期待
                Toast.makeText(getActivity(), "该功能尚未开放", Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        // Four equal columns, so the tiles wrap into rows of four.
        rvFun.setLayoutManager(new GridLayoutManager(mContext, 4, GridLayoutManager.VERTICAL
                , false));
        rvFun.setAdapter(funAdapter);

        // Must run after the findViewById calls above, because it sets visibility on the fields
        // they assign.
        initVisible();

        // A null app info is treated as "no update", which hides the update dot; INVISIBLE keeps
        // its space in the layout.
        if (DataModel.getAppInfo() != null && DataModel.getAppInfo().isHasNewVersion()) {
            tvPointVersion.setVisibility(View.VISIBLE);
        } else {
            tvPointVersion.setVisibility(View.INVISIBLE);
        }

        tvLogin.setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        });

        // The count and title labels for favourites, comments and messages each have a click
        // handler, so tapping either the number or its caption opens the same screen.
        getView().findViewById(R.id.tv_favor_num).setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), UserFavorActivity.class));
        });
        getView().findViewById(R.id.tv_favor_title).setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), UserFavorActivity.class));
        });
        getView().findViewById(R.id.tv_comment_num).setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), UserCommentActivity.class));
        });
        getView().findViewById(R.id.tv_comment_title).setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), UserCommentActivity.class));
        });
        getView().findViewById(R.id.tv_message_title).setOnClickListener(view -> {
            gotoH5UsrMessage();
        });
        getView().findViewById(R.id.tv_message_num).setOnClickListener(view -> {
            gotoH5UsrMessage();
        });

        llAbout.setOnClickListener(view -> gotoVersionActivity());
        llBinding.setOnClickListener(view -> {
            // Only this entry checks login; the account info entries below open without a check,
            // although initVisible hides them when there is no user info.
            if (DataModel.isLogged()) {
                startActivity(new Intent(getActivity(), UserBindingActivity.class));
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "用户尚未登录!!!", Toast.LENGTH_SHORT).show();
            }
        });
        llAccountInfo.setOnClickListener(view -> startActivity(new Intent(getActivity(), AccountInfoActivity.class)));
        ivProfile.setOnClickListener(view -> startActivity(new Intent(getActivity(), AccountInfoActivity.class)));
        tvNickname.setOnClickListener(view -> startActivity(new Intent(getActivity(), AccountInfoActivity.class)));
        btnLogout.setOnClickListener(view -> {
            logout();
        });

    }

    /**
     * Builds the tile list by pairing names and cover drawables by index. The loop runs over the
     * name array, so the cover array must have at least as many entries. A cover slot with no
     * resource id gives -1 rather than throwing.
     */
    private List<FunctionBean> getFunItems() {
        List<FunctionBean> functionBeans = new ArrayList<>();

        String[] functionNames = getResources().getStringArray(R.array.function_name);
        TypedArray functionCovers = getResources().obtainTypedArray(R.array.function_cover);
        for (int i = 0; i < functionNames.length; i++) {
            functionBeans.add(new FunctionBean(functionCovers.getResourceId(i, -1), functionNames[i]));
        }
        // The TypedArray holds shared resources and must be recycled once the ids have been read.
        functionCovers.recycle();

        return functionBeans;
    }

    private void gotoVersionActivity() {
        Intent intent = new Intent(getActivity(), AppVersionActivity.class);
        // CLEAR_TOP reuses an AppVersionActivity already in the task and closes the activities
        // above it, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 打开H5消息页面
     */
    private void gotoH5UsrMessage() {
        // The session token goes in the query string for the web message page; the log line below
        // prints only the base path, without it.
        String url = Const.Url.BASE + "/msg?token=" + DataModel.getToken() + "&nativeHeader=true";
        Log.e(TAG, "getToMessage: url = " + Const.Url.BASE + "/msg");
        Intent intent = new Intent(mContext, H5Activity.class);
        intent.putExtra(WebUtils.EXTRA_URL, url);
        startActivity(intent);
    }

    /**
     * Fetches the favourite and reply counts. It returns with nothing shown when there is no
     * network or no login, so the labels keep whatever text they already had. A body with code 0
     * fills the labels. A body with a non-null message but another code shows nothing. A null
     * body, or a transport failure, shows a retry toast.
     */
    private void requestCommentAndFavorNum() {
        if (!NetWorkUtils.isNetConnected(mContext)) {
            return;
        }
        if (!DataModel.isLogged()) {
            return;
        }
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("token", DataModel.getToken());
        RetrofitWrapper.getInstance(mContext).create(ApiServer.class).requestCommentAndFavorNum(queryMap).enqueue(new Callback<BaseBean<CommentAndFavorNum>>() {
            @Override
            public void onResponse(Call<BaseBean<CommentAndFavorNum>> call, Response<BaseBean<CommentAndFavorNum>> response) {
                if (response.body() != null && response.body().getCode() == 0) {
                    setCommentAndFavorNum(response.body().getData());
                } else if (response.body() != null && response.body().getMessage() != null) {

                } else {
                    Toast.makeText(mContext, "获取数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<CommentAndFavorNum>> call, Throwable t) {
                Toast.makeText(mContext, "获取数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each count is capped separately: a favour count of 10000 shows "9999+", while 9999 shows
     * "9999".
     */
    private void setCommentAndFavorNum(CommentAndFavorNum data) {
        if (data.getFavorNum() > MAX_NUM_9999) {
            tvNumFavor.setText(MAX_NUM_STR);
        } else {
            tvNumFavor.setText(String.valueOf(data.getFavorNum()));
        }
        if (data.getReplyNum() > MAX_NUM_9999) {
            tvNumComment.setText(MAX_NUM_STR);
        } else {
            tvNumComment.setText(String.valueOf(data.getReplyNum()));
        }
    }

    /**
     * Works like requestCommentAndFavorNum, but fetches a single integer, the unread-message
     * count, and caps it the same way.
     */
    private void requestMessageNum() {
        if (!NetWorkUtils.isNetConnected(mContext)) {
            return;
        }
        if (!DataModel.isLogged()) {
            return;
        }
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("token", DataModel.getToken());
        RetrofitWrapper.getInstance(mContext).create(ApiServer.class).getUnReadNum(queryMap).enqueue(new Callback<BaseBean<Integer>>() {
            @Override
            public void onResponse(Call<BaseBean<Integer>> call, Response<BaseBean<Integer>> response) {
                if (response.body() != null && response.body().getCode() == 0) {
                    if (response.body().getData() > MAX_NUM_9999) {
                        tvNumMessage.setText(MAX_NUM_STR);
                    } else {
                        tvNumMessage.setText(String.valueOf(response.body().getData()));
                    }
                } else if (response.body() != null && response.body().getMessage() != null) {

                } else {
                    Toast.makeText(mContext, "获取数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<Integer>> call, Throwable t) {
                Toast.makeText(mContext, "获取数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a progress dialog and then does the sign-out on the main thread 800 ms later. The
     * sign-out blanks the stored TOKEN in the package-named preferences and clears DataModel. It
     * also tells the "login" and "circle" listeners that the account changed. Finally initView
     * runs again, and because DataModel has been cleared, initVisible now picks the logged-out
     * layout.
     */
    private void logout() {

        LoadingDialog.showProgressDialog(getContext());
        // The application context stays when this fragment is detached before the delay ends.
        Context appContext = getActivity().getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("TOKEN", "");
                // apply writes the preference asynchronously, so the in-memory DataModel.clearData
                // below is what makes the logged-out state take effect at once.
                editor.apply();
                DataModel.clearData();
                LoadingDialog.dismissDialog();
                RxEvent.getInstance().postEvent("login", new Event(Event.Type.ACCOUNT_CHANGE));
                RxEvent.getInstance().postEvent("circle", new Event(Event.Type.ACCOUNT_CHANGE));
                initView();
            }
        }, 800);
    }

    /**
     * 设置可见性
     */
    private void initVisible() {
        if (getView() == null) {
            return;
        }
        // Logged-in state is decided only by whether user info is present, not by the token.
        if (DataModel.getUserInfo() != null) {
            getView().findViewById(R.id.ll_head_login).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ll_user_operation).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ll_head_logout).setVisibility(View.GONE);
            llAccountInfo.setVisibility(View.VISIBLE);
            llBinding.setVisibility(View.VISIBLE);
            // The feature grid appears only for users with the priority-market flag; other users
            // see the profile without tiles.
            if (DataModel.getUserInfo().isHasPriorityMarket()) {
                rvFun.setVisibility(View.VISIBLE);
            } else {
                rvFun.setVisibility(View.GONE);
            }
            tvNickname.setText(DataModel.getUserInfo().getNickname());
            String picUrl = DataModel.getUserInfo().getAvatar();
            // Avatar source: an empty value uses the bundled default image, a value beginning with
            // "http" is loaded as is, and anything else is treated as a server path and prefixed
            // with Const.Url.BASE, so "/a.png" becomes BASE + "/a.png".
            if (TextUtils.isEmpty(picUrl)) {
                Glide.with(this).load(R.drawable.avatar_default).into(ivProfile);
            } else if (picUrl.startsWith("http")) {
                Glide.with(this).load(picUrl).into(ivProfile);
            } else {
                Glide.with(this).load(Const.Url.BASE + picUrl).into(ivProfile);
            }
            // Province and city are joined by two spaces when both are present. If only one is
            // present, it is shown on its own. If neither is present, or there is no chat info,
            // the label is removed from the layout.
            if (DataModel.getChatInfo() != null && !TextUtils.isEmpty(DataModel.getChatInfo()
                    .getProvince()) && !TextUtils.isEmpty(DataModel.getChatInfo().getCity())) {
                tvCity.setVisibility(View.VISIBLE);
                tvCity.setText(DataModel.getChatInfo().getProvince() + " " + " " + DataModel
                        .getChatInfo().getCity());
            } else if (DataModel.getChatInfo() != null && !TextUtils.isEmpty(DataModel
                    .getChatInfo().getProvince())) {
                tvCity.setVisibility(View.VISIBLE);
                tvCity.setText(DataModel.getChatInfo().getProvince());
            } else if (DataModel.getChatInfo() != null && !TextUtils.isEmpty(DataModel
                    .getChatInfo().getCity())) {
                tvCity.setVisibility(View.VISIBLE);
                tvCity.setText(DataModel.getChatInfo().getCity());
            } else {
                tvCity.setVisibility(View.GONE);
            }
        } else {
            // Logged out: hides the tiles and the account rows, and swaps the logged-in header for
            // the logged-out one that holds the login link.
            rvFun.setVisibility(View.GONE);
            llAccountInfo.setVisibility(View.GONE);
            llBinding.setVisibility(View.GONE);
            getView().findViewById(R.id.ll_head_login).setVisibility(View.GONE);
            getView().findViewById(R.id.ll_user_operation).setVisibility(View.GONE);
            getView().findViewById(R.id.ll_head_logout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the whole page on each resume, so changes made on the login or account screens
        // show when the user comes back.
        initView();
        initData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The view check stops initView and initData from running before the view exists, since
        // this hint can be set before the view is created.
        if (isVisibleToUser && getView() != null) {
            initView();
            initData();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_use_info1;
    }
}
