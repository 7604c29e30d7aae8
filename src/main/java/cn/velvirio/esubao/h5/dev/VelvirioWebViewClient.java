/*
 * Drives page loading for the H5 screens. When the page URL given to setWebUrl matches one of a
 * fixed set of path patterns, it hides the WebView, shows a loading dialog and arms a 60-second
 * timer that swaps in the error layout. stopLoadingAnim cancels that timer and shows the WebView
 * again. Links with the app's custom scheme go to VelvirioUrlFunc, tel: links open the dialer, and
 * a set video URL is written into the page's localStorage after each page finishes. Call
 * setContext, setWebView and setWebUrl before loading.
 */
package cn.velvirio.esubao.h5.dev;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.weights.H5Loading;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicBoolean;

public class VelvirioWebViewClient extends WebViewClient {
    public static final String TAG = "WebUtils";
    public static final String EXTRA_URL = "WebUtils.extraUrl";
    public static final String VIDEO_URL = "WebUtils.videoUrl";

    private Activity mActivity;
    private Fragment mFragment;
    private WebView webView;
    /**
     * Set once by compareAndSet and never reset by any method here, so the loading dialog and
     * timer start at most once per client.
     */
    private final AtomicBoolean animIsShown = new AtomicBoolean(false);
    /**
     * Bound to the main looper so the timeout runs on the UI thread; stopLoadingAnim removes
     * everything queued on it.
     */
    private Handler overTimeHandler = new Handler(Looper.getMainLooper());

    private Runnable showErrorPage = new Runnable() {
        @Override
        public void run() {
            showLoadError();
        }
    };
    private String videoUrl;
    private String url;


    public void setContext(Activity activity) {
        this.mActivity = activity ;
        this.mFragment = null ;
    }

    public void setContext(Fragment fragment) {
        this.mFragment = fragment ;
        this.mActivity = fragment.getActivity() ;
    }

    public void setWebView(WebView webView){
        this.webView =webView ;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The WebView calls this off the UI thread, which is why the flag is atomic and the dialog
        // is posted to the main looper.
        Log.e(TAG, "shouldInterceptRequest: request = " + request.getUrl().toString());

        String decodeUrl = "" ;
        try {
            // Checks the page URL from setWebUrl, not the request URL, so every request of one
            // page gives the same answer.
            decodeUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Continues only when decoding leaves the URL unchanged. For example, ".../detail/5"
        // decodes to itself and passes, while a URL holding "%2F" decodes to something else and is
        // skipped.
        if(!TextUtils.isEmpty(decodeUrl) && url.equals(decodeUrl)){
            if(url.contains("/detail/") || url.contains("/earthquake-subject")
                    || url.contains("/earthquake-detail/")|| url.contains("/msg?")
                    || url.contains("/releated-to-me?") || url.contains("/topic-detail?")
                    || url.contains("/user_agreement")
                    || url.contains("/privacy_protection")
                    ||url.contains("/module/event/#/index")
                    || url.contains("/module/event/#/science-video-list/")
                    || url.contains("/module/event/#/video/")
                    || url.contains("/science-article/")
                    || url.contains("/module/event/#/detail-single/")){
                if(animIsShown.compareAndSet(false, true)) {
                    showLoadingAnim();
                    overTimeHandler.postDelayed(showErrorPage, 60000);
                }
            }
        }
        // Always falls through to the default, so no request is ever replaced here.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString() ;
        Log.e(TAG, "shouldOverrideUrlLoading:url =" + url );
        // Custom-scheme links are decoded and handled natively. Both the success path and a decode
        // failure return true, so the WebView never tries to load them itself.
        if(url.startsWith("velvirio://")){
            String decodeUrl = "" ;
            try {
                decodeUrl = URLDecoder.decode(url, "UTF-8");
                VelvirioUrlFunc urlFunc = new VelvirioUrlFunc(mActivity,webView,this);
                urlFunc.handle(decodeUrl);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
                return true ;
            }

        }else if(url.startsWith("tel:")) {
            // ACTION_DIAL only fills in the dialer, so no call permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            mActivity.startActivity(intent);
        }else {
            // Every other URL gets the default handling.
            return super.shouldOverrideUrlLoading(view, request);
        }
        return true ;
    }

    @Override
    public void onPageStarted(WebView view, final String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.e(TAG, "onPageStarted:url= " +  url );
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.e(TAG, "onPageFinished: url=" + url);

        if(!TextUtils.isEmpty(videoUrl)){
            // quote the value as a JS string literal so it cannot break out of the call
            String js = "window.localStorage.setItem('videoSrc'," + JSONObject.quote(videoUrl) + ");" ;
            Log.e(TAG, "WebUtils: js= " + js );
            // The no-argument Handler uses the current thread's looper, which here is the UI
            // thread. The 500 ms delay runs the write after the page has finished. It repeats on
            // every finished page while videoUrl is non-empty.
            Handler handler= new Handler() ;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js,null) ;
                }
            },500) ;

        }

    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Log.e(TAG, "onReceivedError:code " + error.getErrorCode() );
        Log.e(TAG, "onReceivedError:url " + request.getUrl().toString() );
        Log.e(TAG, "onReceivedError:isForMainFrame " + request.isForMainFrame() );
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        Log.e(TAG, "onReceivedHttpError: code = "+ errorResponse.getStatusCode() );
        Log.e(TAG, "onReceivedHttpError: url = "+ request.getUrl().toString() );
    }

    private void showLoadingAnim() {

        Handler handler = new Handler(Looper.getMainLooper()) ;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "run: showLoadingAnim" );
                // INVISIBLE keeps the WebView's layout space while the dialog covers the page.
                webView.setVisibility(View.INVISIBLE);
                H5Loading.showProgressDialog(mActivity);
            }
        });
    }

    public void stopLoadingAnim() {
        Handler handler = new Handler(Looper.getMainLooper()) ;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "run: stopLoadingAnim" );
                overTimeHandler.removeCallbacksAndMessages(null);
                webView.setVisibility(View.VISIBLE);
                H5Loading.dismissDialog();
            }
        });
    }

    public void showLoadError() {
        // Runs from the timeout. The activity must be an H5Activity, or the cast throws.
        H5Loading.dismissDialog();
        ((H5Activity) mActivity).showErrorLayout();
        webView.setVisibility(View.GONE);
    }

    public void setWebUrl(String url) {
        this.url = url;
    }
}
