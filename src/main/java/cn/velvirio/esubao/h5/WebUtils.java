/*
 * Configures the inner WebView of a VelvirioWebView and starts loading a URL, so building this
 * object is what begins a page load. The constructor applies the settings, then installs a chrome
 * client and a view client that hold the activity, the URL and the video URL, and finally loads
 * the URL. loadUrl clears the history before loading another page. onActivityResult passes results
 * on to the chrome client, which also serves camera capture for H5Activity.
 */
package cn.velvirio.esubao.h5;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import cn.velvirio.esubao.h5.dev.VelvirioWebChromeClient;
import cn.velvirio.esubao.h5.dev.VelvirioWebView;
import cn.velvirio.esubao.h5.dev.VelvirioWebViewClient;

public class WebUtils {
    public final static String TAG = WebUtils.class.getSimpleName();
    /**
     * The extra keys are built from TAG, giving "WebUtils.extraUrl" and "WebUtils.videoUrl".
     */
    public final static String EXTRA_URL = TAG + ".extraUrl";
    public final static String VIDEO_URL = TAG + ".videoUrl";
    Activity mContext;
    Fragment mFragment;

    WebView webView;
    /**
     * This field is package-private because H5Activity calls its takeImage method directly.
     */
    VelvirioWebChromeClient velvirioWebChromeClient;
    VelvirioWebViewClient velvirioWebViewClient;

    private static final int CHOOSE_REQUEST_CODE = 36865; //打开文件浏览器resultCode
    private static final int TAKE_REQUEST_CODE = 36866; //打开相机resultCode
    public static final int OPEN_CIRCLE_POST_TYPE_SETTING = 36867;// 打开发布设置

    private String videoUrl;

    //fragment中使用
    public WebUtils(Fragment fragment, VelvirioWebView velvirioWebView, Object object, String url) {
        // The fragment must be attached, because the delegated constructor reads the activity's
        // application info. mFragment is set only after the page load has already started.
        this(fragment.getActivity(), velvirioWebView, object, url, null);
        mFragment = fragment;
    }

    public WebUtils(final Activity context, VelvirioWebView velvirioWebView, Object object, String url, String videoUrl) {
        Log.e(TAG, "WebUtils: url = " + url);

        mContext = context;
        webView = velvirioWebView.getWebView();

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);        //不支持缩放
        settings.setBuiltInZoomControls(false); //不显示缩放按钮
        settings.setUseWideViewPort(true);  //让webview能够响应webpag里面meta标签里面的viewport属性
        settings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        settings.setAllowFileAccess(true);    // 是否可访问本地文件，默认值 true
        // 是否允许通过file url加载的Javascript读取本地文件，默认值 false
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true); // 开启 DOM storage API 功能
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);//支持内容重新布局
        settings.setGeolocationEnabled(true);//启用地理定位
        // An https page will not load http sub-resources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); //https页面不加载http内容

        // 调试版允许H5调试
        WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // The overrides bind this view and activity in init. setBarVisible is left empty, so the
        // client changes no bars.
        velvirioWebChromeClient = new VelvirioWebChromeClient() {
            @Override
            protected void init() {
                setCustomWebView(velvirioWebView);
                setContext(context);
            }

            @Override
            protected void setBarVisible(boolean visible) {
            }
        };
        velvirioWebChromeClient.setContext(mContext);
        webView.setWebChromeClient(velvirioWebChromeClient);

        velvirioWebViewClient = new VelvirioWebViewClient();
        velvirioWebViewClient.setContext(mContext);
        velvirioWebViewClient.setWebView(webView);
        // The view client keeps this video URL, and loadUrl later does not update it.
        velvirioWebViewClient.setVideoUrl(videoUrl);
        velvirioWebViewClient.setWebUrl(url);

        webView.setWebViewClient(velvirioWebViewClient);

        this.videoUrl = videoUrl;

        // Both clients are installed before this call, so they receive the first page's callbacks.
        webView.loadUrl(url);
    }


    public void loadUrl(String url, String videoUrl) {
        // Only this object's videoUrl changes; velvirioWebViewClient keeps the value given to the
        // constructor.
        this.videoUrl = videoUrl;
        webView.clearHistory();
        webView.loadUrl(url);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        velvirioWebChromeClient.onActivityResult(requestCode, resultCode, intent);
    }


}
