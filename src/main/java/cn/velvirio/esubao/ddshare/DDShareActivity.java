/*
 * The callback screen for the DingTalk SDK. onCreate and onNewIntent hand the incoming intent to
 * the SDK, which calls onResp, and the screen closes if the intent is not handled. On a successful
 * login auth, the auth code goes to the listener set through setOnResponseListener; other outcomes
 * show a toast. The listener is static, so it must be set before DDShareAndLoginUtils.login, and
 * it outlives the screen that set it.
 */
package cn.velvirio.esubao.ddshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.velvirio.esubao.wxapi.WXEntryActivity;

import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;

/**
 * 钉钉回调页（透明）：登录授权成功时把授权码交给登录页注册的监听，分享结果提示后关闭
 */
public class DDShareActivity extends Activity implements IDDAPIEventHandler {
    private static final String TAG = "DDShareActivity";

    /**
     * 由setOnResponseListener注册，静态，后注册的替换先前的
     */
    private static WXEntryActivity.OnResponselisener responseListener;

    private IDDShareApi iddShareApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iddShareApi = DDShareAndLoginUtils.getDDShareApi(this);
        try {
            // If handleIntent returns false or throws, the screen closes so it is not left open.
            if (!iddShareApi.handleIntent(getIntent(), this)) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest intent.
        setIntent(intent);
        if (!iddShareApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * @param baseResp 钉钉请求后返回的结果
     */
    @Override
    public void onResp(BaseResp baseResp) {
        Log.e(TAG, "onResp: errCode=" + baseResp.mErrCode + " errStr=" + baseResp.mErrStr);
        // 登录授权成功时交出授权码，其余结果提示
        boolean auth = baseResp instanceof SendAuth.Resp;
        String what = auth ? "授权" : "分享";
        String toast;
        if (baseResp.mErrCode == BaseResp.ErrCode.ERR_OK) {
            // A successful share shows a toast. A successful auth shows nothing, and if no
            // listener is set its code is dropped.
            toast = auth ? null : "分享成功";
            if (auth && responseListener != null) {
                responseListener.setResponse(((SendAuth.Resp) baseResp).code);
            }
        } else if (baseResp.mErrCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            toast = what + "取消";
        } else if (auth && baseResp.mErrCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            toast = "授权被拒绝";
        } else {
            toast = what + "失败";
        }
        if (toast != null) {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }
        // Every response closes the screen.
        finish();
    }

    /**
     * 登录页注册接收钉钉授权码的监听
     */
    public static void setOnResponseListener(WXEntryActivity.OnResponselisener listener) {
        responseListener = listener;
    }
}
