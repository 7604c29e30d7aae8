/*
 * Binds each CircleBean in a search result list to a row showing its name, slogan, member and post
 * counts, cover, join button and a public or private tag. convert fills the row on every bind and
 * uses the keyWords set through setKeyWords to highlight matches in the name. Tapping the join
 * button calls joinCircle, which sends the request through ApiServer. The reply updates both the
 * bean and the button, and a successful join opens CircleActivity and posts a JOINED_CIRCLE event
 * on the "circle" channel.
 */
package cn.velvirio.esubao.viewBiz.circle.srearch;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.circle.CircleBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;

import com.bumptech.glide.Glide;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Description: 用于搜索界面的圈子列表。
 */
public class CircleSearchAdapter extends CommonAdapter<CircleBean> {

    /**
     * Every row of this adapter is inflated from this one layout, which is passed to
     * CommonAdapter.
     */
    private static final int layoutId = R.layout.item_list_search_circle;

    /**
     * Search text to highlight in circle names; null or empty turns highlighting off.
     */
    private String keyWords;

    public CircleSearchAdapter(Context context, List<CircleBean> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, CircleBean circleBean, int position) {
        setCircleName(holder, circleBean);
        holder.setText(R.id.tv_circle_slogan, circleBean.getSlogan());
        holder.setText(R.id.tv_circle_num, getNum(circleBean));

        ImageView profileView = holder.getView(R.id.iv_circle_profile);
        // A null or empty cover falls back to the bundled default image; otherwise the stored path
        // is appended to Const.Url.BASE to form the full address.
        if (TextUtils.isEmpty(circleBean.getCover())) {
            Glide.with(mContext).load(R.drawable.default_circle_cover).into(profileView);
        } else {
            Glide.with(mContext).load(Const.Url.BASE + circleBean.getCover()).into(profileView);
        }

        TextView joinButton = holder.getView(R.id.tv_circle_join);
        // 如果未加入
        if (circleBean.getJoinStatus() == -1) {
            joinButton.setEnabled(true);
            joinButton.setText("加入");
            joinButton.setTextColor(mContext.getResources().getColor(R.color.white));
            joinButton.setBackground(mContext.getDrawable(R.drawable.unjoin_btn_background));
        } else if (circleBean.getJoinStatus() == 1) {// 已加入
            joinButton.setEnabled(false);
            joinButton.setText("已加入");
            joinButton.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
            joinButton.setBackground(mContext.getDrawable(R.drawable.joined_btn_background));
        } else if (circleBean.getJoinStatus() == 0) {// 审核中
            joinButton.setEnabled(false);
            joinButton.setText("审核中");
            joinButton.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
            joinButton.setBackground(mContext.getDrawable(R.drawable.joined_btn_background));
        }


        TextView joinWayView = holder.getView(R.id.tv_circle_join_priority);
        // The tag is made visible on every bind; joinWay 0 shows 公开 in green and 1 shows 私密 in
        // red.
        holder.setVisible(R.id.tv_circle_join_priority, true);
        // 0：公开，1：私密
        if (circleBean.getJoinWay() == 0) {
            joinWayView.setText("公开");
            joinWayView.setTextColor(mContext.getResources().getColor(R.color.green));
            joinWayView.setBackground(mContext.getResources().getDrawable(R.drawable.background_text_circle_green));
        } else if (circleBean.getJoinWay() == 1) {
            joinWayView.setText("私密");
            joinWayView.setTextColor(mContext.getResources().getColor(R.color.red));
            joinWayView.setBackground(mContext.getResources().getDrawable(R.drawable.background_text_circle_red));
        }

        // The listener is set again on each bind, so a recycled row acts on the bean and button it
        // now shows.
        holder.getView(R.id.tv_circle_join).setOnClickListener(v -> {
            joinCircle(circleBean, joinButton);
        });
    }

    /**
     * Set circle name
     *
     * @param holder
     * @param circleBean
     */
    private void setCircleName(ViewHolder holder, CircleBean circleBean) {
        // Highlighting applies only when a keyword is set and the raw name contains it; otherwise
        // the plain name is shown.
        if (TextUtils.isEmpty(keyWords)) {
            holder.setText(R.id.tv_circle_title, circleBean.getCircleName());
        } else {
            if (circleBean.getCircleName().contains(keyWords)) {// 突出显示搜索词汇
                // The keyword and the name are both HTML-escaped before the replace. Characters
                // such as < or & then show as text instead of being read as markup by
                // Html.fromHtml, and the escaped keyword still matches inside the escaped name.
                // Every occurrence is wrapped in the orange font tag, so the name "ab ab" with
                // keyword "ab" highlights both.
                String encodedKeyWords = TextUtils.htmlEncode(keyWords);
                String target = "<font color='#F8802B'>" + encodedKeyWords + "</font>";
                Spanned spanned = Html.fromHtml(TextUtils.htmlEncode(circleBean.getCircleName()).replace(encodedKeyWords, target));
                ((TextView) holder.getView(R.id.tv_circle_title)).setText(spanned);
            } else {
                holder.setText(R.id.tv_circle_title, circleBean.getCircleName());
            }
        }
    }

    /**
     * Sends the join request with the user's token and the circle id; the data field of the reply
     * decides the outcome.
     */
    private void joinCircle(CircleBean circleBean, TextView btnJoin) {
        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        params.put("circleId", circleBean.getId() + "");
        RetrofitWrapper.getInstance(mContext)
                .create(ApiServer.class)
                .intoCircle(params)
                .enqueue(new Callback<BaseBean<Integer>>() {
                    @Override
                    public void onResponse(Call<BaseBean<Integer>> call, Response<BaseBean<Integer>> response) {
                        // A reply with no body is reported with the same message as a network
                        // failure.
                        if (response.body() == null) {
                            Toast.makeText(mContext, "加入圈子失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // data: 0 待审核，1 加入成功

                        if (response.body().getData() != null && response.body().getData() == 1) {// 加入成功
                            // The bean is updated along with the button, so a later convert of
                            // this row keeps showing the joined state.
                            circleBean.setJoinStatus(1);
                            btnJoin.setEnabled(false);
                            btnJoin.setText("已加入");
                            btnJoin.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                            btnJoin.setBackground(mContext.getDrawable(R.drawable.joined_btn_background));
                            // After a successful join the circle's page opens, and listeners on
                            // "circle" are told through the JOINED_CIRCLE event.
                            gotoCircle(circleBean.getId());
                            RxEvent.getInstance().postEvent("circle", new Event(Event.Type.JOINED_CIRCLE));

                        } else if (response.body().getData() != null && response.body().getData() == 0) {// 对方未通过
                            // Data 0 marks the request as awaiting approval. The button is
                            // disabled as in the joined state but reads 审核中.
                            circleBean.setJoinStatus(0);
                            btnJoin.setEnabled(false);
                            btnJoin.setText("审核中");
                            btnJoin.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                            btnJoin.setBackground(mContext.getDrawable(R.drawable.joined_btn_background));
                            Toast.makeText(mContext, "申请发送成功，请等待审核", Toast.LENGTH_SHORT).show();
                        } else {
                            // Any other data value, including null, shows the server's own
                            // message.
                            Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseBean<Integer>> call, Throwable t) {
                        Toast.makeText(mContext, "加入圈子失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * Builds the 成员 and 帖子 count line. A count above 10000 is shown in units of 10000 with one
     * decimal and a w suffix. For example, memberNum 172000 and postNum 15 give "17.2w个成员·15条帖子".
     * A count of exactly 10000 stays "10000".
     */
    private String getNum(CircleBean circleBean) {
        int memberNum = circleBean.getMemberNum();
        int postNum = circleBean.getPostNum();
        String result = null;

        // make result like this: 17.2w个成员·18.9w条帖子, 15个成员·17.8w条帖子
        if (memberNum > 10000 && postNum > 10000) {
            result = String.format("%.1f", (double) memberNum / 10000) + "w" + "个成员·" +
                    String.format("%.1f", (double) postNum / 10000) + "w" + "条帖子";
        } else if (memberNum > 10000) {// 超过一万个人的情况
            result = String.format("%.1f", (double) memberNum / 10000) + "w" + "个成员·" + postNum + "条帖子";
        } else if (postNum > 10000) {//超过一万个帖子的情况
            result = memberNum + "个成员·" +
                    String.format("%.1f", (double) postNum / 10000) + "w" + "条帖子";
        } else {//正常情况
            result = memberNum + "个成员·" + postNum + "条帖子";
        }

        return result;
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    public String getKeyWords() {
        return keyWords;
    }

    /**
     * The keyword is only stored here. Rows that are already bound keep their old highlighting
     * until the adapter binds them again.
     */
    public void setKeyWords(String keyWords) {
        this.keyWords = keyWords;
    }

    /**
     * Goto circle's home page
     *
     * @param id
     */
    private void gotoCircle(int id) {
        // CircleActivity receives the id under the "circleId" extra.
        Intent intent = new Intent(mContext, CircleActivity.class);
        intent.putExtra("circleId", id);
        mContext.startActivity(intent);
    }

}
