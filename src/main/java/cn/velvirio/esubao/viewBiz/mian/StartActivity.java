/*
 * Runs the launch screen that decides how the app starts. It loads the stored server address,
 * starts Getui push, and closes itself when it is a repeated launcher start over an existing task.
 * On first run it shows a consent dialog whose agreement and privacy phrases open web pages;
 * agreeing saves the flag and continues, and refusing closes the app. Continuing with a stored
 * token tries a token login, and every path ends in gotoMain, which opens MainActivity after 500
 * ms. The back key is consumed throughout.
 */
package cn.velvirio.esubao.viewBiz.mian;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.bean.user.UserInfo;
import cn.velvirio.esubao.bean.user.WeChatInfo;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.service.GetuiService;
import cn.velvirio.esubao.viewBase.BaseActivity;
import cn.velvirio.esubao.viewBiz.user.LoginActivity;
import cn.velvirio.esubao.weights.InfoDialog;

import com.flyco.dialog.listener.OnBtnClickL;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StartActivity extends BaseActivity {
    private static final String TAG = StartActivity.class.getSimpleName();
    private Handler handler = new Handler();

    @Override
    protected int getLayoutResource() {
        return 0;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        Const.Url.BASE = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("SERVER", "http://www.server.example");
        PushManager.getInstance().initialize(getApplicationContext());
        PushManager.getInstance().registerPushIntentService(getApplicationContext(), GetuiService.class);
        Log.e(TAG, "onCreate:  Const.Url.BASE =" + Const.Url.BASE);
        // A MAIN/LAUNCHER start while this activity is not the task root means the task already
        // has activities below it, so finishing returns the user to them instead of starting over.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }
        showDialogIfNeeded();
    }

    private void showDialogIfNeeded() {
        // The default true makes a missing key count as a first run.
        boolean isFirst = getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean(Const.ISFIRST, true);
        if (isFirst) {
            showDialog();
        } else {
            initToken();
        }
    }

    private void showDialog() {
        ClickableSpan userAgreement = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, H5Activity.class);
                String url = Const.Url.BASE + "/user_agreement?nativeHeader=true";
                intent.putExtra(WebUtils.EXTRA_URL, url);
                startActivity(intent);
            }
        };
        ClickableSpan privacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, H5Activity.class);
                String url = Const.Url.BASE + "/privacy_protection?nativeHeader=true";
                intent.putExtra(WebUtils.EXTRA_URL, url);
                startActivity(intent);
            }
        };
        String msg = getResources().getString(R.string.info_content);
        SpannableString spannableString = new SpannableString(msg);
        // The precondition is that info_content contains 《用户, 和, 《隐私 and 。, each end after its
        // start, or setSpan throws. The ends are exclusive, so 和 and 。 themselves stay unlinked
        // and uncolored.
        spannableString.setSpan(userAgreement, msg.indexOf("《用户"), msg.indexOf("和"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacy, msg.indexOf("《隐私"), msg.indexOf("。"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan userAgreementColorSpan = new ForegroundColorSpan(Color.parseColor("#f8802b"));
        spannableString.setSpan(userAgreementColorSpan, msg.indexOf("《用户"), msg.indexOf("和"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan privacyColorSpan = new ForegroundColorSpan(Color.parseColor("#f8802b"));
        spannableString.setSpan(privacyColorSpan, msg.indexOf("《隐私"), msg.indexOf("。"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        InfoDialog dialog = new InfoDialog(this);
        dialog.setSpannableString(spannableString);
        dialog.cornerRadius(10)
                .widthScale(0.75f)    //     宽度比例
                .title(getResources().getString(R.string.info_title))
                .titleTextColor(Color.parseColor("#000000"))
                .titleTextSize(18)
                .contentTextColor(Color.parseColor("#808080"))
                .contentTextSize(14)
                .btnNum(2)
                .btnText(getResources().getString(R.string.info_refuse), getResources().getString(R.string.info_agree))
                .btnTextColor(Color.parseColor("#595959"), Color.parseColor("#f8802b"))
                .btnTextSize(14, 14);
        // Listeners follow the btnText order: refuse first, agree second.
        dialog.setOnBtnClickL(
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Refusing does not save the flag, so the dialog comes back on the next
                        // launch.
                        finish();
                    }
                },
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The flag is saved before continuing so the dialog is shown only once.
                        editor.putBoolean(Const.ISFIRST, false);
                        editor.apply();
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        initToken();
                    }
                }
        );
        // Together these allow only the two buttons to close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }


    private void initToken() {
        // An empty default means no token; TextUtils.isEmpty then routes straight to MainActivity.
        String spToken = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("TOKEN", "");
        // the token itself is not written to the log
        Log.e(TAG, "initToken: spToken empty =  " + TextUtils.isEmpty(spToken));
        String clientId = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString(Const.GETUI_CLIENTID, "");
        if (!TextUtils.isEmpty(spToken)) {
            // The stored token goes into DataModel before the login call; if the server accepts
            // it, handleLoginResult replaces it with the token it returns.
            DataModel.setToken(spToken);
            loginWithToken(spToken, clientId);
        } else {
            gotoMain();
        }
    }

    private void loginWithToken(String token, String clientId) {
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("clientType", "0");
        params.put("clientId", clientId);
        RetrofitWrapper.getInstance(this).create(ApiServer.class)
                .tokenLogin(params)
                .enqueue(new Callback<BaseBean<UserInfo>>() {
                    @Override
                    public void onResponse(Call<BaseBean<UserInfo>> call, Response<BaseBean<UserInfo>> response) {
                        // Codes 0 and 1022 both count as success, but only with user data present.
                        // A body with any other code shows the server message and clears the
                        // stored token, so the next launch skips token login. A null body changes
                        // nothing.
                        if (response.body() != null && (response.body().getCode() == 0 || response.body().getCode() == 1022) && response.body().getData() != null) {
                            handleLoginResult(response.body().getData());

                        } else if (response.body() != null) {
                            Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                            deleteSpToken();
                        }
                        // MainActivity opens on every outcome, and after a failed or rejected
                        // login it opens without user info.
                        gotoMain();
                    }

                    @Override
                    public void onFailure(Call<BaseBean<UserInfo>> call, Throwable t) {
                        // A network failure keeps the stored token, so the next launch tries
                        // again.
                        gotoMain();
                    }
                });

    }

    private void deleteSpToken() {
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("TOKEN", "");
        editor.apply();
    }

    private void handleLoginResult(UserInfo userInfo) {
        // Updates only DataModel; the shown code does not write the returned token to preferences.
        DataModel.setToken(userInfo.getToken());
        DataModel.setUserInfo(userInfo);
        // extAttr holds JSON for WeChatInfo and is parsed only when non-empty.
        if (!TextUtils.isEmpty(userInfo.getExtAttr())) {
            DataModel.setChatInfo(new Gson().fromJson(userInfo.getExtAttr(), WeChatInfo.class));
        }
    }


    private void gotoMain() {
        // Navigation waits 500 ms on the main handler; the zero transition then swaps screens
        // without animation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
                overridePendingTransition(0, 0);

            }
        }, 500);
    }

    private void gotoLogin() {
        startActivity(new Intent(mContext, LoginActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consumes back so the launch screen cannot be left mid-way, including while the
            // consent dialog shows.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Drops a pending gotoMain so MainActivity is not started after this activity is
            // destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
