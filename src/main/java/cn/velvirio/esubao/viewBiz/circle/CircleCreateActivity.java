/*
 * Lets the user name a new circle, pick who may join it and submit it to the server. initView
 * wires the back button, the create button and the privacy row to onClick. initData builds the
 * bottom popup; its two choices set both the shown label and circlePriority, which
 * requestCircleCreate later sends as joinWay. Showing the popup dims the window through
 * setBackgroundAlpha, and its dismiss listener restores full opacity. After a successful create
 * the activity posts a joined-circle event, opens the new circle and closes itself.
 */
package cn.velvirio.esubao.viewBiz.circle;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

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

public class CircleCreateActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Indexed by the joinWay value sent to the server; the popup offers only entries 0 and 1, so
     * circlePriority stays 0 or 1 here.
     */
    public static final String[] CIRCLE_PRIORITY = new String[]{"任何人都可加入", "只有被批准才可加入", "", "仅邀请加入"};

    private ImageView ivBack;
    private TextView tvCircleCreate, tvCirclePriority;
    private LinearLayout llCirclePriority;
    /**
     * Only assigned in initData, so the popup cases of onClick and showPriorityView need initData
     * to have run first.
     */
    private PopupWindow mPopWindow;
    private EditText etCircleName;
    // 默认公开
    private int circlePriority = 0;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_circle_create;
    }

    @Override
    protected void initView() {
        setTitle(R.string.circle_create_title);
        etCircleName = findViewById(R.id.tv_circle_name);
        // 新建
        tvCircleCreate = findViewById(R.id.tv_circle_create);
        // 隐私设置
        tvCirclePriority = findViewById(R.id.tv_circle_priority);

        llCirclePriority = findViewById(R.id.ll_circle_priority);
        llCirclePriority.setOnClickListener(this);
        tvCircleCreate.setOnClickListener(this);
        ivBack = findViewById(R.id.iv_circle_back);
        ivBack.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        View contentView;
        contentView = LayoutInflater.from(this).inflate(R.layout.popup_circle_cireate_priority, null);
        // 设置PopupWindow的View
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 将布局与PopupWindow建立连接
        mPopWindow.setContentView(contentView);

        TextView pop_first, pop_second, pop_cancel;
        pop_first = contentView.findViewById(R.id.pop_first);
        pop_second = contentView.findViewById(R.id.pop_second);
        pop_cancel = contentView.findViewById(R.id.pop_cancel);
        pop_first.setText(CIRCLE_PRIORITY[0]);
        pop_second.setText(CIRCLE_PRIORITY[1]);
        pop_first.setOnClickListener(this);
        pop_second.setOnClickListener(this);
        // The cancel row is hidden, so the popup closes only by picking a choice or by touching
        // outside it, since it is focusable and outside-touchable.
        pop_cancel.setVisibility(View.GONE);


        // 设置PopupWindow的焦点
        mPopWindow.setFocusable(true);
        // 设置PopupWindow的触摸外部消失，默认为false
        mPopWindow.setOutsideTouchable(true);
        // 设置监听事件
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // Runs on every dismiss, whether from a choice or an outside touch, so the dim set by
            // showPriorityView is undone in both cases.
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
            }
        });
    }

    /**
     * 设置监听事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_circle_back:
                finish();
                break;
            // 新建
            case R.id.tv_circle_create:
                requestCircleCreate();
                break;

            // Picking a priority updates the label and the value sent as joinWay, then dismisses
            // the popup, which restores the background through the dismiss listener; pop_second
            // does the same with index 1.
            case R.id.pop_first:
                tvCirclePriority.setText(CIRCLE_PRIORITY[0]);
                circlePriority = 0;
                mPopWindow.dismiss();
                break;

            // 隐私设置
            case R.id.ll_circle_priority:
                showPriorityView();
                break;
            case R.id.pop_second:
                tvCirclePriority.setText(CIRCLE_PRIORITY[1]);
                circlePriority = 1;
                mPopWindow.dismiss();
                break;
            default:
                break;
        }
    }

    private void showPriorityView() {
        View rootview;
        rootview = getWindow().getDecorView();
        // Anchored to the decor view with gravity BOTTOM and zero offsets, so the full-width popup
        // sits at the bottom edge of the window.
        mPopWindow.showAtLocation(rootview, Gravity.BOTTOM, 0, 0);
        //底层半透明深色
        setBackgroundAlpha(0.7f);
    }


    private void requestCircleCreate() {
        // Trimmed before the checks, so input of only spaces counts as empty and surrounding
        // spaces don't count toward the length limit.
        String name = etCircleName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(mContext, "请先输入圈子名称", Toast.LENGTH_SHORT).show();
            return;
        }
        // At most 14 characters after trimming: a 15-character name is rejected here and no
        // request is sent.
        if (name.length() > 14) {
            Toast.makeText(mContext, "圈子名称过长，请重新输入", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", DataModel.getToken());
        map.put("circleName", name);
        // Sent as the decimal text of the chosen index, for example "1" after picking the second
        // entry.
        map.put("joinWay", circlePriority + "");

        RetrofitWrapper.getInstance(this).create(ApiServer.class).createCircle(map).enqueue(new Callback<BaseBean<Integer>>() {
            @Override
            public void onResponse(Call<BaseBean<Integer>> call, Response<BaseBean<Integer>> response) {
                // A missing body or an empty message counts as failure whatever the code; success
                // needs a body with a message and code 0.
                if (response.body() == null || TextUtils.isEmpty(response.body().getMessage())) {
                    Toast.makeText(mContext, "创建圈子失败，请稍后再试", Toast.LENGTH_SHORT).show();
                } else if (response.body().getCode() != 0) {
                    Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    // Listeners on the "circle" channel are told a circle was joined before this
                    // screen opens the new circle and finishes.
                    RxEvent.getInstance().postEvent("circle", new Event(Event.Type.JOINED_CIRCLE));
                    Intent intent = new Intent(mContext, CircleActivity.class);
                    intent.putExtra("circleId", response.body().getData());
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<Integer>> call, Throwable t) {
                Toast.makeText(mContext, "创建圈子失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void setBackgroundAlpha(float bgAlpha) {
        // Sets FLAG_DIM_BEHIND and the window alpha, 0.7 while the popup is open and 1 after it
        // closes; the attributes are read, changed and written back so other window settings keep
        // their values.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 0.0-1.0
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
