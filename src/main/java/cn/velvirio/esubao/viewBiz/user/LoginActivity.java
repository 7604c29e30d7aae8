/*
 * Login screen that signs the user in with WeChat or DingTalk, or hands off to a phone-number
 * login screen. initView finds the buttons and links the agreement and privacy pages to
 * H5Activity; initData, which relies on those button fields, creates the SDK clients, wires the
 * buttons and registers response listeners on the two entry activities. A WeChat response is
 * parsed for access_token and openid, which fetch the profile from the WeChat userinfo endpoint
 * before it goes to the backend wxLogin call; a DingTalk code goes straight to dinglogin. Both
 * paths end in handleLoginResult, which either stores the token and posts account-change events or
 * moves on to phone binding.
 */
package cn.velvirio.esubao.viewBiz.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.bean.user.UserInfo;
import cn.velvirio.esubao.bean.user.WeChatInfo;
import cn.velvirio.esubao.ddshare.DDShareActivity;
import cn.velvirio.esubao.ddshare.DDShareAndLoginUtils;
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
import com.google.gson.Gson;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 登录页 微信登录 和 钉钉登录
 */
public class LoginActivity extends BaseActivity {


    public static final String TAG = LoginActivity.class.getSimpleName();
    Button btnTel;
    Button btnWechat;
    Button btnDingTalk;
    TextView tvDisclaimer;
    /**
     * wxApi加载
     */
    private static IWXAPI iwxapi; //微信api
    private IDDShareApi iddShareApi;  //钉钉api

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_use_login;
    }

    /**
     * Only looks up views and wires the two document links; the login buttons get their listeners
     * in initData, so these fields must be assigned before that runs.
     */
    @Override
    protected void initView() {
        btnTel = findViewById(R.id.btn_tel_login);
        btnWechat = findViewById(R.id.btn_wechat_login);
        btnDingTalk = findViewById(R.id.btn_dingtalk_login);
        //跳转到用户须知页
        findViewById(R.id.tv_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, H5Activity.class);
                // Both document links open a page under Const.Url.BASE in H5Activity, passing the
                // full URL through WebUtils.EXTRA_URL with nativeHeader=true appended as a query
                // parameter.
                String url = Const.Url.BASE + "/user_agreement"  +"?nativeHeader=true";
                intent.putExtra(WebUtils.EXTRA_URL, url);
                startActivity(intent);
            }
        });
        //隐私协议
        findViewById(R.id.tv_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, H5Activity.class);
                String url = Const.Url.BASE + "/privacy_protection"+"?nativeHeader=true";
                intent.putExtra(WebUtils.EXTRA_URL, url);
                startActivity(intent);
            }
        });


    }

    /**
     * Sets up both SDK clients before any button can be pressed, then attaches the click handlers
     * and the listeners that receive each SDK's authorization result.
     */
    @Override
    protected void initData() {
        /**
         * 用户登录
         */
        // 通过WXAPIFactory工厂获取IWXAPI的实例
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        //将应用的appId注册到微信
        iwxapi.registerApp("YOUR_WECHAT_APP_ID");
        // 通过appId实例化这个实例
        iddShareApi = DDShareApiFactory.createDDShareApi(this, "YOUR_DINGTALK_APP_KEY", true);


        // 微信登录
        btnWechat.setOnClickListener(view -> WxShareAndLoginUtils.WxLogin(mContext));

        // 钉钉登录
        btnDingTalk.setOnClickListener(view -> DDShareAndLoginUtils.login(mContext));

        // 手机号登录
        btnTel.setOnClickListener(view -> {
                startActivity(new Intent(mContext, LoginTelActivity.class));
                // Finishing here removes the login screen from the back stack, so leaving the
                // phone-number screen does not return to it.
                finish();
        });

        // 返回
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.mContext.onBackPressed();
            }
        });

        // The listeners are set through static setters on the entry activities and share one
        // callback interface; the WeChat one passes a JSON string that getWXUserInfo reads, the
        // DingTalk one passes the authorization code.
        WXEntryActivity.setOnResponseListener(new WXEntryActivity.OnResponselisener() {
            @Override
            public void setResponse(String responseStr) {
                Log.e(TAG, "getAccess_token setResponse ");
                getWXUserInfo(responseStr);
            }
        });
        DDShareActivity.setOnResponseListener(new WXEntryActivity.OnResponselisener() {
            @Override
            public void setResponse(String responseStr) {
                Log.e(TAG, "getAccess_token setResponse ");
                getUserInfoByDD(responseStr);
            }
        });
    }

    /**
     * 钉钉Oauth2.0授权code登录
     *
     * @param code
     */
    private void getUserInfoByDD(String code) {

        // clientType is always sent as "0" and clientId comes from DataModel, the same as in the
        // WeChat login request.
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("clientId", DataModel.getClientIdStr());
        params.put("clientType", "0");

        // user info
        Call<BaseBean<UserInfo>> call = RetrofitWrapper.getInstance(this).create(ApiServer.class).dinglogin(params);
        call.enqueue(new Callback<BaseBean<UserInfo>>() {
            @Override
            public void onResponse(Call<BaseBean<UserInfo>> call, Response<BaseBean<UserInfo>> response) {
                Log.e(TAG, "onResponse: ");
                // A body with code 0 or 1022 and non-null data counts as success; the DingTalk
                // path has no WeChat profile, so null is passed on.
                if (response.body() != null && (response.body().getCode() == 0 ||
                        response.body().getCode() == 1022) && response.body().getData() != null) {
                    handleLoginResult(response.body().getData(), null);
                } else if (response.body() != null) {
                    Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<UserInfo>> call, Throwable t) {
                // Network or conversion failures show one generic toast whatever the cause.
                Toast.makeText(mContext, "请求数据失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * 微信Oauth2.0授权登录
     *
     * @param responseStr
     */
    private void getWXUserInfo(String responseStr) {
        String access_token = null;
        String openid = null;
        // Both fields are required; if either key is missing or the string is not JSON, a toast is
        // shown and no profile request is made.
        try {
            JSONObject jsonObject = new JSONObject(responseStr);
            access_token = jsonObject.getString("access_token");
            openid = jsonObject.getString("openid");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.e(TAG, "getAccess_token: access_token received");
        // The token and openid are concatenated into the query unencoded; lang=zh_CN asks for the
        // profile in Chinese.
        String requestUserInfoUrl = "https://api.weixin.qq.com/sns/userinfo?" + "access_token=" + access_token + "&lang=zh_CN" + "&openid=" + openid;
        Log.e(TAG, "getWXUseInfo:" + "requestUserInfoUrl https://api.weixin.qq.com/sns/userinfo");

        // user info
        OkHttpUtils.get()
                .url(requestUserInfoUrl)
                .build()
                .connTimeOut(20000)
                .readTimeOut(20000)
                .writeTimeOut(20000)
                .execute(new StringCallback() {
                    @Override
                    public void onError(okhttp3.Call call, Exception e, int id) {
                        // Only three message patterns get a toast: containing "500", exactly
                        // "timeout", or containing "404"; any other error, including a null
                        // message, is only printed.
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
                        // The profile JSON is mapped onto WeChatInfo, and the backend login is
                        // posted to run 500 ms later on the thread's Looper through a Handler.
                        WeChatInfo weChatInfo = new Gson().fromJson(response, WeChatInfo.class);
                        new Handler().postDelayed(new Runnable() {
                            //延时执行
                            @Override
                            public void run() {
                                loginWithWeChatInfo(weChatInfo);
                            }
                        }, 500);
                    }
                });
    }

    private void loginWithWeChatInfo(WeChatInfo weChatInfo) {

        // headimgurl is sent as avatar, and the whole WeChatInfo is also serialized back to JSON
        // as extAttr so the backend gets every profile field.
        Map<String, String> params = new HashMap<>();
        params.put("nickname", weChatInfo.getNickname());
        params.put("avatar", weChatInfo.getHeadimgurl());
        params.put("clientType", "0");
        params.put("clientId", DataModel.getClientIdStr());
        params.put("unionid", weChatInfo.getUnionid());
        params.put("extAttr",new Gson().toJson(weChatInfo));
        Call<BaseBean<UserInfo>> call = RetrofitWrapper.getInstance(this).create(ApiServer.class).wxLogin(params);
        call.enqueue(new Callback<BaseBean<UserInfo>>() {
            @Override
            public void onResponse(Call<BaseBean<UserInfo>> call, Response<BaseBean<UserInfo>> response) {
                // Same success rule as the DingTalk path, but the WeChat profile is passed on so
                // it can be stored or forwarded to binding.
                if (response.body() != null && (response.body().getCode() == 0 ||
                        response.body().getCode() == 1022) && response.body().getData() != null) {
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

    /**
     * Decides by isTelBind: a bound account completes login here, an unbound one must bind a phone
     * number first; weChatInfo is null when the login came from DingTalk.
     */
    private void handleLoginResult(UserInfo info, WeChatInfo weChatInfo) {
        if (info.isTelBind()) {   //手机号已绑定，登录成功
            DataModel.setToken(info.getToken());
            DataModel.setChatInfo(weChatInfo);
            DataModel.setUserInfo(info);

            // 存到本地
            SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("TOKEN", info.getToken());
            editor.apply();

            // Three tagged events are posted: "circle" and "login" receive ACCOUNT_CHANGE, and
            // "live_video" receives a list refresh.
            RxEvent.getInstance().postEvent("circle", new Event(Event.Type.ACCOUNT_CHANGE));
            RxEvent.getInstance().postEvent("login", new Event(Event.Type.ACCOUNT_CHANGE));
            RxEvent.getInstance().postEvent("live_video", new Event(Event.Type.REFRESH_LIST_LIVE_VIDEO));
            finish();
        } else {    //手机号未绑定，进行绑定手机号
            // Both objects travel as extras under the keys "userInfo" and "weChatIfno", which
            // BindTelActivity must read with the same spelling.
            Intent intent = new Intent(mContext, BindTelActivity.class);
            intent.putExtra("userInfo", info);
            intent.putExtra("weChatIfno", weChatInfo);
            startActivity(intent);
            finish();
        }
    }

}
