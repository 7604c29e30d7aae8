/*
 * Collects a mobile number for binding, requests an SMS code for it and, on success, opens
 * MSMVerifyActivity. initData reads optional userInfo and weChatInfo extras. When userInfo is
 * present, the verify screen is told this is a first bind and receives both objects; otherwise it
 * gets the plain bind action. The bind button stays disabled until the trimmed input matches the
 * number pattern. Both the toolbar back and the system back reopen MainActivity when it has not
 * been set up yet.
 */
package cn.velvirio.esubao.viewBiz.user;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.user.UserInfo;
import cn.velvirio.esubao.bean.user.WeChatInfo;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.utils.ToastUtil;
import cn.velvirio.esubao.viewBase.BaseActivity;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BindTelActivity extends BaseActivity {
    private static final String TAG = BindTelActivity.class.getSimpleName();
    AppCompatEditText etTel;
    Button btnBindTel;
    UserInfo userInfo;
    WeChatInfo weChatInfo;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_tel_bind;
    }

    @Override
    protected void initData() {
        userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
        // The key "weChatIfno" is reused as is when the object is forwarded in gotoMSMVerify.
        weChatInfo = (WeChatInfo) getIntent().getSerializableExtra("weChatIfno");
    }


    @Override
    protected void initView() {
        etTel = findViewById(R.id.et_tel);
        btnBindTel = findViewById(R.id.btn_bind);

        // The button starts disabled and half transparent until a matching number is typed.
        btnBindTel.setEnabled(false);
        btnBindTel.setAlpha(0.5f);
        btnBindTel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkTelAndRequestMSM();
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAndFinish();
            }
        });

        etTel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The pattern allows 11 digits: a first digit of 1, a second digit from 3 to 9,
                // then nine more. "13812345678" enables the button, while "12812345678" or any
                // 10-digit input disables it.
                String regex ="^([1][3-9])\\d{9}$";
                String tel = editable.toString().trim();
                if (Pattern.matches(regex,tel)) {
                    btnBindTel.setEnabled(true);
                    btnBindTel.setAlpha(1.0f);
                } else {
                    btnBindTel.setEnabled(false);
                    btnBindTel.setAlpha(0.5f);
                }
            }
        });
    }

    private void checkTelAndRequestMSM(){
        // Input is checked again on click, even though the watcher already gates the button, and
        // empty input gets its own message.
        if(etTel.getText() == null || TextUtils.isEmpty(etTel.getText().toString().trim())){
            ToastUtil.show(mContext,"请先输入号码",Toast.LENGTH_SHORT);
            return;
        }
        String regex ="^([1][3-9])\\d{9}$";
        String tel = etTel.getText().toString().trim();
        if (Pattern.matches(regex,tel)) {
            requestMSMCode(tel);
        } else {
            Toast.makeText(mContext,"请核对输入号码是否正确",Toast.LENGTH_SHORT).show();
        }
    }

    private void requestMSMCode(String tel){
        Log.e(TAG, "requestMSMCode: "+"tel"+tel );
        Map<String,String> map = new HashMap<>(4);
        map.put("phoneNumbers",tel);
        RetrofitWrapper
                .getInstance(this)
                .create(ApiServer.class)
                .requestMSM(map)
                .enqueue(new Callback<BaseBean<Object>>() {
                    @Override
                    public void onResponse(@NonNull Call<BaseBean<Object>> call, @NonNull Response<BaseBean<Object>> response) {
                        // Only code 0 moves on to verification. A non-null body with another code
                        // shows the server's message.
                        if(response.body() != null && response.body().getCode() == 0){
                            gotoMSMVerify(tel);
                        } else if (response.body() != null) {
                            Toast.makeText(mContext,response.body().getMessage(),Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<BaseBean<Object>> call, @NonNull Throwable throwable) {
                        Log.e(TAG, "onResponse: "+"Throwable = 999" );
                        Toast.makeText(mContext, "请求数据失败，请检查网络稍后再试",Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void gotoMSMVerify(String tel){
        Intent intent = new Intent(mContext,MSMVerifyActivity.class);
        intent.putExtra("telBindNum",tel);
        // A non-null userInfo selects "bind_tel_first" and forwards userInfo and weChatInfo.
        // Otherwise "bind_tel_bind" is sent with only the number.
        if (userInfo!=null) {
            intent.putExtra("msmAction","bind_tel_first");
            intent.putExtra("userInfo",userInfo);
            intent.putExtra("weChatIfno",weChatInfo);
        } else {
            intent.putExtra("msmAction","bind_tel_bind");
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        backAndFinish();
    }

    private void backAndFinish() {
        // When MainActivity.isInited is false, MainActivity is started before this screen
        // finishes, so leaving lands on the main screen.
        if (!MainActivity.isInited) {
            startActivity(new Intent(mContext, MainActivity.class));
        }
        finish();
    }
}
