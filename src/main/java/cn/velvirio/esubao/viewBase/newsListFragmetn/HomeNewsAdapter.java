/*
 * Binds each NewsBean into a list row: title, source, a relative or raw creation time, and an
 * optional thumbnail loaded with Glide. Image URLs that start with "http" load as given, and all
 * others are treated as paths under Const.Url.BASE. Both image branches use blank_news as the
 * placeholder and as the error image.
 */
package cn.velvirio.esubao.viewBase.newsListFragmetn;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.news.NewsBean;

import com.bumptech.glide.Glide;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import velvirio.cn.sc_base.DateUtils;

public class HomeNewsAdapter extends CommonAdapter<NewsBean> {
    private static final String TAG = HomeNewsAdapter.class.getSimpleName();

    public HomeNewsAdapter(Context context, int layoutId, List<NewsBean> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, NewsBean newsBean, int position) {
        holder.setText(R.id.tv_post_title, newsBean.getNewsTitle());
        holder.setText(R.id.tv_post_time, getTime(newsBean.getGmtCreate()));
        holder.setText(R.id.tv_post_user, newsBean.getNewsSource());
        ImageView ivHomenewProfile = holder.getView(R.id.iv_homenew_profile);
        // Each branch sets the visibility because rows are recycled and would otherwise keep the
        // previous item's state; an empty or null URL hides the image.
        if (TextUtils.isEmpty(newsBean.getImageUrl())) {
            ivHomenewProfile.setVisibility(View.GONE);
        } else if (newsBean.getImageUrl().startsWith("http")) {
            ivHomenewProfile.setVisibility(View.VISIBLE);
            Glide.with(mContext)
                    .load(newsBean.getImageUrl())
                    .placeholder(R.drawable.blank_news)
                    .error(R.drawable.blank_news)
                    .into(ivHomenewProfile);
        } else {
            ivHomenewProfile.setVisibility(View.VISIBLE);
            Glide.with(mContext)
                    .load(Const.Url.BASE + "/" + newsBean.getImageUrl())
                    .placeholder(R.drawable.blank_news)
                    .error(R.drawable.blank_news)
                    .into(ivHomenewProfile);
        }
    }

    private String getTime(String originTime) {
        // When parserDetail cannot read the string it returns null and the raw text is shown;
        // otherwise natureTime formats the parsed date.
        if (null == DateUtils.parserDetail(originTime)) {
            return originTime;
        } else {
            return DateUtils.natureTime(DateUtils.parserDetail(originTime));
        }
    }
}
