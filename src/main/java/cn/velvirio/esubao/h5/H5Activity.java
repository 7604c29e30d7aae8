/*
 * Hosts one web page in a WebView screen and lets that page call a few native methods. initView
 * must run before initData, because initData uses the views and the url it sets. initView reads
 * the URL from the intent and wires the offline panel's buttons. initData registers the WeChat API
 * and adds the "velvirio" script bridge only for pages on the app's own server, then customPage
 * picks the toolbar title and builds a WebUtils, which starts the page load. A static list of live
 * instances lets finishAllH5Activity close them all, and the lifecycle callbacks forward resume,
 * pause, stop and destroy to the WebView.
 */
package cn.velvirio.esubao.h5;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.base.BaseList;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.h5.dev.VelvirioWebView;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBase.BaseActivity;
import cn.velvirio.esubao.weights.CustomDialog;
import cn.velvirio.esubao.weights.H5Loading;

import com.flyco.dialog.listener.OnBtnClickL;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import velvirio.cn.sc_base.NetUtils;

/**
 *  H5容器 Activity
 *
 */
public class H5Activity extends BaseActivity {
    /**
     * The tag takes WebUtils' simple name, so log lines from this class and from WebUtils carry
     * the same tag.
     */
    public static final String TAG = WebUtils.class.getSimpleName();

    private VelvirioWebView mWebView;
    private LinearLayout llErrorNetwork;
    private WebUtils mWebUtils;
    /**
     * Static, so it is shared by all instances and replaced each time initData runs, including on
     * every refresh.
     */
    private static IWXAPI sIwxapi;

    private String url;
    /**
     * Each instance adds itself in initView and removes itself in onDestroy; finishAllH5Activity
     * reads this list.
     */
    private static List<H5Activity> sH5ActivityList = new ArrayList<>();

    private String flag;//识别H5页面是否是活动页面标记

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_h5;
    }

    @Override
    protected void initData() {
        Log.d("lzc", "pkg name=====>" + getPackageName());
        llErrorNetwork.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);

        sIwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        sIwxapi.registerApp("YOUR_WECHAT_APP_ID");

        // Authorities are compared, not full URLs, so any path on the base host gets the bridge.
        // An empty url from getUrl has no authority, so no bridge is added.
        if (TextUtils.equals(Uri.parse(url).getAuthority(), Uri.parse(Const.Url.BASE).getAuthority())) { //只对本应用服务器的页面开放接口
            // Page scripts reach the @JavascriptInterface methods below through the name
            // "velvirio".
            mWebView.getWebView().addJavascriptInterface(this, "velvirio");
        }
        DataModel.setBackRefresh(true); //返回时刷新列表

        customPage();
    }

    @Override
    protected void initView() {
        // The activity is registered before getUrl can call finish, so even an activity that is
        // finishing stays reachable until onDestroy removes it.
        sH5ActivityList.add(this);

        // When the extra is missing this is an empty string, never null, so the later contains
        // checks cannot throw.
        url = getUrl();

        flag = getIntent().getStringExtra("activityFlag");

        showToolbar(false);

        mWebView = findViewById(R.id.wb_test);
        llErrorNetwork = findViewById(R.id.no_network);
        // Refresh reruns initData, which hides this panel again, rebuilds WebUtils and reloads
        // url.
        llErrorNetwork.findViewById(R.id.btn_refresh).setOnClickListener(v -> {
            if (NetUtils.checkNet(mContext)) {
                initData();
            } else {
                Toast.makeText(mContext, "请检查网络后重试", Toast.LENGTH_SHORT).show();
            }
        });
        llErrorNetwork.findViewById(R.id.btn_back_no_network).setOnClickListener(v -> {
            // This calls the base back handler directly, skipping this class's WebView history
            // walk, so the screen closes at once.
            super.onBackPressed();
        });
        llErrorNetwork.findViewById(R.id.tv_net_setting).setOnClickListener(v -> {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        });

        findViewById(R.id.btn_load_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    /**
     * 定制页面
     */
    private void customPage() {
        // The branches test URL substrings in order and the first match wins. For example,
        // ".../detail/12?id=141" matches the first branch and also starts the comment-count
        // request, while "/topic-detail?" lacks "/detail/" and falls to the second. A URL that
        // matches no branch keeps the toolbar hidden, as initView left it.
        String videoUrl;
        if (url.contains("/detail/")) {
            showToolbar(true);
            getTitleTextView().setText("");

            requestNewsReply();

        } else if (url.contains("/topic-detail?")) {
            showToolbar(true);
            getTitleTextView().setText("");

        } else if (url.contains("/msg?")) {
            showToolbar(true);
            getTitleTextView().setText("消息");

        } else if (url.contains("/releated-to-me?")) {
            showToolbar(true);
            getTitleTextView().setText("与我相关");

        } else if (url.contains("/privacy_protection")) {//隐私政策
            showToolbar(true);
            getTitleTextView().setText("应急头条隐私政策");
        } else if (url.contains("/user_agreement")) {//用户协议
            showToolbar(true);
            getTitleTextView().setText("应急头条用户协议");
        }

        // Without fine location the dialog is shown and WebUtils is built only when the dialog is
        // dismissed. The page loads in both cases; only the timing differs.
        if (url.contains("/module/earthquake/#/earthquake-subject")) { //地震专题地图需要位置信息权限
            boolean hasPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                showPermissionDialog();
            } else {
                // The video URL extra may be absent, and then null is passed on to the view
                // client.
                videoUrl = getIntent().getStringExtra(WebUtils.VIDEO_URL);
                mWebUtils = new WebUtils(this, mWebView, null, url, videoUrl);
            }
        } else {
            videoUrl = getIntent().getStringExtra(WebUtils.VIDEO_URL);
            mWebUtils = new WebUtils(this, mWebView, null, url, videoUrl);
        }
    }

    /**
     * The dialog cannot be cancelled by back or by an outside tap, so it closes through its single
     * button. The dismiss listener then builds WebUtils, which loads the page. No permission
     * request is made here.
     */
    private void showPermissionDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.widthScale(0.75f).title(getResources().getString(R.string.location_permission_error_title)).content(getResources().getString(R.string.location_permission_error_content)).btnNum(1).btnText(getResources().getString(R.string.global_i_know));
        dialog.setOnBtnClickL(new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The parameter named dialog shadows the outer CustomDialog variable inside this
                // listener.
                String videoUrl = getIntent().getStringExtra(WebUtils.VIDEO_URL);
                mWebUtils = new WebUtils(H5Activity.this, mWebView, null, url, videoUrl);
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Sends the news id with page number and page size "0", and uses only the total from the
     * reply. A failure or an empty body leaves the toolbar as customPage set it.
     */
    private void requestNewsReply() {
        String newsId = getNewsId();
        if (TextUtils.isEmpty(newsId)) return;
        Map<String, String> map = new HashMap<>();
        map.put("pageNum", "0");
        map.put("relateId", newsId);
        map.put("pageSize", "0");


        RetrofitWrapper.getInstance(mContext)
                .create(ApiServer.class)
                .pageNewsReply(map)
                .enqueue(new Callback<BaseList<Void>>() {
                    @Override
                    public void onResponse(Call<BaseList<Void>> call, Response<BaseList<Void>> response) {
                        // Retrofit gives a null body for non-2xx responses, so this check also
                        // covers server errors.
                        if (response.body() != null && response.body().getData() != null) {
                            showToolbar(true);
                            getTitleTextView().setText("");
                            TextView actionTextView = getActionTextView();
                            // The layout may not supply an action view; then the count is not
                            // shown.
                            if (actionTextView == null) return;
                            actionTextView.setVisibility(View.VISIBLE);
                            // The label reads as "<total> people joined the comments", for example
                            // "35人参与评论".
                            actionTextView.setText(response.body().getData().getTotal() + "人参与评论");
                            actionTextView.setTextSize(16);
                            // Padding is in pixels, while setTextSize(16) above is in sp.
                            actionTextView.setPadding(24, 8, 24, 8);
                            actionTextView.setTextColor(getColor(R.color.colorPrimary));
                            actionTextView.setBackground(getDrawable(R.drawable.background_circle_orange_comment_num));
                            actionTextView.setOnClickListener(v -> {
                                // Runs scrollToReply in the current page, so the page itself must
                                // define that function.
                                mWebView.getWebView().loadUrl("javascript:scrollToReply()");
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseList<Void>> call, Throwable t) {
                    }
                });
    }

    /**
     * Drops the query, splits the path on "/" and returns the last segment. For example,
     * "test/detail/1424387765436690432?id=141" becomes "test/detail/1424387765436690432", and the
     * result is "1424387765436690432".
     */
    private String getNewsId() {
        //通过test/detail/1424387765436690432?id=141结构识别
        String[] split = url.split("\\?")[0].split("\\/");
        System.out.println(split[split.length - 1]);
        return ((split == null || split.length == 0) ? null : split[split.length - 1]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) { //横竖屏切换
            mWebView.getWebView().restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.getWebView().onResume();
        }
        // Reloads only detail pages, and only for a logged-in user whose URL has no token or a
        // literal "undefined" or "null" token. Once a real token is in place, invalidToken is
        // false and later resumes do not reload.
        if (url.contains("/detail/") && DataModel.isLogged() && invalidToken()) {
            if (!url.contains("token=")) {
                // The token is appended with "&", which assumes the URL already has a query. For
                // example, ".../detail/12?id=141" becomes ".../detail/12?id=141&token=<token>".
                url = url + "&token=" + DataModel.getToken();
            } else if (url.contains("token=undefined")) {
                url = url.replace("token=undefined", "token=" + DataModel.getToken());
            } else if (url.contains("token=null")) {
                url = url.replace("token=null", "token=" + DataModel.getToken());
            }
            Log.e(TAG, "urlToken =  " + url);
            mWebView.getWebView().loadUrl(url);
        }
    }

    private boolean invalidToken() {
        // True in exactly the three cases the branches in onResume rewrite.
        return !url.contains("token=") || url.contains("token=undefined") || url.contains("token=null");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.getWebView().onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mWebView != null) {
            // Stops any load still in progress once the screen is hidden.
            mWebView.getWebView().stopLoading();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.getWebView().destroy();
            // Clearing the field makes the null checks in onResume, onPause and onStop skip the
            // destroyed WebView.
            mWebView = null;
        }
        H5Loading.dismissDialog();
        // The instance is removed before super.onDestroy, so finishAllH5Activity no longer sees
        // it.
        sH5ActivityList.remove(this);
        super.onDestroy();
    }

    public void clearLocalStorage() {
        // Clears localStorage only for the origin of the page currently shown.
        mWebView.getWebView().loadUrl("javascript:localStorage.clear()");
    }

    @JavascriptInterface
    public void goToShare() {

    }


    @JavascriptInterface
    public boolean isH5Shell() {
        // Lets page scripts detect that they are running inside this native container.
        return true;
    }

    @JavascriptInterface
    public double getDistance(String lat, String lng) {
        return 0.11111;
    }

    /**
     * 获取Url
     */
    private String getUrl() {
        final String firstUrl = getIntent().getStringExtra(WebUtils.EXTRA_URL);
        // With no URL, the screen shows an error toast and finishes. The method still returns "",
        // and setup goes on with that empty string.
        if (TextUtils.isEmpty(firstUrl)) {
            Toast.makeText(this, "访问地址异常，请稍后重试", Toast.LENGTH_SHORT).show();
            finish();
            return "";
        }

        // cancelAll removes every notification this app has posted, not only the one that opened
        // this page.
        if (!TextUtils.isEmpty(firstUrl) && firstUrl.contains("/msg?token=")){//通过返回地址，取消相应的通知栏通知
            try {
                NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (null != manager) {
                    manager.cancelAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.e(TAG, "firstUrl = " + firstUrl);
        return firstUrl;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards file-chooser and camera results through WebUtils to its chrome client.
        mWebUtils.onActivityResult(requestCode, resultCode, intent);
    }

    @JavascriptInterface
    public String getToken() {
        // The login token reaches page scripts only when the bridge was added, that is, for
        // base-server pages.
        return DataModel.getToken();
    }


    public static void finishAllH5Activity() {
        // finish only schedules destruction, and removal happens later in onDestroy, so the list
        // does not change during this loop. The isFinishing check avoids a second finish call.
        for (H5Activity h5Activity : sH5ActivityList) {
            if (!h5Activity.isFinishing()) {
                h5Activity.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView.getWebView().canGoBack()) {  //页面判断
            mWebView.getWebView().goBack(); //返回前一个页面
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 1003 the camera permission is checked again. If it is granted, the
        // chrome client's takeImage continues the capture.
        if (requestCode == 1003) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mContext, "获取相机权限权限", Toast.LENGTH_SHORT).show();
            } else {
                mWebUtils.velvirioWebChromeClient.takeImage();
            }
        }
    }

    public void showErrorLayout() {
        // The panel's refresh button later reruns initData, which hides it again.
        llErrorNetwork.setVisibility(View.VISIBLE);
        showToolbar(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape switches to fullscreen and portrait leaves it. Other orientation values leave
        // the window flags unchanged.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: //竖屏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE: //横屏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }
    }
}
