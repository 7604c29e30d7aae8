/*
 * Hosts the video-list web page in the fragment_web layout and loads the url from its arguments as
 * soon as the view is set up. On a "circle" event it rebuilds the url from DataModel, adding the
 * token when one exists, but only marks a refresh. The reload happens in setUserVisibleHint the
 * next time the fragment is made visible. Activity results are passed through to WebUtils.
 */
package cn.velvirio.esubao.viewBiz.h5;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.h5.dev.VelvirioWebView;
import cn.velvirio.esubao.viewBase.BaseFragment;

public class H5ZhiboFragment extends BaseFragment {
    public static final String TAG = H5ZhiboFragment.class.getSimpleName();
    private WebUtils mWebUtils;
    private VelvirioWebView mWebView;
    private String url;
    private boolean limit;
    //上传图片
    private static final int CHOOSE_REQUEST_CODE = 36865;
    private static final int TAKE_REQUEST_CODE = 36866;
    private boolean needRefresh = false;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_web;
    }

    @Override
    protected String registerEvent() {
        return "circle";
    }

    @Override
    protected void initData() {

    }

    public static H5ZhiboFragment newInstance(String url) {
        H5ZhiboFragment fragment = new H5ZhiboFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        fragment.url = url;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString("url");
    }

    @Override
    protected void initView() {
        // Loads with no limit check, and assumes getView() is already non-null when this runs.
        Log.e(TAG, "----------------loadView: url" + url);
        mWebView = getView().findViewById(R.id.wv_fragment);
        mWebUtils = new WebUtils(this, mWebView, null, url);
    }


    @Override
    protected void receiveEvent(Object data) {
        // Events that arrive before initView has set mWebView are dropped, along with the url
        // change they would bring.
        if (mWebView == null)
            return;
        Event event = (Event) data;
        Log.e(TAG, "receiveEvent: object" + event.toString());
        if (!TextUtils.isEmpty(DataModel.getToken())) {
            url = DataModel.getUrlVideoList() + "?token=" + DataModel.getToken();
        } else {
            url = DataModel.getUrlVideoList();
        }
        // The new url is not loaded here; this flag defers the load to the next visible hint.
        needRefresh = true;
        // log without the token query
        Log.e(TAG, "isCanLoadData: New user ,new url = " + DataModel.getUrlVideoList());
    }


    @Override
    public boolean getUserVisibleHint() {
        return super.getUserVisibleHint();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            // setUserVisibleHint can be called before initView, while mWebUtils is still null; the
            // catch absorbs that exception, and needRefresh stays true so a later visible hint
            // tries again.
            if (needRefresh && getUserVisibleHint()) {
                mWebUtils.loadUrl(url, null);
                needRefresh = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Depends on initView having created mWebUtils, and passes every request and result code
        // through unchanged.
        mWebUtils.onActivityResult(requestCode, resultCode, data);
    }


}
