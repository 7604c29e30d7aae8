/*
 * Shows the signed-in user's bound phone number masked, and on the unbind button asks the server
 * to send an SMS code to it. Result code 0 opens MSMVerifyActivity with BIND_TEL_CHECK and the
 * full number. All setup happens in initView, and initData is empty.
 */
package cn.velvirio.esubao.viewBiz.user;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBase.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UnbindTelActivity extends BaseActivity{
    public static final String TAG = "UnbindTelActivity";
    Button btnUnbind;
    TextView tvHint;


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_unbind_tel;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        // The screen closes without a user or phone, because getShowTel and requestMSMCode both
        // read that phone.
        if (DataModel.getUserInfo() == null || TextUtils.isEmpty(DataModel.getUserInfo().getTelephone())) {
            finish();
            return;
        }

        tvHint = findViewById(R.id.tv_unbind_hint);
        btnUnbind = findViewById(R.id.btn_unbind);

        // The masked number is inserted into the hint through a format string resource.
        tvHint.setText(String.format(getResources().getString(R.string.tel_unbind_hint), getShowTel()));

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the superclass onBackPressed directly.
                UnbindTelActivity.super.onBackPressed();
            }
        });

        btnUnbind.setOnClickListener(v -> requestMSMCode());
    }

    private String getShowTel() {
        String tel = DataModel.getUserInfo().getTelephone();
        // The number needs at least 11 characters for these substrings, e.g. 12345678901 shows as
        // 123****8901.
        return tel.substring(0, 3) + "****" + tel.substring(7, 11);
    }

    /**
     * 请求发送短信验证码
     */
    private void requestMSMCode() {
        // Initial capacity 2 for the single parameter.
        Map<String, String> paramsMap = new HashMap<>(2);
        paramsMap.put("phoneNumbers", DataModel.getUserInfo().getTelephone());

        RetrofitWrapper.getInstance(this).create(ApiServer.class).requestMSM(paramsMap).enqueue(new Callback<BaseBean<Object>>() {
            @Override
            public void onResponse(Call<BaseBean<Object>> call, Response<BaseBean<Object>> response) {
                // Only a result code of 0 moves on to verification; other bodies show the server
                // message.
                if ((response.body() != null) && (response.body().getCode() == 0)) {
                    gotoMSMVerify();
                } else if (response.body() != null) {
                    Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<Object>> call, Throwable throwable) {
                Log.e(TAG, "onResponse: Throwable = 999");
                Toast.makeText(mContext,"请求数据失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * 跳到验证手机号界面验证
     */

    private void gotoMSMVerify() {
        // This screen is not finished here, so backing out of verification returns to it.
        Intent intent = new Intent(mContext, MSMVerifyActivity.class);
        intent.putExtra("msmAction", MSMVerifyActivity.BIND_TEL_CHECK);
        intent.putExtra("telBindNum", DataModel.getUserInfo().getTelephone());
        startActivity(intent);
    }
}
