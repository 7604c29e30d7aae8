/*
 * Binds PostBean rows into a RecyclerView and offers a bottom popup menu to pin, unpin or delete a
 * post. convert fills each row, switches parts of the layout by isHomePage, and shows the menu
 * button to circle managers or to the post's own author. Each menu action calls the server through
 * Retrofit, then dismisses the shared popup and posts REFRESH_LIST_POST on the "circle" channel so
 * a list can reload. The popup dims the host window while it is open, so the adapter's context
 * must be an Activity.
 */
package cn.velvirio.esubao.viewBase.TabPostFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.circle.PostBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.utils.BoldSpanUtil;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;

import com.bumptech.glide.Glide;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import velvirio.cn.sc_base.DateUtils;

public class PostAdapter extends CommonAdapter<PostBean> {

    /**
     * Row layout used by the two-argument constructor. The four-argument constructor takes its
     * layout id from the caller.
     */
    private static final int layoutId = R.layout.item_list_post;
    public static final String TAG = PostAdapter.class.getSimpleName();
    /**
     * Set by the constructor or by setCircleManager. When true, the menu button shows on every row
     * and the pin entry shows in the menu.
     */
    private boolean isCircleManager = false;

    /**
     * Read by index: 0 and 1 label the first entry as pin or unpin, 2 labels delete and 3 labels
     * cancel.
     */
    public static final String[] POST_MENU = {"置顶", "取消置顶", "删除", "取消"};
    /**
     * All rows share one popup. Each showPostMenu call replaces it, and network callbacks dismiss
     * whichever popup is current when they return.
     */
    private PopupWindow mPopWindow;
    /**
     * When true, rows show the circle name and hide the first reply count and the pinned marker.
     */
    private boolean isHomePage = false;

    public PostAdapter(Activity activity, int layoutId, List<PostBean> datas, boolean isManager) {
        super(activity, layoutId, datas);
        isCircleManager = isManager;
    }

    public PostAdapter(Context context, List<PostBean> datas) {
        super(context, layoutId, datas);
    }

    public boolean isHomePage() {
        return isHomePage;
    }

    public void setHomePage(boolean homePage) {
        isHomePage = homePage;
    }

    public boolean isCircleManager() {
        return isCircleManager;
    }

    public void setCircleManager(boolean circleManager) {
        isCircleManager = circleManager;
    }

    @Override
    protected void convert(ViewHolder holder, PostBean postBean, int position) {
        // 是否展示更多按钮
        holder.setVisible(R.id.iv_post_menu, (isCircleManager || postBean.getAccId() == DataModel.getClientIdInt()));
        TextView tvPostTitle = holder.getView(R.id.tv_post_title);
        tvPostTitle.setText(BoldSpanUtil.getDefaultSpanString(mContext, postBean.getTitle()));
        holder.setText(R.id.tv_post_content, postBean.getContent());
        // Both views get the same reply count, and on the home page only the second one stays
        // visible.
        holder.setText(R.id.tv_post_comment_num, "" + postBean.getReplyNum());
        holder.setText(R.id.tv_post_comment_num2, "" + postBean.getReplyNum());
        // getTime shows the raw server string when it cannot parse it.
        holder.setText(R.id.tv_post_time, getTime(postBean.getGmtUpdate()));

        if (isHomePage()) {
            holder.setVisible(R.id.ll_post_circle_name, true);
            holder.setVisible(R.id.tv_post_comment_num, false);
            holder.setText(R.id.tv_circle_name, postBean.getCircleName());
        } else {
            holder.setVisible(R.id.ll_post_circle_name, false);
        }


        // A post counts as pinned when getIsTop() is 1, but the home page hides the marker even
        // then.
        holder.setVisible(R.id.iv_post_top, postBean.getIsTop() == 1 && !isHomePage());

        // Listeners are set again on every bind because rows are recycled and must act on the post
        // bound to them now.
        holder.getView(R.id.iv_post_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPostMenu(postBean);
            }
        });

        holder.getView(R.id.tv_circle_name).setOnClickListener(v -> {
            gotoCircle(postBean);
        });

        // Rows without a thread starter show no author and the default avatar.
        if (postBean.getThreadStarter() == null) {
            holder.setText(R.id.tv_post_user, "");
            Glide.with(mContext).load(R.drawable.avatar_default).into((CircleImageView) holder.getView(R.id.iv_post_profile));
            // Returning here skips the avatar branches below, which read from the thread starter.
            return;
        }
        holder.setText(R.id.tv_post_user, postBean.getThreadStarter().getNickname());

        CircleImageView ivPostProfile = holder.getView(R.id.iv_post_profile);
        String avatar = postBean.getThreadStarter().getAvatar();

        // Empty or null avatars get the default drawable, and values starting with "http", https
        // included, load unchanged.
        if (TextUtils.isEmpty(avatar)) {
            Glide.with(mContext)
                    .load(R.drawable.avatar_default)
                    .into(ivPostProfile);
        } else if (avatar.startsWith("http")) {
            Glide.with(mContext)
                    .load(avatar)
                    .into(ivPostProfile);
        } else {
            // 不是以http开头的 加上地址
            Glide.with(mContext)
                    .load(Const.Url.BASE + avatar)
                    .into(ivPostProfile);
        }

    }

    private void gotoCircle(PostBean postBean) {
        Intent intent = new Intent(mContext, CircleActivity.class);
        // The circle screen receives the circle under the "circleId" extra.
        intent.putExtra("circleId", postBean.getCircleId());
        mContext.startActivity(intent);
    }

    private void showPostMenu(PostBean postBean) {
        final View contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_post_menu, null);

        // The last argument makes the popup focusable, which together with setOutsideTouchable
        // below lets a touch outside close it.
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setContentView(contentView);

        TextView popFirst = contentView.findViewById(R.id.pop_first);
        TextView popSecond = contentView.findViewById(R.id.pop_second);
        TextView popThird = contentView.findViewById(R.id.pop_third);

        // Only managers see the pin entry, while delete and cancel show for anyone who can open
        // the menu.
        popFirst.setVisibility(isCircleManager ? View.VISIBLE : View.GONE);
        // An isTop of 0 offers pin and any other value offers unpin. The click below sends the
        // opposite state, so 0 sends 1 and anything else sends 0.
        if (postBean.getIsTop() == 0) {
            popFirst.setText(POST_MENU[0]);
        } else {
            popFirst.setText(POST_MENU[1]);
        }
        popSecond.setText(POST_MENU[2]);
        popThird.setText(BoldSpanUtil.getDefaultSpanString(mContext, POST_MENU[3]));

        popFirst.setOnClickListener(v -> {
            if (postBean.getIsTop() == 0) {
                postStick(postBean, 1);
            } else {
                postStick(postBean, 0);
            }
        });
        popSecond.setOnClickListener(v -> {
            postDelete(postBean);
        });
        popThird.setOnClickListener(v -> {
            mPopWindow.dismiss();
        });

        mPopWindow.setFocusable(true);
        mPopWindow.setOutsideTouchable(true);
        // Full window alpha comes back however the popup closes: cancel, a touch outside, or a
        // network callback's dismiss.
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Log.e(TAG, "onDismiss: ");
                setBackgroundAlpha(1.0f);
            }
        });

        // The popup is anchored at the bottom of the activity's decor view, so mContext must be an
        // Activity for this cast.
        View rootView = ((Activity) mContext).getWindow().getDecorView();
        mPopWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);

        // 背景变暗
        setBackgroundAlpha(0.7f);
    }

    private void postStick(PostBean postBean, int isStick) {
        Log.e(TAG, "postStick: isStick" + isStick);

        // setPostTop receives the session token, the post id and the wanted isTop flag, all as
        // strings.
        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        params.put("id", "" + postBean.getId());
        params.put("isTop", "" + isStick);

        RetrofitWrapper.getInstance(mContext).create(ApiServer.class)
                .setPostTop(params)
                .enqueue(new Callback<BaseBean<Void>>() {
                    @Override
                    public void onResponse(Call<BaseBean<Void>> call, Response<BaseBean<Void>> response) {
                        // Any reply that reaches onResponse closes the popup and asks "circle"
                        // listeners to reload posts, and this adapter's rows are left as they are.
                        mPopWindow.dismiss();
                        RxEvent.getInstance().postEvent("circle", new Event(Event.Type.REFRESH_LIST_POST));
                    }

                    @Override
                    public void onFailure(Call<BaseBean<Void>> call, Throwable t) {
                        // Only a failed call lands here: the popup closes and a toast asks the
                        // user to check the network and retry.
                        mPopWindow.dismiss();
                        Toast.makeText(mContext, "操作失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void postDelete(PostBean postBean) {
        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        params.put("id", "" + postBean.getId());

        // Same parameters as postStick without the isTop flag, and the same reply handling.
        RetrofitWrapper.getInstance(mContext).create(ApiServer.class)
                .deletePost(params)
                .enqueue(new Callback<BaseBean<Void>>() {
                    @Override
                    public void onResponse(Call<BaseBean<Void>> call, Response<BaseBean<Void>> response) {
                        mPopWindow.dismiss();
                        RxEvent.getInstance().postEvent("circle", new Event(Event.Type.REFRESH_LIST_POST));
                    }

                    @Override
                    public void onFailure(Call<BaseBean<Void>> call, Throwable t) {
                        mPopWindow.dismiss();
                        Toast.makeText(mContext, "操作失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 设置屏幕透明度
     *
     * @param bgAlpha 屏幕透明度0.0-1.0 1表示完全不透明
     */
    private void setBackgroundAlpha(float bgAlpha) {
        // Sets FLAG_DIM_BEHIND and the window alpha, for example 0.7f while the menu is open and
        // 1.0f once it is dismissed.
        WindowManager.LayoutParams lp = ((Activity) mContext).getWindow().getAttributes();
        ((Activity) mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        lp.alpha = bgAlpha;
        ((Activity) mContext).getWindow().setAttributes(lp);
    }

    /**
     * 获取时间
     */
    private String getTime(String time) {
        // When DateUtils.parserDetail returns null the original string is returned, otherwise the
        // date is formatted with DateUtils.natureTime.
        Date date = DateUtils.parserDetail(time);
        if (date == null) {
            return time;
        }
        return DateUtils.natureTime(date);
    }

}
