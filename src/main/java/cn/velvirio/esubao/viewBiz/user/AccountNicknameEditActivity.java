/*
 * Edits the user's nickname. The trimmed input is sent to the server together with the session
 * token. Only a response code of 0 updates the cached user info, posts an ACCOUNT_CHANGE event on
 * the "circle" channel and closes the screen. AccountInfoActivity shows the new name in its next
 * onResume.
 */
package cn.velvirio.esubao.viewBiz.user;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBase.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountNicknameEditActivity extends BaseActivity {

    private EditText etNickname;
    private TextView btnCommit;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_account_nickname_edit;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        btnCommit = findViewById(R.id.btn_commit);
        etNickname = findViewById(R.id.et_nickname);
        btnCommit.setOnClickListener(view -> saveNickname());
        findViewById(R.id.btn_back).setOnClickListener(view -> super.onBackPressed());
    }

    private void saveNickname() {
        String newNickname = etNickname.getText().toString().trim();
        // Input made only of spaces trims to empty and is rejected before any request is made.
        if (TextUtils.isEmpty(newNickname)) {
            Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", DataModel.getToken());
        map.put("nickname", newNickname);
        RetrofitWrapper.getInstance(this)
                .create(ApiServer.class)
                .updateAccount(map)
                .enqueue(new Callback<BaseBean<Void>>() {
                    @Override
                    public void onResponse(@NonNull Call<BaseBean<Void>> call, @NonNull Response<BaseBean<Void>> response) {
                        // Code 0 means success. A non-null body with any other code shows the
                        // server's message, and a null body, as Retrofit gives for non-2xx
                        // replies, shows nothing.
                        if (response.body() != null && response.body().getCode() == 0) {
                            // The local copy changes only after the server confirms, so the cached
                            // nickname always matches what was saved.
                            DataModel.getUserInfo().setNickname(newNickname);
                            RxEvent.getInstance().postEvent("circle", new Event(Event.Type.ACCOUNT_CHANGE));
                            finish();
                        } else if (response.body() != null ){
                            Toast.makeText(mContext,response.body().getMessage(),Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<BaseBean<Void>> call, @NonNull Throwable t) {
                        // Network or I/O failures keep the user on this screen with the typed
                        // name, so they can retry.
                        Toast.makeText(mContext, "修改昵称失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
