/*
 * Binds each CommentBean into an item_list_user_comment row: its time, its text and the title of
 * its news item. For every row, the avatar and nickname come from the signed-in user's profile in
 * DataModel, not from the comment. Tapping the news title opens H5Activity on the news detail URL,
 * built the same way as on the favorites screen.
 */
package cn.velvirio.esubao.viewBiz.user.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.news.CommentBean;
import cn.velvirio.esubao.bean.news.NewsBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.utils.BoldSpanUtil;

import com.bumptech.glide.Glide;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import velvirio.cn.sc_base.DateUtils;

public class UserCommentAdapter extends CommonAdapter<CommentBean> {
    private static final int layoutId = R.layout.item_list_user_comment;
    private static final String TAG = UserCommentAdapter.class.getSimpleName();

    public UserCommentAdapter(Context context, List<CommentBean> commentBeans) {
        super(context, layoutId, commentBeans);
    }

    @Override
    protected void convert(ViewHolder holder, CommentBean commentBean, int position) {
        CircleImageView ivHead = holder.getView(R.id.civ_user_profile);
        // There are three cases for the avatar path. Empty gives the bundled default image, a
        // value starting with "http" is loaded as is, and any other value is treated as relative
        // to BASE, so "/img/a.png" loads BASE + "/img/a.png".
        String headUrl = DataModel.getUserInfo().getAvatar();
        if (TextUtils.isEmpty(headUrl)) {
            Glide.with(mContext).load(R.drawable.avatar_default).into(ivHead);
        } else if (headUrl.startsWith("http")) {
            Glide.with(mContext).load(headUrl).into(ivHead);
        } else {
            Glide.with(mContext).load(Const.Url.BASE + headUrl).into(ivHead);
        }

        TextView tvUserName = holder.getView(R.id.tv_user_name);
        tvUserName.setText(BoldSpanUtil.getDefaultSpanString(mContext, DataModel.getUserInfo().getNickname()));

        // The creation time is formatted by DateUtils.natureTime rather than shown raw.
        holder.setText(R.id.tv_post_time, DateUtils.natureTime(commentBean.getGmtCreate()));
        holder.setText(R.id.tv_comment, commentBean.getContent());
        holder.setText(R.id.tv_news, commentBean.getNews().getNewsTitle());
        // A listener is set on every bind, replacing the one from the recycled view's previous
        // item, so a tap always opens the comment bound now.
        holder.getView(R.id.tv_news).setOnClickListener(v -> gotoNewsDetail(commentBean.getNews()));
    }

    private void gotoNewsDetail(NewsBean newsBean) {
        if (newsBean == null) {
            return;
        }
        // For example, classify "tech" and id 42 give BASE + "/detail/tech/42?isH5Shell=true", and
        // a logged-in user's token is then added after "&".
        String url = Const.Url.BASE + "/detail/"
                + newsBean.getNewsClassify() + "/" + newsBean.getId()
                + "?isH5Shell=true";
        // logged before the token is appended so it never reaches the log
        Log.e(TAG, "gotoHomeNewsDetail: url = " + url);
        if (DataModel.isLogged()) {
            url = url + "&token=" + DataModel.getToken();
        }
        Intent i = new Intent(mContext, H5Activity.class);
        i.putExtra("activityFlag", "newsDetail");
        i.putExtra("circleId", "" + newsBean.getId());
        i.putExtra(WebUtils.EXTRA_URL, url);
        // The adapter has no activity of its own, so it starts H5Activity through the Context
        // passed to its constructor.
        mContext.startActivity(i);
    }
}
