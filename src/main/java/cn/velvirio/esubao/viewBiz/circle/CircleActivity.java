/*
 * Shows one circle's page: it reads the circle id from the launching intent, fetches the circle's
 * details, fills the collapsing header, then fetches the post categories and hosts a tabbed
 * post-list fragment built from them. Header taps open the H5 detail, member and management pages,
 * the share screen and the post publisher, while the join button confirms and then sends a join or
 * quit request. The fields circleBean, isInCircle and isCircleManager are shared across these
 * steps: circleBean stays null until details arrive, and the other two are derived from it and
 * later changed by the join and quit callbacks. initData is the single refresh entry point, re-run
 * on a post-refresh event and on return from the management or publish screens, and each run
 * repeats the details-then-categories chain.
 */
package cn.velvirio.esubao.viewBiz.circle;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentTransaction;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.circle.CircleBean;
import cn.velvirio.esubao.bean.circle.PostTypeList;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.listener.AppBarStateChangeListener;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.utils.StatusBarUtil;
import cn.velvirio.esubao.viewBase.BaseActivity;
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

/**
 * 圈子
 */
public class CircleActivity extends BaseActivity {
    private static final String TAG = CircleActivity.class.getSimpleName();
    private FloatingActionButton afbPost;
    private ImageView ivCircleProfile;
    private TextView tvCircleName;
    private TextView tvCircleSlogan;
    private TextView tvCircleMemberNum;
    private TextView tvCircleJoin;
    private ImageView ivNumHint;
    private ImageView ivNumMore;

    /**
     * Request codes compared in onActivityResult; the management code additionally triggers a
     * circle-list refresh broadcast.
     */
    private static final int REQUEST_CIRCLE_MANAGE = 1001;
    private static final int REQUEST_CIRCLE_POST = 1002;

    /**
     * Read from the "circleId" intent extra, with -1 meaning the extra was absent; also sent to
     * the join and quit requests and the tab fragment.
     */
    private int circleId;
    /**
     * Null until getCircleInfo succeeds; the navigation methods return early while it is null, so
     * taps before loading do nothing.
     */
    private CircleBean circleBean;

    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView ivCircleBack;
    private ImageView ivCircleManage;
    private ImageView ivCircleShare;
    private LinearLayout llBlank;
    private CoordinatorLayout clContent;

    /**
     * Set from joinStatus == 1 when details load and flipped by the join and quit callbacks; it
     * decides both the dialog text and which request the confirm button sends.
     */
    private boolean isInCircle = false;
    /**
     * Set in setCircleData when accRole is 1 or 2; it hides the join button, shows the manage icon
     * and is passed into the tab fragment.
     */
    private boolean isCircleManager = false;//是否圈子管理员，创建者，管理员

    /**
     * Cleared and refilled on each category load, with a synthetic id-0 "全部" (all) entry first.
     * The same ArrayList instance goes to the tab fragment and, cast to a Parcelable list, to the
     * publish screen.
     */
    private List<PostTypeList.PostType> postTypeList = new ArrayList<>();
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_circle;
    }

    @Override
    protected String registerEvent() {
        // The event key "circle" is the same key removed in onDestroy and used by every postEvent
        // call in this class.
        return "circle";
    }

    @Override
    protected void receiveEvent(Object o) {
        // Every event is cast to Event, and only REFRESH_LIST_POST reacts: it reruns initData,
        // which refetches the details and categories and rebuilds the tab fragment.
        if (((Event) o).type.equals(Event.Type.REFRESH_LIST_POST)) {
            Log.e(TAG, "requestMyCircles: 更新列表哦");
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same "circle" key so that events stop reaching a destroyed activity.
        unRegisterEvent("circle");
    }

    @Override
    protected void initView() {
        StatusBarUtil.colorBar(this, R.color.background_circle);
        llBlank = findViewById(R.id.ufo_blank);
        clContent = findViewById(R.id.cl_content);
        toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.appBar);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        afbPost = findViewById(R.id.afb_post);
        ivCircleProfile = findViewById(R.id.iv_circle_profile);
        tvCircleName = findViewById(R.id.tv_circle_title);
        tvCircleSlogan = findViewById(R.id.tv_circle_slogan);
        tvCircleMemberNum = findViewById(R.id.tv_circle_num);
        tvCircleJoin = findViewById(R.id.btn_join_circle);
        ivCircleBack = findViewById(R.id.iv_circle_back);
        ivCircleManage = findViewById(R.id.iv_circle_manage);
        ivCircleShare = findViewById(R.id.iv_circle_share);
        ivNumHint = findViewById(R.id.iv_num_hint);
        ivNumMore = findViewById(R.id.iv_num_more);
        // The member-count hint icon is hidden here and is never shown again by this class.
        ivNumHint.setVisibility(View.GONE);
        // The detail, member, manage, share and publish handlers all check circleBean themselves,
        // so they are safe to wire up before data arrives.
        ivCircleBack.setOnClickListener(view -> mContext.onBackPressed());
        tvCircleName.setOnClickListener(view -> gotoDetail());
        tvCircleSlogan.setOnClickListener(view -> gotoDetail());
        tvCircleMemberNum.setOnClickListener(view -> gotoMember());
        ivNumMore.setOnClickListener(view -> gotoMember());
        ivCircleManage.setOnClickListener(view -> gotoManage());
        ivCircleShare.setOnClickListener(view -> gotoShare());
        afbPost.setOnClickListener(view -> gotoPublishPost());
        tvCircleJoin.setOnClickListener(view -> showJoinDialog());
        //默认 管理按钮 不显示，需要进行权限判断
        ivCircleManage.setVisibility(View.GONE);
        // Swaps between header and toolbar on scroll. The circle name goes into the toolbar title
        // only once circleBean exists. Expanded and idle states clear the title and hide the
        // toolbar so only the large header shows.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                Log.e("STATE", state.name());
                if (state.equals(State.COLLAPSED)) {
                    //折叠
                    if (circleBean != null) {
                        collapsingToolbar.setTitle(circleBean.getCircleName());
                        toolbar.setVisibility(View.VISIBLE);
                    }

                } else if (state.equals(State.EXPANDED) || state.equals(State.IDLE)) {
                    //展开
                    collapsingToolbar.setTitle("");
                    toolbar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void initData() {
        // A missing extra yields -1, which shows a failure toast and closes the page instead of
        // requesting circle -1.
        circleId = getIntent().getIntExtra("circleId", -1);
        if (circleId != -1)
            getCircleInfo();
        else {
            Toast.makeText(this, "获取圈子信息失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void showJoinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // isInCircle picks between the quit wording and the join wording. The dialog cannot be
        // dismissed by tapping outside, so the user must choose a button.
        builder.setMessage(isInCircle ? "确定要退出圈子吗？" : "确认加入吗？");
        builder.setCancelable(false);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // isInCircle is read when the button is tapped, not when the dialog is built,
                // though nothing changes it while the dialog is open.
                if (isInCircle) {
                    quitCircle(circleId);
                } else {
                    joinCircle(circleId);
                }

            }
        });
        builder.setNegativeButton("我再想想", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void joinCircle(int circleId) {
        // Both values are sent as strings; the id is turned into text by concatenation, e.g. 42
        // becomes "42".
        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        params.put("circleId", "" + circleId);
        RetrofitWrapper.getInstance(this)
                .create(ApiServer.class)
                .intoCircle(params)
                .enqueue(new Callback<BaseBean<Integer>>() {
                    @Override
                    public void onResponse(Call<BaseBean<Integer>> call, Response<BaseBean<Integer>> response) {
                        if (response.body() == null) {
                            Toast.makeText(mContext, "加入圈子失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Comparing with Integer.valueOf avoids unboxing a null data field. A
                        // value of 1 means joined immediately, 0 means the request awaits approval
                        // and the button is disabled with "审核中" (under review), and anything else,
                        // including null, shows the server's message.
                        if (Integer.valueOf(1).equals(response.body().getData())) {
                            isInCircle = true;
                            tvCircleJoin.setText("已加入");
                            tvCircleJoin.setBackground(getResources().getDrawable(R.drawable.circle_unjoin_btn_background));
                            //发出通知，加入了圈子
                            RxEvent.getInstance().postEvent("circle", new Event(Event.Type.JOINED_CIRCLE));
                        } else if (Integer.valueOf(0).equals(response.body().getData())) {
                            tvCircleJoin.setText("审核中");
                            tvCircleJoin.setEnabled(false);
                            tvCircleJoin.setBackground(getResources().getDrawable(R.drawable.circle_unjoin_btn_background));
                            Toast.makeText(mContext, "申请发送成功，请等待审核", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseBean<Integer>> call, Throwable t) {
                        Toast.makeText(mContext, "加入圈子失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void quitCircle(int circleId) {
        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        params.put("circleId", "" + circleId);
        RetrofitWrapper.getInstance(this)
                .create(ApiServer.class)
                .quitCircle(params)
                .enqueue(new Callback<BaseBean<Void>>() {
                    @Override
                    public void onResponse(Call<BaseBean<Void>> call, Response<BaseBean<Void>> response) {
                        // A missing body or code 1000 is treated as failure; only code 0 counts as
                        // success, and any other code is silently ignored with the UI left
                        // unchanged.
                        if (response.body() == null || response.body().getCode() == 1000) {
                            Toast.makeText(mContext, "退出圈子失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (response.body().getCode() == 0) {
                            //退出成功
                            //发出通知，退出了圈子
                            RxEvent.getInstance().postEvent("circle", new Event(Event.Type.JOINED_CIRCLE));
                            isInCircle = false;
                            // joinWay 1 means the circle is joined directly, so leaving also
                            // closes this page. Otherwise the button goes back to "未加入" (not
                            // joined) with the not-joined background.
                            if (circleBean.getJoinWay() == 1) {
                                //直接加入的 退出了就直接 finish 返回上一页面
                                finish();
                            } else {
                                //申请的
                                tvCircleJoin.setText("未加入");
                                isInCircle = false;
                                tvCircleJoin.setBackground(getResources().getDrawable(R.drawable.circle_joined_btn_background));
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<BaseBean<Void>> call, Throwable t) {
                        Toast.makeText(mContext, "退出圈子失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 填充基本数据
     */
    private void setCircleData() {
        // An empty or null cover uses the bundled default image. Otherwise the cover is treated as
        // a path appended to Const.Url.BASE.
        if (TextUtils.isEmpty(circleBean.getCover())) {
            Glide.with(this).load(R.drawable.default_circle_cover).into(ivCircleProfile);
        } else
            Glide.with(this).load(Const.Url.BASE + circleBean.getCover()).into(ivCircleProfile);
        tvCircleName.setText(circleBean.getCircleName());
        // Builds a two-colour label: a white "圈子简介：" (circle intro) prefix followed by the slogan
        // in a light orange.
        Spanned spanned = Html.fromHtml("<font color='#FFFFFF'>圈子简介：</font><font color='#FFCCA0'>"
                + circleBean.getSlogan() + "</font>");
        tvCircleSlogan.setText(spanned);
        // Appends the "圈友" (members) suffix to the count, e.g. 12 shows as "12圈友".
        tvCircleMemberNum.setText(circleBean.getMemberNum() + "圈友");
        // joinStatus 1 means joined and -1 means not joined. Any other value leaves the button's
        // text and background as they already were.
        isInCircle = circleBean.getJoinStatus() == 1;
        if (circleBean.getJoinStatus() == 1) {
            tvCircleJoin.setText("已加入");
            tvCircleJoin.setBackground(getResources().getDrawable(R.drawable.circle_unjoin_btn_background));
        } else if (circleBean.getJoinStatus() == -1) {
            tvCircleJoin.setText("未加入");
            tvCircleJoin.setBackground(getResources().getDrawable(R.drawable.circle_joined_btn_background));
        }
        // For example, accRole 2 gives manager UI, while accRole 3 shows the join button and hides
        // the manage icon.
        isCircleManager = circleBean.getAccRole() == 2 || circleBean.getAccRole() == 1;
        tvCircleJoin.setVisibility(isCircleManager ? View.GONE : View.VISIBLE);
        ivCircleManage.setVisibility(isCircleManager ? View.VISIBLE : View.GONE);
        // Categories are requested only after isCircleManager is set, because showTabFragment
        // passes that flag into the new fragment.
        getPostType();
    }

    /**
     * 获取圈子详情
     */
    private void getCircleInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        params.put("id", "" + circleId);
        // The loading dialog is dismissed in both callbacks. getPostType then shows its own dialog
        // for the second request in the chain.
        LoadingDialog.showProgressDialog(this);
        RetrofitWrapper.getInstance(this)
                .create(ApiServer.class)
                .getCircleInfo(params)
                .enqueue(new Callback<BaseBean<CircleBean>>() {
                    @Override
                    public void onResponse(Call<BaseBean<CircleBean>> call, Response<BaseBean<CircleBean>> response) {
                        LoadingDialog.dismissDialog();
                        // Without circle data the page cannot render, so a null body or null data
                        // closes the activity just like a network failure.
                        if (response.body() == null || response.body().getData() == null) {
                            Toast.makeText(mContext, "获取圈子信息失败", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        circleBean = response.body().getData();
                        // Hides the blank placeholder and reveals the content layout only once
                        // real data exists.
                        llBlank.setVisibility(View.GONE);
                        clContent.setVisibility(View.VISIBLE);
                        setCircleData();
                    }

                    @Override
                    public void onFailure(Call<BaseBean<CircleBean>> call, Throwable t) {
                        LoadingDialog.dismissDialog();
                        Toast.makeText(mContext, "获取圈子信息失败", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }


    PostTabFragment postTabFragment;

    /**
     * 显示tabFragment，展示各种类型的帖子列表
     */
    private void getPostType() {
        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        // Uses the id from the loaded bean rather than the intent extra, so this must run only
        // after circleBean is set.
        params.put("circleId", "" + circleBean.getId());
        LoadingDialog.showProgressDialog(this);
        RetrofitWrapper.getInstance(this)
                .create(ApiServer.class)
                .getPostTypeList(params)
                .enqueue(new Callback<BaseBean<PostTypeList>>() {
                    @Override
                    public void onResponse(Call<BaseBean<PostTypeList>> call, Response<BaseBean<PostTypeList>> response) {
                        LoadingDialog.dismissDialog();
                        // A null body or null data returns without touching postTypeList, so the
                        // previous tabs, if any, stay on screen.
                        if (response.body() == null || response.body().getData() == null) {
                            return;
                        }
                        // For example, a server list of [A, B] becomes [全部(0), A, B], where the
                        // first tab shows every post.
                        postTypeList.clear();
                        postTypeList.add(new PostTypeList.PostType(0, "全部", ""));
                        postTypeList.addAll(response.body().getData().getList());
                        showTabFragment(postTypeList);
                    }

                    @Override
                    public void onFailure(Call<BaseBean<PostTypeList>> call, Throwable t) {
                        LoadingDialog.dismissDialog();
                    }
                });
    }

    public void showTabFragment(List<PostTypeList.PostType> postTypeList) {
        Log.e(TAG, "showTabFragment: ");
        // A new fragment is created on every load and replaces whatever is in R.id.container, so
        // each refresh rebuilds the tabs from the current list and manager flag.
        postTabFragment = PostTabFragment.newInstance(circleId, isCircleManager, postTypeList);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        //展示
        fragmentTransaction.replace(R.id.container, postTabFragment);
        //提交
        fragmentTransaction.commit();
    }

    /**
     * 发帖
     */
    private void gotoPublishPost() {
        if (circleBean == null) return;
        Intent intent = new Intent(this,CirclePublishPostActivity.class);
        intent.putExtra("circleId", "" + circleBean.getId());
        // Passes the already-loaded categories so the publish screen can offer them without
        // another request.
        intent.putParcelableArrayListExtra("postTypeList", (ArrayList<? extends Parcelable>) postTypeList);
        startActivity(intent);
    }

    /**
     * 分享
     */
    private void gotoShare() {
        if (circleBean == null) return;
        Intent intent = new Intent(this, CircleShareActivity.class);
        // The id comes from circleId as a string, while the name, large cover and counts come from
        // the loaded bean.
        intent.putExtra(CircleShareActivity.SHARE_ID, "" + circleId);
        intent.putExtra(CircleShareActivity.SHARE_NAME, circleBean.getCircleName());
        intent.putExtra(CircleShareActivity.SHARE_COVER, circleBean.getCoverLarge());
        intent.putExtra(CircleShareActivity.SHARE_MEM_NUM, circleBean.getMemberNum());
        intent.putExtra(CircleShareActivity.SHARE_POST_NUM, circleBean.getPostNum());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 跳转成员
     */
    private void gotoMember() {
        if (circleBean == null) return;
        // The H5 pages receive the session token and circle id as query parameters appended to
        // Const.Url.BASE.
        String url = Const.Url.BASE + "/member-manage?token=" + DataModel.getToken() + "&circleId=" + circleBean.getId();
        Log.e(TAG, "gotoPublish: circleId = " + circleBean.getId());
        Intent intent = new Intent(this, H5Activity.class);
        intent.putExtra(WebUtils.EXTRA_URL, url);
        startActivity(intent);
    }

    /**
     * 跳转 圈子管理
     */
    private void gotoManage() {
        if (circleBean == null) return;
        // Started for a result so that returning from management reloads this page in
        // onActivityResult.
        String url = Const.Url.BASE + "/circle-manage?token=" + DataModel.getToken() + "&circleId=" + circleBean.getId();
        Log.e(TAG, "gotoPublish: circleId = " + circleBean.getId());
        Intent intent = new Intent(this, H5Activity.class);
        intent.putExtra(WebUtils.EXTRA_URL, url);
        startActivityForResult(intent, REQUEST_CIRCLE_MANAGE);
    }

    /**
     * 跳转 圈子详情 H5
     */
    private void gotoDetail() {
        if (circleBean == null) return;
        String url = Const.Url.BASE + "/circle-info?token=" + DataModel.getToken() + "&circleId=" + circleBean.getId();
        Log.e(TAG, "gotoPublish: circleId = " + circleBean.getId());
        Intent intent = new Intent(this, H5Activity.class);
        intent.putExtra(WebUtils.EXTRA_URL, url);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs whatever resultCode is returned: management return reloads this page and broadcasts
        // REFRESH_LIST_CIRCLE so circle lists elsewhere can refresh.
        if (requestCode == REQUEST_CIRCLE_MANAGE) {//管理了圈子,需要更新圈子列表
            initData();
            RxEvent.getInstance().postEvent("circle", new Event(Event.Type.REFRESH_LIST_CIRCLE));
        } else if (requestCode == REQUEST_CIRCLE_POST) {//发布了帖子需要更新帖子列表
            initData();
        }
    }
}
