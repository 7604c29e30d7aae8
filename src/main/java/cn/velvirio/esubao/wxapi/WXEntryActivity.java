/*
 * Handles WeChat SDK callbacks and turns a successful login authorization into an access-token
 * request. onCreate and onNewIntent pass the launching intent to IWXAPI.handleIntent, which calls
 * back into onReq or onResp. On success, onResp takes the code through getAccessToken and httpGet,
 * and MyStringCallback gives the raw response string to the static listener. Register that
 * listener with setOnResponseListener before the response arrives. The activity stays open,
 * showing a progress dialog, until the request fails or the listener has been called.
 */
package cn.velvirio.esubao.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Request;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Listener registered through setOnResponseListener; static, so one registration serves every
     * instance and each call replaces the last.
     */
    private static OnResponselisener responseListener;
    private static String TAG = "MicroMsg.WXEntryActivity";
    private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID"; // 微信appid APP_ID
    private String APP_SECRET = "YOUR_WEIXIN_APP_SECRET";
    private IWXAPI iwxapi;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The final true asks the SDK to check the app signature.
        iwxapi = WXAPIFactory.createWXAPI(this, WEIXIN_APP_ID, true);
        try {
            // handleIntent returns false when the intent carries no WeChat message, so the
            // activity closes at once.
            if (!iwxapi.handleIntent(getIntent(), this)) {
                finish();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so a later getIntent() returns it rather than the one that first
        // started the activity.
        setIntent(intent);
        if (!iwxapi.handleIntent(intent, this)) {
            finish();
        }
    }


    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     *
     * @param baseResp 微信请求后返回的结果
     */
    @Override
    public void onResp(BaseResp baseResp) {
        // Only ERR_OK and ERR_AUTH_DENIED are handled; any other code, such as a user cancel,
        // falls through to finish() with no message.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                if (resp != null) {
                    getAccessToken(resp.code);
                }
                // Returning instead of breaking keeps the activity alive while the token request
                // runs, because MyStringCallback finishes it later.
                return;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(this, "发送被拒绝", Toast.LENGTH_SHORT).show();
                break;
        }
        finish();
    }



   private void getAccessToken(String code) {
      // Exchanges the one-time authorization code for a token using the app id, the app secret and
      // grant_type=authorization_code.
      String path = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + WEIXIN_APP_ID + "&secret=" + APP_SECRET + "&code=" + code + "&grant_type=authorization_code";

       // The secret is replaced with *** before the URL is logged.
       Log.e(TAG, "getAccess_token: path = " +  path.replace(APP_SECRET, "***"));
       httpGet(path);
    }


    private void httpGet(String url) {

        // Each timeout is 20000 ms, which is 20 seconds.
        OkHttpUtils.get()
                .url(url)
                .build()
                .connTimeOut(20000L)
                .readTimeOut(20000L)
                .writeTimeOut(20000L)
                .execute(new MyStringCallback());

    }

    /**
     * Each request gets its own instance, so the dialog field belongs to that one request.
     */
    public class MyStringCallback extends StringCallback {
        ProgressDialog dialog = null;

        // 网络请求之前
        @Override
        public void onBefore(Request request, int id) {
            Log.e(TAG, " getAccess_token onBefore: ");
            // The null check lets onBefore and inProgress share one dialog instead of stacking
            // two.
            if (dialog == null) {
                dialog = ProgressDialog.show(WXEntryActivity.this, "", "正在加载...");
                dialog.show();
            }
        }

        // 网络请求之后
        @Override
        public void onAfter(int id) {
            Log.e(TAG, " getAccess_token onAfter: ");
        }

        // 错误信息
        @Override
        public void onError(Call call, Exception e, int id) {
            Log.e(TAG, " getAccess_token onError: ");
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            // The message is checked for "500" first, then for exactly "timeout", then for "404".
            // Any other message shows no toast but still ends the activity.
            if (e.getMessage() != null) {
                if (e.getMessage().contains("500")) {
                    Toast.makeText(WXEntryActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                } else if (e.getMessage().equals("timeout")) {
                    Toast.makeText(WXEntryActivity.this, "请求超时，请稍后重试", Toast.LENGTH_SHORT).show();
                } else if (e.getMessage().contains("404")) {
                    Toast.makeText(WXEntryActivity.this, "无法找到服务器，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
            e.printStackTrace();
            finish();
        }

        // 网络请求成功以后的数据返回
        @Override
        public void onResponse(String response, int id) {
            Log.e(TAG, " getAccess_token onResponse: ");
                try {
                    // If setResponse throws, including when no listener was set, finish() is
                    // skipped and the exception is only printed. The dialog below is dismissed
                    // either way.
                    responseListener.setResponse(response);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }

        }

        // 网络加载过程中
        @Override
        public void inProgress(float progress, long total, int id) {
            if (dialog == null) {
                dialog = ProgressDialog.show(WXEntryActivity.this, "", "正在加载...");
                dialog.show();
            }
        }
    }



    /**
     * description:接口回调数据返回
     */
    public interface OnResponselisener {
        void setResponse(String data);
    }

    /**
     * The last call wins, and the listener is kept after the activity is destroyed.
     */
    public static void setOnResponseListener(OnResponselisener listener) {
        responseListener = listener;
    }

    @Override
    public void onDestroy() {
        OkHttpUtils.getInstance().cancelTag(this);
        super.onDestroy();
    }
}
