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
     * 由getOnResponselisener注册，静态，后注册的替换先前的
     */
    private static WXEntryActivity.OnResponselisener Responsedata;

    private IDDShareApi iddShareApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iddShareApi = DDShareAndLoginUtils.getDDShareApi(this);
        try {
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
        if (baseResp instanceof SendAuth.Resp) {
            // 登录授权
            switch (baseResp.mErrCode) {
                case BaseResp.ErrCode.ERR_OK:
                    String code = ((SendAuth.Resp) baseResp).code;
                    if (Responsedata != null) {
                        Responsedata.setResponse(code);
                    }
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Toast.makeText(this, "授权取消", Toast.LENGTH_SHORT).show();
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Toast.makeText(this, "授权被拒绝", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, "授权失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        } else {
            // 分享
            switch (baseResp.mErrCode) {
                case BaseResp.ErrCode.ERR_OK:
                    Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Toast.makeText(this, "分享取消", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        finish();
    }

    /**
     * 登录页注册接收钉钉授权码的监听
     */
    public static void getOnResponselisener(WXEntryActivity.OnResponselisener onResponselisener) {
        Responsedata = onResponselisener;
    }
}
