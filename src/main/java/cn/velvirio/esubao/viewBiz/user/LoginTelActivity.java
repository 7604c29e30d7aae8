/*
 * Login screen that offers three ways in: a mobile number, WeChat and DingTalk. The phone path
 * runs from the text watcher that enables the bind button, through checkAndRequestMSM and
 * requestMSMCode, to gotoMSMVerify, which hands the number to the verification screen. The WeChat
 * path starts from WxShareAndLoginUtils and returns through the WXEntryActivity listener to
 * getWXUserInfo and then loginWithWeChatInfo. The DingTalk path sends an auth request and gets a
 * code back through the DDShareActivity listener into getUserInfoByDD. Both third-party paths end
 * in handleLoginResult, which either stores the session or sends the user on to bind a phone
 * number.
 */
package cn.velvirio.esubao.viewBiz.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.bean.user.UserInfo;
import cn.velvirio.esubao.bean.user.WeChatInfo;
import cn.velvirio.esubao.ddshare.DDShareActivity;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBase.BaseActivity;
import cn.velvirio.esubao.wxapi.WXEntryActivity;
import cn.velvirio.esubao.wxapi.WxShareAndLoginUtils;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginTelActivity extends BaseActivity {
    public static final String TAG = LoginTelActivity.class.getSimpleName();
    ImageButton ivLoginWechat;
    ImageButton ivLoginDingTalk;
    AppCompatEditText etTel;
    Button btnBindTel;
    /**
     * DingTalk SDK handle; only initData assigns it, so dingTalkLogin depends on initData having
     * run before the DingTalk button is tapped.
     */
    private IDDShareApi iddShareApi;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_login_tel;
    }

    @Override
    protected void initView() {
        ivLoginWechat = findViewById(R.id.iv_login_wechat);
        ivLoginDingTalk = findViewById(R.id.iv_login_dingding);
        etTel = findViewById(R.id.et_tel);
        btnBindTel = findViewById(R.id.btn_bind);
        ivLoginWechat.setOnClickListener(view -> {
            WxShareAndLoginUtils.WxLogin(mContext);
        });
        // The WeChat entry activity calls this listener with the raw token response, which
        // getWXUserInfo parses for access_token and openid.
        WXEntryActivity.setOnResponseListener(new WXEntryActivity.OnResponselisener() {
            @Override
            public void setResponse(String responseStr) {
                getWXUserInfo(responseStr);
            }
        });
        ivLoginDingTalk.setOnClickListener(view -> dingTalkLogin());
        // The DingTalk entry activity reuses the WeChat listener type; here the string it delivers
        // is the auth code sent to the server as "code".
        DDShareActivity.setOnResponseListener(new WXEntryActivity.OnResponselisener() {
            @Override
            public void setResponse(String response) {
                getUserInfoByDD(response);
            }
        });

        btnBindTel.setOnClickListener(view -> checkAndRequestMSM());
        findViewById(R.id.iv_back).setOnClickListener(view -> mContext.onBackPressed());
        findViewById(R.id.tv_user).setOnClickListener(view -> {
            Intent intent = new Intent(mContext, H5Activity.class);
            // Both legal links open the same H5Activity, differing only in the path appended to
            // the base URL.
            String url = Const.Url.BASE + "/user_agreement?nativeHeader=true";
            intent.putExtra(WebUtils.EXTRA_URL, url);
            startActivity(intent);
        });

        findViewById(R.id.tv_privacy).setOnClickListener(view -> {
            Intent intent = new Intent(mContext, H5Activity.class);
            String url = Const.Url.BASE + "/privacy_protection?nativeHeader=true";
            intent.putExtra(WebUtils.EXTRA_URL, url);
            startActivity(intent);
        });
        // The button starts disabled and half transparent; only the watcher below turns it on,
        // once the field holds a valid number.
        btnBindTel.setEnabled(false);
        btnBindTel.setAlpha(0.5f);
        etTel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only enable the button for an 11-digit mobile number
                if (Pattern.matches("^([1][3-9])\\d{9}$", editable.toString().trim())) {
                    btnBindTel.setEnabled(true);
                    btnBindTel.setAlpha(1f);
                } else {
                    btnBindTel.setEnabled(false);
                    btnBindTel.setAlpha(0.5f);
                }
            }
        });
    }

    /**
     * Exchanges a DingTalk auth code for a UserInfo, sending the same clientId and clientType "0"
     * as the WeChat login.
     */
    private void getUserInfoByDD(String code) {
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("clientId", DataModel.getClientIdStr());
        params.put("clientType", "0");
        RetrofitWrapper.getInstance(this).create(ApiServer.class)
                .dinglogin(params)
                .enqueue(new Callback<BaseBean<UserInfo>>() {
                    @Override
                    public void onResponse(Call<BaseBean<UserInfo>> call, Response<BaseBean<UserInfo>> response) {
                        Log.e(TAG, "onResponse: ");
                        // Only a body whose code is 0 or 1022 and which carries data counts as a
                        // login; any other body shows its server message, and a null body shows
                        // nothing.
                        if (response.body() != null && (response.body().getCode() == 0 || response.body().getCode() == 1022)
                                && response.body().getData() != null) {
                            handleLoginResult(response.body().getData(), null);
                        } else if (response.body() != null) {
                            Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseBean<UserInfo>> call, Throwable t) {
                        Toast.makeText(mContext, "请求数据失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Ends both third-party logins. A user with a bound phone gets the token saved in DataModel
     * and in the package-named preferences under "TOKEN". Events then go to the "circle", "login"
     * and "live_video" channels so that other screens refresh, and the screen closes. Otherwise
     * the user goes to BindTelActivity. On the DingTalk path weChatInfo is null, so DataModel's
     * chat info and the bind extra are both null.
     */
    private void handleLoginResult(UserInfo userInfo, WeChatInfo weChatInfo) {
        if (userInfo.isTelBind()) {
            DataModel.setToken(userInfo.getToken());
            DataModel.setChatInfo(weChatInfo);
            DataModel.setUserInfo(userInfo);
            SharedPreferences.Editor edit = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
            edit.putString("TOKEN", userInfo.getToken());
            edit.apply();
            RxEvent.getInstance().postEvent("circle", new Event(Event.Type.ACCOUNT_CHANGE));
            RxEvent.getInstance().postEvent("login", new Event(Event.Type.ACCOUNT_CHANGE));
            RxEvent.getInstance().postEvent("live_video", new Event(Event.Type.REFRESH_LIST_LIVE_VIDEO));
            finish();
        } else {
            Intent intent = new Intent(mContext, BindTelActivity.class);
            intent.putExtra("userInfo", userInfo);
            // These extra keys, including the spelling "weChatIfno", are how BindTelActivity must
            // look up the values.
            intent.putExtra("weChatIfno", weChatInfo);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Builds a sns_login auth request whose state is this app's package name. Before sending, it
     * checks that DingTalk is installed and new enough, and each failed check shows a toast and
     * returns. The reply arrives through the DDShareActivity listener.
     */
    private void dingTalkLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "sns_login";
        req.state = mContext.getPackageName();
        if (!iddShareApi.isDDAppInstalled()) {
            Toast.makeText(mContext, "请先安装钉钉", Toast.LENGTH_SHORT).show();
            return;
        }

        // The request type names the lowest SDK API level it needs. If the installed app reports a
        // lower level, the request would not be supported, so it is not sent.
        if (req.getSupportVersion() > iddShareApi.getDDSupportAPI()) {
            Toast.makeText(mContext, "钉钉版本过低，不支持登录授权", Toast.LENGTH_SHORT).show();
            return;
        }

        iddShareApi.sendReq(req);
    }

    @Override
    protected void initData() {
        // Creates the SDK handle used by dingTalkLogin; the final argument is passed as true.
        iddShareApi = DDShareApiFactory.createDDShareApi(this, "DINGTALK_APP_ID_PLACEHOLDER", true);
    }

    /**
     * Checks the number a second time on tap. A blank field gets one toast and a number failing
     * the same pattern as the watcher gets another; only a valid number is sent for a code.
     */
    private void checkAndRequestMSM() {
        if (etTel.getText() == null || TextUtils.isEmpty(etTel.getText().toString().trim())) {
            Toast.makeText(mContext, "请先输入号码", Toast.LENGTH_SHORT).show();
            return;
        }
        String tel = etTel.getText().toString().trim();
        if (Pattern.matches("^([1][3-9])\\d{9}$", tel)) {
            requestMSMCode(tel);
        } else {
            Toast.makeText(mContext, "请核对输入号码是否正确", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestMSMCode(String tel) {
        Log.e(TAG, "requestMSMCode: tel" + tel);
        Map<String, String> params = new HashMap<>();
        // The server expects the number under "phoneNumbers".
        params.put("phoneNumbers", tel);
        RetrofitWrapper.getInstance(this).create(ApiServer.class)
                .requestMSM(params)
                .enqueue(new Callback<BaseBean<Object>>() {
                    @Override
                    public void onResponse(Call<BaseBean<Object>> call, Response<BaseBean<Object>> response) {
                        // On code 0 the verification screen opens. Any other body shows the server
                        // message, and a failed call shows the network toast.
                        if (response.body() != null && response.body().getCode() == 0) {
                            gotoMSMVerify();
                        } else if (response.body() != null) {
                            Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseBean<Object>> call, Throwable t) {
                        Log.e(TAG, "onResponse: Throwable = 999");
                        Toast.makeText(mContext, "请求数据失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Reads the field again when the response arrives instead of taking the requested number as a
     * parameter. The "login_with_tel" action goes along with the number, and this screen then
     * closes.
     */
    private void gotoMSMVerify() {
        Intent intent = new Intent(mContext, MSMVerifyActivity.class);
        intent.putExtra("telBindNum", etTel.getText().toString().trim());
        intent.putExtra("msmAction", "login_with_tel");
        startActivity(intent);
        finish();
    }

    /**
     * Turns the WeChat token response into a profile request. The profile comes back parsed as
     * WeChatInfo and is passed to loginWithWeChatInfo after a delay.
     */
    private void getWXUserInfo(String responseStr) {

        String openid = null;
        String accessToken = null;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(responseStr);
            // getString throws if a key is missing, so a response without access_token or openid
            // takes the catch branch, shows a toast and stops.
            accessToken = jsonObject.getString("access_token");
            openid = jsonObject.getString("openid");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show();
            return;
        }

        String requestUrl = "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken +
                "&lang=zh_CN&openid=" + openid;
        Log.e(TAG, "getWXUseInfo:requestUserInfoUrl openid=" + openid);

        OkHttpUtils.get()
                .url(requestUrl)
                .build()
                .connTimeOut(20000)
                .readTimeOut(20000)
                .writeTimeOut(20000)
                .execute(new StringCallback() {
                    @Override
                    public void onError(okhttp3.Call call, Exception e, int id) {
                        // Messages are matched by substring, or exactly for "timeout". Any other
                        // message, or a null one, shows no toast, and only the stack trace is
                        // printed.
                        if (e.getMessage() != null) {
                            if (e.getMessage().contains("500")) {
                                Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show();
                            } else if (e.getMessage().equals("timeout")) {
                                Toast.makeText(mContext, "请求超时，请稍后重试", Toast.LENGTH_SHORT).show();
                            } else if (e.getMessage().contains("404")) {
                                Toast.makeText(mContext, "无法找到服务器，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // The whole profile response is mapped onto WeChatInfo; the fields used
                        // later are nickname, headimgurl and unionid.
                        WeChatInfo weChatInfo = new Gson().fromJson(response, WeChatInfo.class);
                        final Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                loginWithWeChatInfo(weChatInfo);
                            }
                        };
                        // The server login runs 500 ms after the profile arrives, through a
                        // Handler created on the thread running this callback.
                        handler.postDelayed(runnable, 500);
                    }
                });
    }

    /**
     * Sends the WeChat profile to the app server. It succeeds under the same 0-or-1022-with-data
     * rule as the DingTalk login, but it passes weChatInfo on so that it is stored or forwarded
     * with the user.
     */
    private void loginWithWeChatInfo(WeChatInfo weChatInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("nickname", weChatInfo.getNickname());
        params.put("avatar", weChatInfo.getHeadimgurl());
        params.put("clientType", "0");
        params.put("clientId", DataModel.getClientIdStr());
        params.put("unionid", weChatInfo.getUnionid());
        // Besides the individual fields, the whole profile is also sent re-serialised as JSON
        // under "extAttr".
        params.put("extAttr", new Gson().toJson(weChatInfo));
        RetrofitWrapper.getInstance(this).create(ApiServer.class)
                .wxLogin(params)
                .enqueue(new Callback<BaseBean<UserInfo>>() {
                    @Override
                    public void onResponse(Call<BaseBean<UserInfo>> call, Response<BaseBean<UserInfo>> response) {
                        if (response.body() != null && (response.body().getCode() == 0 || response.body().getCode() == 1022)
                                && response.body().getData() != null) {
                            handleLoginResult(response.body().getData(), weChatInfo);
                        } else if (response.body() != null) {
                            Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseBean<UserInfo>> call, Throwable t) {
                        Toast.makeText(mContext, "请求数据失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
