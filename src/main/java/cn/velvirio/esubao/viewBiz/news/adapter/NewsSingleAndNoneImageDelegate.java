/*
 * Binds a news item with zero or one image into a row with a title, an optional rounded thumbnail,
 * the source, a relative post time, a category label and an optional pinned badge. convert
 * collapses the thumbnail when the image string is null or empty. Otherwise it loads the image
 * with Glide, prefixing relative paths with Const.Url.BASE. showTopNews sets the flag that gates
 * the badge.
 */
package cn.velvirio.esubao.viewBiz.news.adapter;

import android.text.TextUtils;
import android.view.View;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.news.NewsBean;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import velvirio.cn.sc_base.DateUtils;

/**
 * 单图、无图新闻
 */
public class NewsSingleAndNoneImageDelegate implements ItemViewDelegate<NewsBean> {

    /**
     * Defaults to false, so the badge stays hidden unless showTopNews(true) is called.
     */
    private boolean showTopIcon = false;

    @Override
    public boolean isForViewType(NewsBean item, int position) {
        return item.getImageCount() == 1 || item.getImageCount() == 0;
    }

    @Override
    public void convert(ViewHolder holder, NewsBean newsBean, int position) {
        holder.setText(R.id.tv_news_title, newsBean.getNewsTitle());
        RoundedImageView ivNews = holder.getView(R.id.civ_news_image);
        // TextUtils.isEmpty covers both null and "", so an item without images collapses the
        // thumbnail instead of showing a placeholder.
        if (TextUtils.isEmpty(newsBean.getImages())) {
            ivNews.setVisibility(View.GONE);
        } else {
            if (newsBean.getImages().startsWith("http")) {
                // Visibility is set again on each branch because a recycled row may have been
                // collapsed by an earlier imageless item.
                ivNews.setVisibility(View.VISIBLE);
                Glide.with(holder.getConvertView())
                        .load(newsBean.getImages())
                        .placeholder(R.drawable.default_news)
                        .error(R.drawable.default_news)
                        .into(ivNews);
            } else {
                ivNews.setVisibility(View.VISIBLE);
                // A relative path such as "pic/a.jpg" is loaded from Const.Url.BASE +
                // "/pic/a.jpg".
                Glide.with(holder.getConvertView())
                        .load(Const.Url.BASE + "/" + newsBean.getImages())
                        .placeholder(R.drawable.default_news)
                        .error(R.drawable.default_news)
                        .into(ivNews);
            }
        }

        holder.setText(R.id.tv_news_source, getSourceStr(newsBean));
        holder.setText(R.id.tv_post_time, getPastTime(newsBean.getNewsTime()));
        holder.setText(R.id.tv_news_label, newsBean.getNewsClassifyName());
        // 置顶标识
        if (showTopIcon && newsBean.getIsTop() == 1) {
            holder.setVisible(R.id.tv_news_top, true);
        } else {
            // Reset explicitly so a recycled row does not keep an earlier item's badge.
            holder.setVisible(R.id.tv_news_top, false);
        }
    }


    private String getSourceStr(NewsBean newsBean) {
        // For relateNum 2 and source "X" the line reads "X等2家媒体报道"; otherwise only the source is
        // shown.
        if (newsBean.getRelateNum() > 1) {
            return newsBean.getNewsSource() + "等" + newsBean.getRelateNum() + "家媒体报道";
        } else {
            return newsBean.getNewsSource();
        }
    }

    private String getPastTime(String relTime) {
        return DateUtils.natureTime(relTime);
    }

    public void showTopNews(boolean showTopIcon) {
        this.showTopIcon = showTopIcon;
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.item_list_news_signle_img;
    }
}
