/*
 * Hosts a web page in the fragment_web layout through WebUtils, loading the url from its arguments
 * at view setup only when limit is true. Before loading, it exposes itself to the page's
 * JavaScript as "android" so the page can call the two annotated methods.
 */
package cn.velvirio.esubao.viewBiz.h5;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.h5.dev.VelvirioWebView;
import cn.velvirio.esubao.viewBase.BaseFragment;

public class H5SubaoFragment extends BaseFragment {
    public static final String TAG = H5SubaoFragment.class.getSimpleName();

    private boolean isInit = false;
    private WebUtils mWebUtils;
    private VelvirioWebView mWebView;
    private String url;
    private boolean limit;

    //上传图片
    private static final int CHOOSE_REQUEST_CODE = 36865;
    private static final int TAKE_REQUEST_CODE = 36866;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_web;
    }

    @Override
    protected void initData() {

    }

    public static H5SubaoFragment newInstance(String url, boolean limit) {
        H5SubaoFragment fragment = new H5SubaoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("limit", limit);
        fragment.setArguments(bundle);
        fragment.url = url;
        fragment.limit = limit;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores url and limit from the arguments, which overrides the values newInstance set on
        // the fields directly.
        url = getArguments().getString("url");
        limit = getArguments().getBoolean("limit");
    }


    @Override
    protected void initView() {
        // With limit false the page is never loaded, and onResume here never reloads it.
        if (limit) {
            loadView();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e(TAG, "onViewCreated: ");

    }


    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        if (getView() == null)
            return;

    }


    private void loadView() {
        Log.e(TAG, "loadView: url " + url);
        mWebView = getView().findViewById(R.id.wv_fragment);
        // Registered before WebUtils is built with the url, so page script can reach isH5Shell and
        // getDistance under the name "android".
        mWebView.getWebView().addJavascriptInterface(this, "android");
        mWebUtils = new WebUtils(this, mWebView, null, url);
    }


    /**
     * Always returns true to page script that calls android.isH5Shell().
     */
    @JavascriptInterface
    public boolean isH5Shell() {
        return true;
    }


    @JavascriptInterface
    public double getDistance(String lat, String lng) {
        return 0.11111;
    }
}
