/*
 * Binds CircleBean items to rows of a RecyclerView list of circles: each row shows the circle name
 * with any search keyword highlighted, the slogan, member and post counts, and a cover image
 * loaded by Glide. The join button sends an intoCircle request through the Retrofit ApiServer with
 * the user's token and circle id; on a reply it toasts the server message and posts a
 * REFRESH_LIST_POST event under the "circle" code. setKeyWords changes the highlight for rows
 * bound afterwards.
 */
package cn.velvirio.esubao.viewBase.TabCircleFragment;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.circle.CircleBean;
import cn.velvirio.esubao.bean.circle.TabBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;

import com.bumptech.glide.Glide;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CircleAdapter extends CommonAdapter<CircleBean> {
    private static final int layoutId = R.layout.item_list_search_circle;
    private TabBean type;
    private String keyWords;

    public CircleAdapter(Activity context, List<CircleBean> circleList, TabBean type) {
        super(context, layoutId, circleList);
        this.type = type;
    }

    @Override
    protected void convert(ViewHolder holder, final CircleBean circleBean, int position) {

        //圈名
        setCircleName(holder, circleBean);

        //标语
        holder.setText(R.id.tv_circle_slogan,
                circleBean.getSlogan());

        //人数，帖子
        holder.setText(R.id.tv_circle_num, getNum(circleBean));

        // An empty or null cover uses the bundled default drawable; otherwise the cover path is
        // appended to Const.Url.BASE.
        ImageView imageView = holder.getView(R.id.iv_circle_profile);
        //设置头像
        if (TextUtils.isEmpty(circleBean.getCover())) {
            Glide.with(mContext)
                    .load(R.drawable.default_circle_cover)
                    .into(imageView);
        } else {
            Glide.with(mContext)
                    .load(Const.Url.BASE + circleBean.getCover())
                    .into(imageView);
        }


        TextView joinCircle = holder.getView(R.id.tv_circle_join);
        joinCircle.setVisibility(View.INVISIBLE);
        holder.getView(R.id.tv_circle_join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinCircle(circleBean);
            }
        });
    }

    /**
     * 设置标题
     * @param holder
     * @param circleBean
     */
    private void setCircleName(ViewHolder holder, CircleBean circleBean) {
        // Three cases: no keyword shows the plain name; a name containing the keyword has every
        // occurrence wrapped in an orange font tag and parsed with Html.fromHtml; any other name
        // is shown plain. E.g. keyword "跑" in "跑步圈" becomes <font color='#F8802B'>跑</font>步圈. The
        // match is case-sensitive.
        if (TextUtils.isEmpty(keyWords)) {
            ((TextView) holder.getView(R.id.tv_circle_title)).setText(circleBean.getCircleName());
        } else if (circleBean.getCircleName().contains(keyWords)){
            String color = "<font color='#F8802B'>"+keyWords+"</font>";
            Spanned spanned = Html.fromHtml(circleBean.getCircleName().replace(keyWords,color));
            ((TextView) holder.getView(R.id.tv_circle_title)).setText(spanned);
        }else{
            ((TextView) holder.getView(R.id.tv_circle_title)).setText(circleBean.getCircleName());
        }
    }

    /**
     * Sends token and circle id as string params; Retrofit on Android delivers the callback on the
     * main thread, so toasting from it is allowed.
     */
    private void joinCircle(CircleBean circle) {
        Map<String,String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        params.put("circleId", circle.getId() + "");
        RetrofitWrapper.getInstance(mContext)
                .create(ApiServer.class)
                .intoCircle(params)
                .enqueue(new Callback<BaseBean<Integer>>() {
                    @Override
                    public void onResponse(Call<BaseBean<Integer>> call, Response<BaseBean<Integer>> response) {
                        // A null body, as with a non-2xx status, shows the generic failure toast
                        // and posts no event.
                        if (response.body() == null) {
                            Toast.makeText(mContext, "加入圈子失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                        // Posted for any non-null body; the toast above is the only place the
                        // server's outcome is shown.
                        RxEvent.getInstance().postEvent("circle",new Event(Event.Type.REFRESH_LIST_POST));
                    }

                    @Override
                    public void onFailure(Call<BaseBean<Integer>> call, Throwable t) {
                        Toast.makeText(mContext, "创建圈子失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Each count above 10000 is shown on its own in units of 10000 with one decimal and a "w"
     * suffix. E.g. 12345 members and 800 posts give "1.2w个成员·800条帖子"; exactly 10000 stays "10000".
     * String.format rounds, so 99999 shows "10.0w".
     */
    private String getNum(CircleBean item) {
        int memberNum = item.getMemberNum();
        int postNum = item.getPostNum();
        if (memberNum > 10000 && postNum > 10000) {
            return String.format("%.1f", (memberNum / 10000.0)) + "w个成员·"
                    + String.format("%.1f", (postNum / 10000.0)) + "w条帖子";
        } else if (memberNum > 10000) {
            return String.format("%.1f", (memberNum / 10000.0)) + "w个成员·" + postNum + "条帖子";
        } else if (postNum > 10000) {
            return memberNum + "个成员·" + String.format("%.1f", (postNum / 10000.0)) + "w条帖子";
        } else {
            return memberNum + "个成员·" +  postNum + "条帖子";
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    public String getKeyWords() {
        return keyWords;
    }

    /**
     * Takes effect only on rows bound after the call; the caller has to refresh the adapter to
     * re-highlight rows already on screen.
     */
    public void setKeyWords(String keyWords) {
        this.keyWords = keyWords;
    }
}
