/*
 * Drives the SMS-code screen that a caller opens with the extras "msmAction" and "telBindNum".
 * initData masks the number and locks the resend button for a countdown. When the code view
 * reports a full code, performAction picks one of four server requests from the stored action.
 * Those requests read the shared fields tel and msmCode. Successful bind, login and merge results
 * save the user through saveDataAndRefresh and jump to MainActivity, while a successful check
 * opens BindTelActivity. Result code 1121 during binding offers an account merge through a dialog
 * that calls mergeAccounts.
 */
package cn.velvirio.esubao.viewBiz.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.bean.user.UserInfo;
import cn.velvirio.esubao.bean.user.WeChatInfo;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBase.BaseActivity;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;
import cn.velvirio.esubao.weights.CustomDialog;
import cn.velvirio.esubao.weights.VerificationCodeView.VerificationCodeView;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 功能：验证码界面
 * "login_with_tel" ,  bind_tel_bind,  bind_tel_first;
 */
public class MSMVerifyActivity extends BaseActivity{
    public static final String TAG = MSMVerifyActivity.class.getSimpleName();
    /**
     * Accepted values of the "msmAction" extra. performAction matches them with equals, so a null
     * or unknown action means a completed code sends no request.
     */
    public static final String LOGIN_WITH_TEL = "login_with_tel";
    public static final String BIND_TEL_FIRST = "bind_tel_first";
    public static final String BIND_TEL_BIND = "bind_tel_bind";
    public static final String BIND_TEL_CHECK = "bind_tel_unbind";
    /**
     * Countdown length in milliseconds, ticked every 1000 ms. A tick's remaining milliseconds are
     * divided by 1000 to get the seconds shown, e.g. 59400 ms shows 59.
     */
    private long COUNT_DOWN_TIME = 61 * 1000L;
    /**
     * Server result code for a number that is already in use. The two bind flows answer it with
     * the merge dialog, and mergeAccounts answers it by closing the screen.
     */
    public static final int ERROR_TEL_USED = 1121;
    private ImageView ivBack;
    private TextView tvActionTitle;
    private TextView tvCodeErr;
    private TextView tvMSMState;
    private TextView tvMSMRequest;
    private VerificationCodeView etMSMInput;

    /**
     * Replaced by each startCountDownTime call and cancelled in onDestroy when the activity is
     * leaving.
     */
    private CountDownTimer timer;
    private String action;
    /**
     * Filled by the code view's onComplete just before performAction runs, so every request sees
     * the code the user just typed.
     */
    private String msmCode;
    private String tel;
    private String showTel;


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_msm_verify;
    }

    @Override
    protected void initView() {
        tvActionTitle = findViewById(R.id.tv_action_title);
        tvCodeErr = findViewById(R.id.tv_code_err);
        tvMSMState = findViewById(R.id.tv_msm_state);
        tvMSMRequest = findViewById(R.id.tv_msm_request);
        etMSMInput = findViewById(R.id.et_msm_input);
        ivBack = findViewById(R.id.btn_back);

        // Resend uses the number from the intent. The button stays disabled while a countdown
        // runs, so this can only fire after onFinish.
        tvMSMRequest.setOnClickListener(v -> requestMSMCode(tel));
        ivBack.setOnClickListener(v -> onBackPressed());

        // Completing the code starts the request at once; the screen has no separate submit
        // button.
        etMSMInput.setOnCodeFinishListener(new VerificationCodeView.OnCodeFinishListener() {
            @Override
            public void onComplete(View view, String content) {
                msmCode = content;
                performAction();
            }

            @Override
            public void onTextChange(View view, String content) {
                // Not used.
            }
        });

        etMSMInput.setEmpty();
        // 自动弹起输入法
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void initData() {
        // Both extras are set by the launching screen, e.g. UnbindTelActivity passes
        // BIND_TEL_CHECK and the bound number.
        action = getIntent().getStringExtra("msmAction");
        // 手机号
        tel = getIntent().getStringExtra("telBindNum");

        Log.e(TAG, "initData: action = " + action + "; tel=" + tel);
        // Closing here keeps the substring calls below from running on a missing number.
        if (TextUtils.isEmpty(tel)) {
            finish();
            return;
        }
        // 显示为前三位+****+后四位
        showTel = tel.substring(0, 3) + "****" + tel.substring(7, 11);
        tvMSMState.setText("已发送至" + showTel);
        tvCodeErr.setVisibility(View.GONE);

        // The countdown starts at once because the launching screen has already requested the SMS
        // (UnbindTelActivity sends it before opening this one).
        startCountDownTime();

        if (BIND_TEL_CHECK.equals(action)) {
            tvActionTitle.setText("绑定新的手机号");
        }
    }

    /**
     * 短信验证后执行对应操作
     */
    private void performAction() {
        if (BIND_TEL_FIRST.equals(action)) {
            telBindNew();
        } else if (BIND_TEL_BIND.equals(action)) {
            telBindChange();
        } else if (LOGIN_WITH_TEL.equals(action)) {
            telLogin();
        } else if (BIND_TEL_CHECK.equals(action)) {
            telCheck();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled when the activity is finishing or destroyed for a configuration
        // change, whose new instance starts its own countdown in initData.
        if (isFinishing() || isChangingConfigurations()) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    private void startCountDownTime() {
        tvMSMRequest.setEnabled(false);
        // Every tick restyles the button as disabled. The isFinishing check skips view updates
        // once the activity is closing.
        timer = new CountDownTimer(COUNT_DOWN_TIME, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!mContext.isFinishing()) {
                    long time = millisUntilFinished / 1000;
                    String format = String.format(getString(R.string.user_msm_count), time);
                    tvMSMRequest.setText(format);
                    tvMSMRequest.setBackground(getDrawable(R.drawable.joined_btn_background));
                    tvMSMRequest.setTextColor(getResources().getColor(R.color.text_circle_hint));
                }
            }

            @Override
            public void onFinish() {
                // The timer is already done here. The button is re-enabled and restyled so the
                // user can ask for a new code.
                timer.cancel();
                tvMSMRequest.setEnabled(true);
                tvMSMRequest.setText(getString(R.string.user_msm_request));
                tvMSMRequest.setBackground(getDrawable(R.drawable.unjoin_btn_background));
                tvMSMRequest.setTextColor(getResources().getColor(R.color.white));
            }
        };
        timer.start();
    }


    /**
     * 重新请求短信验证码
     * @param telNum 11位手机号
     */
    private void requestMSMCode(String telNum) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("phoneNumbers", telNum);
        // On result code 0 the old error is hidden and a fresh countdown locks resend again. A
        // response without a body shows nothing.
        RetrofitWrapper.getInstance(this).create(ApiServer.class).requestMSM(paramsMap).enqueue(new Callback<BaseBean<Object>>() {
            @Override
            public void onResponse(Call<BaseBean<Object>> call, Response<BaseBean<Object>> response) {
                if ((response.body() != null) && (response.body().getCode() == 0)) {
                    tvCodeErr.setVisibility(View.GONE);
                    startCountDownTime();
                } else if (response.body() != null) {
                    Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<Object>> call, Throwable throwable) {
                Log.e(TAG, "onFailure: tel" + telNum);
                Toast.makeText(mContext, "请求数据失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 首次绑定手机号
     */
    private void telBindNew() {
        // A first bind takes the user and WeChat data from the intent instead of DataModel,
        // because they are saved only after the bind succeeds. Without a user there is no token,
        // so the screen closes.
        UserInfo userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
        WeChatInfo weChatInfo = (WeChatInfo) getIntent().getSerializableExtra("weChatIfno");
        if (userInfo == null) {
            Toast.makeText(mContext, "获取用户信息失败，请稍后重试", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("token", userInfo.getToken());
        paramsMap.put("telephone", tel);
        paramsMap.put("verifyCode", msmCode);

        RetrofitWrapper.getInstance(this).create(ApiServer.class).telBindNew(paramsMap).enqueue(new Callback<BaseBean<Void>>() {
            @Override
            public void onResponse(Call<BaseBean<Void>> call, Response<BaseBean<Void>> response) {
                // Saving happens before setTelephone, so the phone is written onto the user object
                // that was just stored in DataModel.
                if ((response.body() != null) && (response.body().getCode() == 0)) {
                    saveDataAndRefresh(userInfo, weChatInfo);
                    DataModel.getUserInfo().setTelephone(tel);
                    // 绑定成功后进入主页
                    gotoMain();
                    Toast.makeText(getApplicationContext(), "号码绑定成功", Toast.LENGTH_LONG).show();
                } else if ((response.body() != null) && (response.body().getCode() == ERROR_TEL_USED)) {
                    // The same token goes to the merge dialog, so mergeAccounts acts on the
                    // account that tried to bind.
                    showMergeDialog(paramsMap.get("token"));
                } else if (response.body() != null) {
                    // Any other code shows the server message and clears the boxes so the user can
                    // type a new code.
                    tvCodeErr.setVisibility(View.VISIBLE);
                    tvCodeErr.setText(response.body().getMessage());
                    etMSMInput.setEmpty();
                    Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<Void>> call, Throwable throwable) {
                Toast.makeText(mContext, "绑定失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 更改手机号绑定
     */
    private void telBindChange() {
        // Changing a binding uses the token of the signed-in user and calls the same telBindNew
        // endpoint as a first bind.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("token", DataModel.getToken());
        paramsMap.put("telephone", tel);
        paramsMap.put("verifyCode", msmCode);

        RetrofitWrapper.getInstance(this).create(ApiServer.class).telBindNew(paramsMap).enqueue(new Callback<BaseBean<Void>>() {
            @Override
            public void onResponse(Call<BaseBean<Void>> call, Response<BaseBean<Void>> response) {
                if ((response.body() != null) && (response.body().getCode() == 0)) {
                    // Only the phone field of the current user changes. There is no
                    // saveDataAndRefresh and no events are posted.
                    DataModel.getUserInfo().setTelephone(tel);
                    gotoMain();
                    Toast.makeText(getApplicationContext(), "号码绑定成功 ", Toast.LENGTH_LONG).show();
                } else if ((response.body() != null) && (response.body().getCode() == ERROR_TEL_USED)) {
                    showMergeDialog(paramsMap.get("token"));
                } else if (response.body() != null) {
                    tvCodeErr.setVisibility(View.VISIBLE);
                    tvCodeErr.setText(response.body().getMessage());
                    etMSMInput.setEmpty();
                    Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<Void>> call, Throwable throwable) {
                Toast.makeText(mContext, "绑定失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 显示是否合并帐号对话框
     * @param token 当前帐号的Token
     */
    private void showMergeDialog(String token) {
        CustomDialog dialog = new CustomDialog(this);
        // Two buttons at 75% of the screen width. The first listener below belongs to cancel and
        // the second to OK.
        dialog.widthScale(0.75f)
                .content(getResources().getString(R.string.user_msm_merge_account))
                .btnNum(2)
                .btnText(getResources().getString(R.string.global_cancel), getResources().getString(R.string.global_ok));
        dialog.setOnBtnClickL(() -> {
                    if (dialog.isShowing()){
                        dialog.dismiss();
                    }
                },
                () -> {
                    mergeAccounts(token);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                });
        // The dialog can be closed only with its buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 合并帐号
     */
    private void mergeAccounts(String token) {
        Log.e(TAG, "telLogin: ");
        Map<String, String> paramsMap = new HashMap<>();
        // A merge sends only the token and number, with no verification code.
        paramsMap.put("token", token);
        paramsMap.put("telephone", tel);

        RetrofitWrapper.getInstance(this).create(ApiServer.class).mergeAccounts(paramsMap).enqueue(new Callback<BaseBean<UserInfo>>() {
            @Override
            public void onResponse(Call<BaseBean<UserInfo>> call, Response<BaseBean<UserInfo>> response) {
                if (response.body() != null && (response.body().getCode() == 0)) {
                    // The merged user returned by the server replaces the local one. No WeChat
                    // data is passed.
                    UserInfo userInfo = response.body().getData();
                    saveDataAndRefresh(userInfo, null);

                    gotoMain();
                    Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                } else if (response.body() != null && response.body().getCode() == ERROR_TEL_USED) {
                    Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                } else if (response.body() != null) {
                    tvCodeErr.setVisibility(View.VISIBLE);
                    tvCodeErr.setText(response.body().getMessage());
                    etMSMInput.setEmpty();
                    Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<UserInfo>> call, Throwable throwable) {
                Toast.makeText(mContext, "绑定失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 新手机号码登录
     */
    private void telLogin() {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("telephone", tel);
        paramsMap.put("verifyCode", msmCode);
        // A login also sends the client id from DataModel and a fixed client type "0".
        paramsMap.put("clientId", DataModel.getClientIdStr());
        paramsMap.put("clientType", "0");

        RetrofitWrapper.getInstance(this).create(ApiServer.class).loginWithTel(paramsMap).enqueue(new Callback<BaseBean<UserInfo>>() {
            @Override
            public void onResponse(Call<BaseBean<UserInfo>> call, Response<BaseBean<UserInfo>> response) {
                if ((response.body() != null) && (response.body().getCode() == 0)) {
                    UserInfo userInfo = response.body().getData();
                    saveDataAndRefresh(userInfo, null);
                    gotoMain();
                } else if (response.body() != null) {
                    tvCodeErr.setVisibility(View.VISIBLE);
                    tvCodeErr.setText(response.body().getMessage());
                    etMSMInput.setEmpty();
                    Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<UserInfo>> call, Throwable throwable) {
                Toast.makeText(mContext, "绑定失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 确认手机号是本人的
     */
    private void telCheck() {
        Map<String, String> paramsMap = new HashMap<>();
        // A check verifies the number already stored on the signed-in user, not the tel field,
        // together with that user's token.
        paramsMap.put("telephone", DataModel.getUserInfo().getTelephone());
        paramsMap.put("verifyCode", msmCode);
        paramsMap.put("token", DataModel.getToken());

        RetrofitWrapper.getInstance(this).create(ApiServer.class).checkTel(paramsMap).enqueue(new Callback<BaseBean<UserInfo>>() {
            @Override
            public void onResponse(Call<BaseBean<UserInfo>> call, Response<BaseBean<UserInfo>> response) {
                //验证码正确，可以绑定新手机号
                if ((response.body() != null) && (response.body().getCode() == 0)) {
                    // A correct code leads to BindTelActivity to enter the new number, and this
                    // screen is finished.
                    startActivity(new Intent(mContext, BindTelActivity.class));
                    finish();
                } else if (response.body() != null) {
                    tvCodeErr.setVisibility(View.VISIBLE);
                    tvCodeErr.setText(response.body().getMessage());
                    etMSMInput.setEmpty();
                    Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<UserInfo>> call, Throwable throwable) {
                Toast.makeText(mContext, "验证失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * 刷新本地保存用户信息并刷新登录状态
     */
    private void saveDataAndRefresh(UserInfo userInfo, WeChatInfo weChatInfo) {
        // The token is set before the user object, and the bind flag is set after setUserInfo so
        // that it lands on the newly stored object.
        DataModel.setToken(userInfo.getToken());
        if (weChatInfo != null) {
            DataModel.setChatInfo(weChatInfo);
        }
        DataModel.setUserInfo(userInfo);
        DataModel.getUserInfo().setTelBind(true);
        // The token is saved under "TOKEN" in preferences named after the package. apply() writes
        // asynchronously.
        SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
        // The token is read back from DataModel, so it is the value that was just set.
        editor.putString("TOKEN", DataModel.getToken());
        editor.apply();
        // 刷新登录状态
        RxEvent.getInstance().postEvent("circle", new Event(Event.Type.ACCOUNT_CHANGE));
        RxEvent.getInstance().postEvent("login", new Event(Event.Type.ACCOUNT_CHANGE));
        RxEvent.getInstance().postEvent("live_video", new Event(Event.Type.REFRESH_LIST_LIVE_VIDEO));
    }

    /**
     * 绑定成功前往"首页"
     */
    private void gotoMain() {
        Intent intent = new Intent(mContext, MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity in the task has the activities above it
        // removed. finish then also drops this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
