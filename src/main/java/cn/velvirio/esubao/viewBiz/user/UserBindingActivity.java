/*
 * Shows the account's binding state for phone, WeChat, DingTalk and QQ, and lets the user unbind a
 * linked platform. initView fills the phone label from the cached user info and wires one click
 * handler per row. initData turns the cached platform ID list into three boolean flags and
 * matching labels. A confirmed unbind sends a GET request; on code 0 the ID is removed from the
 * cached list, and the labels are redrawn from that list.
 */
package cn.velvirio.esubao.viewBiz.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.viewBase.BaseActivity;

import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Iterator;

import okhttp3.Call;

/**
 * 账户绑定能力分页
 */

public class UserBindingActivity extends BaseActivity {

    public static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Platform IDs as they appear in the user's platform list and in the unBind query: 1 is
     * WeChat, 2 is DingTalk, 3 is QQ.
     */
    private static final int WXplatformId = 1;
    private static final int DDplatformId = 2;
    private static final int QQplatformId = 3;
    /**
     * Filled from DataModel; the click handlers read these to decide between the unbind dialog and
     * the not-available toast.
     */
    boolean telBound;// 是否绑定手机
    boolean wxBound, ddBound, qqBound;//是否已绑定微信、钉钉、QQ

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_account_binding;
    }

    /**
     * Returns true from the base class hook; initData is what refills the labels from DataModel.
     */
    @Override
    protected boolean shouldInitOnResume() {
        return true;
    }

    TextView tvTelState, tvWeChatState, tvDingTalkState, tvQQState;

    @Override
    protected void initView() {
        setTitle(R.string.user_setting_title);

        tvTelState = findViewById(R.id.tv_tel_state);
        tvWeChatState = findViewById(R.id.tv_wechat_state);
        tvQQState = findViewById(R.id.tv_qq_state);
        tvDingTalkState = findViewById(R.id.tv_dingtalk_state);

        // Without cached user info the screen closes before any click handler is attached.
        if (DataModel.getUserInfo() == null) {
            Log.e(TAG,"SCEndPoint.videoUdp = udpTrans.isChecked()");
            finish();
            return;
        }
        if (DataModel.getUserInfo().isTelBind()) {
            tvTelState.setText("更换绑定号码");
            tvTelState.setTextColor(Color.parseColor("#808080"));
        }//如果已经绑定手机 显示“更换绑定号码”

        // The phone row always opens UnbindTelActivity, whether or not a number is bound; only its
        // label changes.
        findViewById(R.id.ll_setting_tel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(UserBindingActivity.this, UnbindTelActivity.class));
            }
        });
        findViewById(R.id.ll_setting_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An unbound platform only shows a "not yet available" toast; binding is not
                // started from here.
                if (wxBound) {
                    showUnbindDialog("是否解绑微信？",WXplatformId);
                } else {
                    Toast.makeText(getApplicationContext(), "功能暂未开放", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.ll_setting_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(qqBound) {
                    showUnbindDialog("是否解绑QQ？",QQplatformId);
                } else {
                    Toast.makeText(getApplicationContext(), "功能暂未开放", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.ll_setting_dingtalk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ddBound) {
                    showUnbindDialog("是否解绑钉钉？",DDplatformId);
                } else {
                    Toast.makeText(getApplicationContext(), "功能暂未开放", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void initData() {
        initPlatformBindState();
    }

    /**
     * Rebuilds the three flags and labels from DataModel; bound rows show grey "已绑定", unbound rows
     * orange "去绑定".
     */
    private void initPlatformBindState () {
        // The flags are cleared first so an ID removed from the list reads as unbound; a null user
        // or list returns here and leaves the labels as they were.
        qqBound = false;
        wxBound = false;
        ddBound = false;
        if(DataModel.getUserInfo() == null || DataModel.getUserInfo().getPlatformList()==null) {
            Log.d(TAG,"initPlatformBindState: null");
            return;
        }
        for(int item : DataModel.getUserInfo().getPlatformList()) {
            // Each ID sets its flag; unknown IDs are ignored and duplicates are harmless. Example:
            // a list of [1, 3] sets wxBound and qqBound, so DingTalk shows "去绑定".
            switch (item) {
                case WXplatformId:
                    wxBound = true;
                    break;
                case DDplatformId:
                    ddBound = true;
                    break;
                case QQplatformId:
                    qqBound = true;
                    break;
            }
        }
        if(wxBound) {
            tvWeChatState.setText("已绑定");
            tvWeChatState.setTextColor(Color.parseColor("#808080"));
        } else {
            tvWeChatState.setText("去绑定");
            tvWeChatState.setTextColor(Color.parseColor("#FF842C"));
        }
        if(ddBound) {
            tvDingTalkState.setText("已绑定");
            tvDingTalkState.setTextColor(Color.parseColor("#808080"));
        } else {
            tvDingTalkState.setText("去绑定");
            tvDingTalkState.setTextColor(Color.parseColor("#FF842C"));
        }
        if(qqBound) {
            tvQQState.setText("已绑定");
            tvQQState.setTextColor(Color.parseColor("#808080"));
        } else {
            tvQQState.setText("去绑定");
            tvQQState.setTextColor(Color.parseColor("#FF842C"));
        }
    }

    /**
     * Asks for confirmation; only the positive button calls unbindPlatform with the given ID, and
     * both buttons close the dialog.
     */
    private void showUnbindDialog(String msg, int platformId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //后台请求解绑
                unbindPlatform(platformId);
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void unbindPlatform(int platformId) {
        String host = DataModel.getUrlApi();
        // The token and platform ID travel in the query string of a GET request; connect, read and
        // write timeouts are 20000 ms each.
        String url = host + "data/accountSocial/unBind?token=" + DataModel.getToken() + "&platformId=" + platformId;
        OkHttpUtils
                .get()
                .url(url)
                .build().connTimeOut(20000)
                .readTimeOut(20000)
                .writeTimeOut(20000).execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                // Only messages containing "500", equal to "timeout", or containing "404" produce
                // a toast; any other error, or a null message, is silent.
                if (e.getMessage() != null) {
                    if (e.getMessage().contains("500")) {
                        Toast.makeText(UserBindingActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    } else if (e.getMessage().equals("timeout")) {
                        Toast.makeText(UserBindingActivity.this, "请求超时，请稍后重试", Toast.LENGTH_SHORT).show();
                    } else if (e.getMessage().contains("404")) {
                        Toast.makeText(UserBindingActivity.this, "无法找到服务器，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onResponse(String response, int id) {
                // The raw BaseBean class is passed to Gson, so only the code field is read here.
                BaseBean<String> baseBean = new Gson().fromJson(response, BaseBean.class);
                // The iterator's remove avoids a ConcurrentModificationException and drops every
                // matching entry, duplicates included. Only a successful unbind (code 0) drops it.
                Iterator<Integer> iterator = DataModel.getUserInfo().getPlatformList().iterator();
                while (baseBean.getCode() == 0 && iterator.hasNext()) {
                    if (iterator.next() == platformId) {
                        iterator.remove();
                    }
                }
                // Labels are redrawn on both outcomes; after a failed unbind the list is
                // unchanged, so the labels stay the same.
                initPlatformBindState();
                if (baseBean.getCode() == 0) {
                    Toast.makeText(getApplicationContext(), "解绑成功 ", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "解绑失败", Toast.LENGTH_LONG).show();
                }
            }
        });

    }
}
