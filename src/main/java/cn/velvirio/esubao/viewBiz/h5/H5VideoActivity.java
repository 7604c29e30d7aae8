package cn.velvirio.esubao.viewBiz.h5;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class H5VideoActivity extends AppCompatActivity {

    public static final String TAG = H5VideoActivity.class.getSimpleName();

    /**
     * Matched against the part of a request url before its first "?", so query parameters never
     * change which case runs.
     */
    private static final String OPEN_PAGE = "velvirio://openNewPage";
    private static final String CLOSE_CURRENT_PAGE = "velvirio://closeCurrentPage";
    private static final String CLOSE_ALL_PAGE = "velvirio://closeAllPage";

    private static final String OPEN_CAMERA = "velvirio/camera";
    private static final String GET_IMAGE = "velvirio/image";
    private static final String GET_VIDEO = "velvirio/video";
    private static final String GET_FILE = "velvirio/file";
    private static final String GET_AUDIO = "velvirio/audio";
    private static final String LOCATION_SWITCH = "velvirio://locationService";
    private static final String SIP_CALL = "velvirio://sipCall";
    private static final String WX_SHARE = "velvirio://WxShare";
    private static final String GET_LOCATION = "velvirio://getCurrentLocation";
    private static final String PHONE_CALL = "velvirio://dial";
    private static final String RECORD_SWITCH = "velvirio://recordService";
    private static final String PRINT_LOG = "velvirio://log";
    private static final String GET_TOKEN = "velvirio://getToken";
    private static final String CHANGE_ORIENTATION = "velvirio://changeOrientation";
    private static final String GO_BACK = "velvirio://backPreviousPage";


    WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        initWebView();
    }


    private void initWebView() {
        webView = findViewById(R.id.wb_video);
        webView.addJavascriptInterface(this, "android");
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(false);
        //缩放按钮
        ws.setBuiltInZoomControls(false);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setAppCacheEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        ws.setAllowFileAccess(true);    // 是否可访问本地文件，默认值 true
        ws.setAllowFileAccessFromFileURLs(false);
        // 开启 DOM storage API 功能
        ws.setDomStorageEnabled(true);
        // 开启debug 调试模式 在chrome中调试
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new VideoWebViewClient());
        Log.e(TAG, "initWebView: videoUrl=" + getUrl());
        webView.loadUrl(getUrl());
        // Raises the flag that makes H5QuanziFragment reload its page on its next visible resume.
        DataModel.setBackRefresh(true);
    }

    /**
     * When the extra is null or empty, a toast is shown and the activity is asked to finish, but
     * the value is still returned. Because initWebView calls this twice, the toast can appear
     * twice.
     */
    private String getUrl() {
        Intent intent = getIntent();
        String videoUrl = intent.getStringExtra(WebUtils.EXTRA_URL);
        if (TextUtils.isEmpty(videoUrl)) {
            Toast.makeText(this, "播放地址异常，请稍后重试", Toast.LENGTH_SHORT).show();
            finish();
        }
        return videoUrl;
    }


    public class VideoWebViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.e(TAG, "shouldInterceptRequest  url = " + url);
            String prefix = url.split("\\?")[0];
            if (prefix.startsWith("velvirio://")) {
                // The stop goes onto the main looper ahead of any runnable the command cases post,
                // so it runs before them.
                stopWebViewLoading();
                try {
                    // Decoding turns escaped query values, such as a nested url after "url=", into
                    // plain text; if decoding throws, the undecoded url is kept.
                    url = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // For prefixes with no case, and for cases with an empty body, stopping the load
                // is the only effect.
                switch (prefix) {
                    case OPEN_PAGE:
                        openNewPage(url);
                        break;

                    case CLOSE_CURRENT_PAGE:
                        finish();
                        break;
                    case CLOSE_ALL_PAGE:
                        H5Activity.finishAllH5Activity();
                        break;

                    case WX_SHARE:
                        Log.e(TAG, " case WX_SHARE:");
                        break;

                    case PRINT_LOG:
                        break;

                    case GET_TOKEN:
                        Log.e(TAG, "shouldInterceptRequest  url = " + url);
                        break;

                    case GET_IMAGE:
                        break;

                    case OPEN_CAMERA:
                        break;

                    case GET_VIDEO:
                        break;

                    case GET_FILE:
                        break;

                    case GET_AUDIO:
                        break;

                    case LOCATION_SWITCH:
                        break;

                    case GET_LOCATION:
                        break;

                    case PHONE_CALL:
                        break;

                    case RECORD_SWITCH:
                        break;

                    case SIP_CALL:
                        break;
                    case CHANGE_ORIENTATION:
                        changeOrientation(url);
                        break;

                    case GO_BACK:
                        backPreviousPage(url);
                        break;

                }
                // Command urls get no substitute response; all other requests fall through to the
                // default handling.
                return null;
            }
            return super.shouldInterceptRequest(view, url);
        }
    }


    private void openNewPage(String url) {
        Log.e(TAG, "openNewPage: url = " + url);
        String newUrl = url.substring(url.lastIndexOf("url="))
                .replace("url=", "");
        // Any target containing "/video" opens another instance of this activity; every other
        // target opens H5Activity with FLAG_ACTIVITY_NEW_TASK.
        if (newUrl.contains("/video")) {
            Intent intent = new Intent(this, H5VideoActivity.class);
            intent.putExtra(WebUtils.EXTRA_URL, newUrl);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, H5Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(WebUtils.EXTRA_URL, newUrl);
            startActivity(intent);
        }

    }

    public void backPreviousPage(String url) {
        // After 300 ms on the main looper the WebView steps back one history entry if it has one;
        // otherwise nothing happens.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "mWebView.canGoBack() = " + webView.canGoBack());
                Log.e(TAG, "mWebView.getUrl() = " + webView.getUrl());
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        }, 300);

    }


    private void changeOrientation(String url) {
        Log.e(TAG, "openNewPage: url =" + CHANGE_ORIENTATION);
        //横竖屏切换
        String action = "";
        // Takes everything after the first "action=", so "action=landscape&x=1" gives
        // "landscape&x=1", which matches neither name. A url that contains "action" but not
        // "action=" makes indexOf return -1, and substring then throws.
        if (url.contains("action")) {
            action = url.substring(url.indexOf("action=")).replace("action=", "");
        }
        final String finalAction = action;
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                int currentOrientation = getResources().getConfiguration().orientation;
                // Example: "landscape" while in portrait requests landscape. The else branch
                // covers an empty or unknown action and an action that names the current
                // orientation, and it flips the current one, so "portrait" while already in
                // portrait requests landscape.
                if ("portrait".equals(finalAction) && Configuration.ORIENTATION_PORTRAIT != currentOrientation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if ("landscape".equals(finalAction) && Configuration.ORIENTATION_LANDSCAPE != currentOrientation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    if (Configuration.ORIENTATION_PORTRAIT == currentOrientation) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (Configuration.ORIENTATION_LANDSCAPE == currentOrientation) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }

                }

            }
        });


    }


    private void stopWebViewLoading() {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, " mWebView.stopLoading()");
                webView.stopLoading();
            }
        });
    }
}
