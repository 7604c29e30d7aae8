/*
 * A FrameLayout that inflates a WebView together with a full-screen container into itself. It
 * configures the WebView once, when built, and exposes both views so the chrome client can swap
 * them for full-screen video. Only the constructor used for XML inflation exists.
 */
package cn.velvirio.esubao.h5.dev;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import cn.velvirio.esubao.R;

public class VelvirioWebView extends FrameLayout{
    private WebView webView ;
    private FrameLayout fullScreenLayout;
    private Context context ;
    public VelvirioWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context ;
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context) ;
        // attachToRoot is true, so the inflated children become children of this layout, and the
        // lookups below search them.
        View view = inflater.inflate(R.layout.custom_web_layout,this,true) ;
        webView = view.findViewById(R.id.webview) ;
        fullScreenLayout = view.findViewById(R.id.frame_full_screen) ;
        initWebViewSettings() ;
    }

    private void initWebViewSettings() {
        // 进行一些必要的设置
        WebSettings s = webView.getSettings();
        // Built-in zoom is set again near the end, and the later false is the value that holds.
        s.setBuiltInZoomControls(true);
        s.setPluginState(WebSettings.PluginState.ON);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        s.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // 允许Javascript自动打开窗口
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s. setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // 不保存密码
        s.setSavePassword(false);
        s.setSaveFormData(true);
        // JavaScript and DOM storage are needed by the pages, for example to run the localStorage
        // write injected by the WebViewClient.
        s.setJavaScriptEnabled(true);
        s.setLoadsImagesAutomatically(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);

        s.setGeolocationEnabled(true);
        s.setGeolocationDatabasePath("http://www.demo-site.example/webak/public/showAgreement");
        s.setDomStorageEnabled(true);

        // An HTTPS page will not load HTTP subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

    }


    public WebView getWebView(){
        return webView ;
    }

    public FrameLayout getFullScreenLayout(){
        return fullScreenLayout;
    }

}
