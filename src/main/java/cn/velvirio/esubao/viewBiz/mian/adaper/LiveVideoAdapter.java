/*
 * Binds live video items into list rows and gives each row a popup menu for pinning or unpinning
 * its video. convert fills a row and wires its menu button to showPostMenu, which builds a new
 * PopupWindow, dims the host window and routes pin actions to setTop. When the request returns,
 * setTop dismisses the popup in mPopWindow and either posts a list refresh event or shows a
 * failure toast. Dismissing the popup restores full window opacity.
 */
package cn.velvirio.esubao.viewBiz.mian.adaper;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.livevideo.LiveVideoBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;

import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveVideoAdapter extends CommonAdapter<LiveVideoBean> {

    private static final int layoutId = R.layout.item_list_live_video;
    /**
     * Holds the most recently opened menu; each showPostMenu call replaces it, so network
     * callbacks dismiss whichever popup is current when they arrive.
     */
    private PopupWindow mPopWindow;

    public LiveVideoAdapter(Context context, List<LiveVideoBean> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, final LiveVideoBean liveVideoBean, int position) {
        RoundedImageView riv_video_shot = holder.getView(R.id.riv_video_shot);

        //视频状态
        if (liveVideoBean.getIsTop() == 0) {
            // isTop 0 gives the state label the accent colour and 1 the blue colour; any other
            // value sets no background, so a recycled row keeps its previous one.
            holder.setBackgroundRes(R.id.tv_video_state, R.color.colorAccent);
        } else if (liveVideoBean.getIsTop() == 1) {
            holder.setBackgroundRes(R.id.tv_video_state, R.color.text_post_blue);
        }

        holder.setText(R.id.tv_video_num, "1.1万人次");
        holder.setText(R.id.tv_video_name, liveVideoBean.getVideoName());

        // The pin icon shows only when isTop is 1.
        holder.setVisible(R.id.iv_post_top, liveVideoBean.getIsTop() == 1);
        holder.setOnClickListener(R.id.iv_post_menu, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPostMenu(liveVideoBean);
            }
        });
    }

    /**
     * Labels in slot order are pin, delete and unpin; showPostMenu shows only one of the first and
     * third slots.
     */
    public static final String[] POST_MENU = {"置顶", "删除", "取消置顶"};

    private void showPostMenu(final LiveVideoBean bean) {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_post_menu, null);
        // Passing true makes the popup focusable, so it takes touches and back presses; it spans
        // the screen width and wraps its options' height.
        mPopWindow = new PopupWindow(contentView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setContentView(contentView);

        TextView pop_first = contentView.findViewById(R.id.pop_first);
        TextView pop_second = contentView.findViewById(R.id.pop_second);
        TextView pop_third = contentView.findViewById(R.id.pop_third);

        pop_first.setText(POST_MENU[0]);
        pop_second.setText(POST_MENU[1]);
        pop_third.setText(POST_MENU[2]);

        // A pinned video offers unpin and delete, and an unpinned one offers pin and delete.
        if (bean.getIsTop() == 1) {
            pop_first.setVisibility(View.GONE);
            pop_third.setVisibility(View.VISIBLE);
        } else {
            pop_first.setVisibility(View.VISIBLE);
            pop_third.setVisibility(View.GONE);
        }

        pop_first.setOnClickListener(v -> {  //置顶
            setTop(bean, 1);
        });

        pop_second.setOnClickListener(v -> { //删除
        });

        pop_third.setOnClickListener(v -> { //取消置顶
            setTop(bean, 0);
        });

        mPopWindow.setFocusable(true);
        mPopWindow.setOutsideTouchable(true);

        // Restoring alpha here covers every way the popup closes, including outside taps and the
        // dismiss calls in setTop.
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
            }
        });

        View layout = LayoutInflater.from(mContext).inflate(R.layout.activity_circle, null);
        // The inflated layout serves only as the parent view argument; the popup sits at the
        // bottom with zero offsets, and dimming to 0.7 follows.
        mPopWindow.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
        setBackgroundAlpha(0.7f);
    }


    /**
     * Sends every field as a string, so devId 42 with top 1 becomes "42" and "1".
     */
    private void setTop(LiveVideoBean bean, int top) {
        Map<String, String> params = new HashMap<>();
        //token 令牌
        params.put("token", DataModel.getToken());
        params.put("devId", bean.getDevId() + "");
        params.put("isTop", top + "");

        RetrofitWrapper.getInstance(mContext)
                .create(ApiServer.class)
                .setVideoTop(params)
                .enqueue(new Callback<BaseBean<Void>>() {
                    @Override
                    public void onResponse(Call<BaseBean<Void>> call, Response<BaseBean<Void>> response) {
                        // onResponse runs for any HTTP reply, so the popup closes and the refresh
                        // event is posted whatever the status code or body.
                        mPopWindow.dismiss();
                        RxEvent.getInstance().postEvent("live_video",
                                new Event(Event.Type.REFRESH_LIST_LIVE_VIDEO));
                    }

                    @Override
                    public void onFailure(Call<BaseBean<Void>> call, Throwable t) {
                        mPopWindow.dismiss();
                        Toast.makeText(mContext, "操作失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * mContext must be an Activity, or the casts throw ClassCastException.
     */
    private void setBackgroundAlpha(float alpha) {
        WindowManager.LayoutParams lp = (((Activity) mContext).getWindow().getAttributes());
        ((Activity) mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        lp.alpha = alpha;
        ((Activity) mContext).getWindow().setAttributes(lp);
    }
}
