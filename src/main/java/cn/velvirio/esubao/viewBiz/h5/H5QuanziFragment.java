/*
 * Hosts a web page in the fragment_web layout and hands the WebView and url to WebUtils to load.
 * The url and limit flag come from the arguments bundle, and the page is built at view setup only
 * when limit is true. Later it is rebuilt in two cases. One is on resume, when the fragment is
 * visible and DataModel's back-refresh flag is set, after which the flag is cleared. The other is
 * on a "login" event, which first replaces the url with the DataModel one carrying the current
 * token.
 */
package cn.velvirio.esubao.viewBiz.h5;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.h5.dev.VelvirioWebView;
import cn.velvirio.esubao.viewBase.BaseFragment;

public class H5QuanziFragment extends BaseFragment {
    public static final String TAG = H5QuanziFragment.class.getSimpleName();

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
    protected String registerEvent() {
        return "login";
    }

    @Override
    protected void initData() {

    }

    public static H5QuanziFragment newInstance(String url, boolean limit) {
        H5QuanziFragment fragment = new H5QuanziFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("limit", limit);
        fragment.setArguments(bundle);
        // The fields are set here too, but onCreate reads both again from the bundle, and the
        // bundle is what a recreated fragment still has.
        fragment.url = url;
        fragment.limit = limit;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString("url");
        limit = getArguments().getBoolean("limit");
    }


    @Override
    protected void initView() {
        // With limit false nothing loads here and mWebView stays null, so receiveEvent ignores
        // events until a load has run.
        if (limit) {
            loadView();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e(TAG, "--------------onViewCreated: ");

    }


    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "-------------onResume: ");
        if (getView() == null)
            return;

        // H5VideoActivity sets this flag when it loads, so coming back from it reloads this page
        // once; clearing the flag keeps later resumes from reloading again.
        if (getUserVisibleHint() && DataModel.isBackRefresh()) {
            loadView();
            DataModel.setBackRefresh(false);
        }

    }

    @Override
    protected void receiveEvent(Object data) {
        if (mWebView == null)
            return;
        Event event = (Event) data;
        Log.e(TAG, "receiveEvent: object" + event.toString());
        if (!TextUtils.isEmpty(DataModel.getToken())) {
            // With token "abc" the url becomes the base url plus "?token=abc"; with no token it is
            // the bare base url.
            url = DataModel.getUrlBaoBao() + "?token=" + DataModel.getToken();
        } else {
            url = DataModel.getUrlBaoBao();
        }
        // log without the token query
        Log.e(TAG, "isCanLoadData: New user ,new url = " + DataModel.getUrlBaoBao());
        loadView();
    }


    private void loadView() {
        // log without the query, which may carry the token
        Log.e(TAG, "----------------loadView: url" + (url == null ? null : url.split("\\?")[0]));
        // Each call looks the view up again and builds a fresh WebUtils over it; getView() must be
        // non-null, which onResume checks and receiveEvent assumes because mWebView is already
        // set.
        mWebView = getView().findViewById(R.id.wv_fragment);
        mWebUtils = new WebUtils(this, mWebView, null, url);
    }


    @JavascriptInterface
    public boolean isH5Shell() {
        return true;
    }


    @JavascriptInterface
    public double getDistance(String lat, String lng) {
        return 0.11111;
    }
}
