/*
 * Shows the home page of one circle: a blank placeholder when the user has no token or is not a
 * member, otherwise the circle's header and tabbed posts. initData starts a chain in which
 * getIsInCircle, showCircleData, getCircleInfo and getPostType each run from the previous step's
 * callback. Because of that order, circleBean and circleId are set before the post tabs are
 * rebuilt for the circle. A "login" event reruns the chain through receiveEvent. The collapsing
 * toolbar shows the circle name only while collapsed, and the floating button opens the web
 * publish page for the loaded circle.
 */
package cn.velvirio.esubao.viewBiz.circle;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.circle.CircleBean;
import cn.velvirio.esubao.bean.circle.PostTypeList;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.listener.AppBarStateChangeListener;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBase.BaseFragment;
import cn.velvirio.esubao.viewBase.TabPostFragment.PostTabFragment;
import cn.velvirio.esubao.weights.LoadingDialog;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CircleFragment extends BaseFragment {

    private static final String TAG = CircleFragment.class.getSimpleName();

    private LinearLayout llBlank;
    private CoordinatorLayout clContent;
    private ImageView ivCircleProfile;
    private FloatingActionButton afbPost;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private TextView tvCircleName, tvCircleMemberNum, tvCircleSlogan;
    private CircleBean circleBean;
    private int isOpen;
    /**
     * Stays 0 until setCircleData copies the loaded circle's id, so the placeholder tabs built in
     * initView get 0, while getPostType, which runs only after setCircleData, sends the real id.
     */
    private int circleId;
    PostTabFragment postTabFragment;
    private List<PostTypeList.PostType> postTypeList = new ArrayList<>();
    /**
     * Reset to false before each membership check, so a failed check shows the blank view rather
     * than content left from an earlier true.
     */
    private boolean isInCircle;

    public static CircleFragment newInstance() {
        CircleFragment fragment = new CircleFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void receiveEvent(Object event) {
        // Reloads only while the fragment has a view, since the reload ends up changing the views
        // looked up in initView.
        if (getView() == null) {
            return;
        }
        initData();
    }

    @Override
    protected void initData() {
        // Without a token no request is made, and showCircleData shows the blank placeholder
        // directly.
        if (TextUtils.isEmpty(DataModel.getToken())) {
            showCircleData();
        } else {
            isInCircle = false;
            getIsInCircle();
        }

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_circle;
    }

    @Override
    protected void initView() {
        if (getView() == null) {
            return;
        }

        llBlank = getView().findViewById(R.id.ufo_blank);
        clContent = getView().findViewById(R.id.cl_content);

        toolbar = getView().findViewById(R.id.toolbar);
        appBarLayout = getView().findViewById(R.id.appBar);
        collapsingToolbar = getView().findViewById(R.id.collapsing_toolbar);
        afbPost = getView().findViewById(R.id.afb_post);
        ivCircleProfile = getView().findViewById(R.id.iv_circle_profile);
        tvCircleName = getView().findViewById(R.id.tv_circle_title);
        tvCircleSlogan = getView().findViewById(R.id.tv_circle_slogan);
        tvCircleMemberNum = getView().findViewById(R.id.tv_circle_num);

        // gotoPublish does nothing until getCircleInfo has stored a circle.
        afbPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPublish();
            }
        });
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {

            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                Log.e("STATE", state.name());
                // The name goes into the toolbar title only when fully collapsed; the expanded and
                // in-between states clear it. A collapse before circleBean loads leaves the title
                // unchanged.
                if (state.equals(State.COLLAPSED)) {
                    if (circleBean != null) {
                        collapsingToolbar.setTitle(circleBean.getCircleName());
                    }
                } else if (state.equals(State.EXPANDED) || state.equals(State.IDLE)) {
                    collapsingToolbar.setTitle("");
                }
            }
        });

        // An empty placeholder until getPostType replaces it with the loaded circle's tabs.
        postTabFragment = PostTabFragment.newInstance(circleId, false, postTypeList);
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, postTabFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void getPostType() {
        Map<String, String> map = new HashMap<>();
        map.put("token", DataModel.getToken());
        map.put("circleId", circleId + "");

        // The dialog is dismissed in both callbacks, including when the body or its data is null.
        LoadingDialog.showProgressDialog(mContext);

        RetrofitWrapper.getInstance(getActivity()).create(ApiServer.class).getPostTypeList(map).enqueue(new Callback<BaseBean<PostTypeList>>() {
            @Override
            public void onResponse(Call<BaseBean<PostTypeList>> call, Response<BaseBean<PostTypeList>> response) {
                LoadingDialog.dismissDialog();
                // With no data, the placeholder tabs from initView stay in place.
                if (response.body() == null || response.body().getData() == null) {
                    return;
                }
                // Tab 0 is the added "全部" type with id 0, then the server's types in the order
                // returned; a new list, since the tabs shown hold the old one.
                postTypeList = new ArrayList<>();
                postTypeList.add(new PostTypeList.PostType(0, "全部", ""));
                // For example, three server types give four tabs, with "全部" at index 0 and the
                // server's first type at index 1.
                postTypeList.addAll(response.body().getData().getList());

                postTabFragment = PostTabFragment.newInstance(circleId, false, postTypeList);
                // commitAllowingStateLoss lets the replace go through even if the response arrives
                // after the fragment's state was saved, when commit would throw.
                getChildFragmentManager().beginTransaction().replace(R.id.container, postTabFragment).commitAllowingStateLoss();
            }

            @Override
            public void onFailure(Call<BaseBean<PostTypeList>> call, Throwable t) {
                LoadingDialog.dismissDialog();

            }
        });
    }

    private void getIsInCircle() {
        Map<String, String> map = new HashMap<>();
        map.put("token", DataModel.getToken());
        // Membership is checked for circle "1", the same id getCircleInfo loads.
        map.put("circleId", "1");

        RetrofitWrapper.getInstance(getActivity()).create(ApiServer.class).getIsInCircle(map).enqueue(new Callback<BaseBean<Boolean>>() {
            @Override
            public void onResponse(Call<BaseBean<Boolean>> call, Response<BaseBean<Boolean>> response) {
                // A null body or null data returns without calling showCircleData, leaving
                // whichever view was visible before.
                if (response.body() == null || response.body().getData() == null) {
                    return;
                }
                isInCircle = response.body().getData();
                showCircleData();
            }

            @Override
            public void onFailure(Call<BaseBean<Boolean>> call, Throwable t) {
                // On a network failure isInCircle still holds the false set in initData, so the
                // blank placeholder is shown.
                showCircleData();
            }
        });

    }

    /**
     * Returns true when the content is shown and its loading has started, and false when the
     * placeholder is shown.
     */
    private boolean showCircleData() {
        if (TextUtils.isEmpty(DataModel.getToken()) || !isInCircle) {
            llBlank.setVisibility(View.VISIBLE);
            clContent.setVisibility(View.GONE);
            return false;
        } else {
            llBlank.setVisibility(View.GONE);
            clContent.setVisibility(View.VISIBLE);
            // Circle info is fetched only on this branch, so nothing loads for users without a
            // token or outside the circle.
            getCircleInfo();
            return true;
        }
    }

    private void getCircleInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("token", DataModel.getToken());
        // 固定查询圈子 1
        map.put("id", "1");
        LoadingDialog.showProgressDialog(mContext);

        RetrofitWrapper.getInstance(getActivity()).create(ApiServer.class).getCircleInfo(map).enqueue(new Callback<BaseBean<CircleBean>>() {
            @Override
            public void onResponse(Call<BaseBean<CircleBean>> call, Response<BaseBean<CircleBean>> response) {
                LoadingDialog.dismissDialog();
                if (response.body() == null || response.body().getData() == null) {
                    return;
                }
                circleBean = response.body().getData();
                // setCircleData must come before getPostType, because it fills circleId, which
                // getPostType sends.
                setCircleData();
                getPostType();
            }

            @Override
            public void onFailure(Call<BaseBean<CircleBean>> call, Throwable t) {
                LoadingDialog.dismissDialog();
            }
        });
    }

    private void setCircleData() {

        isOpen = circleBean.getIsOpen();
        circleId = circleBean.getId();

        // The profile image is the bundled default, not taken from the circle data.
        Glide.with(mContext).load(R.mipmap.ic_circle_default).into(ivCircleProfile);
        tvCircleName.setText(circleBean.getCircleName());
        // The slogan is spliced into HTML after a white label, with the label and the slogan in
        // two different font colors.
        Spanned spanned = Html.fromHtml("<font color='#FFFFFF'>圈子简介：</font><font color='#FFCCA0'>" + circleBean.getSlogan() + "</font>");
        tvCircleSlogan.setText(spanned);
        // The member count is followed by the "圈友" suffix, so 25 shows as "25圈友".
        tvCircleMemberNum.setText(circleBean.getMemberNum() + "圈友");
    }

    private void gotoPublish() {
        if (circleBean == null) {
            return;
        }

        // The token and circle id go into the query string of the publish page that H5Activity
        // loads.
        String url = Const.Url.BASE + "/publish?token=" + DataModel.getToken()+"&circleId="+circleBean.getId();
        Log.e(TAG, "gotoPublish: circleId = " + circleBean.getId());
        Intent intent = new Intent(mContext, H5Activity.class);
        intent.putExtra(WebUtils.EXTRA_URL, url);
        startActivity(intent);
    }

    @Override
    protected String registerEvent() {
        // Subscribes to "login", so logging in reruns initData through receiveEvent.
        return "login";
    }
}
