/*
 * Binds a news item whose image count is exactly 3 into a row with a title, three rounded
 * thumbnails, a source line, a relative post time, a category label and an optional pinned badge.
 * isForViewType picks the item. convert resolves each image path against Const.Url.BASE and loads
 * it with Glide. showTopNews sets the flag that decides whether the badge may appear.
 */
package cn.velvirio.esubao.viewBiz.news.adapter;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.news.NewsBean;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import velvirio.cn.sc_base.DateUtils;

/**
 * 三张图片新闻
 */
public class NewsMultiImageDelegate implements ItemViewDelegate<NewsBean> {

    /**
     * Off by default, so the pinned badge stays hidden until showTopNews(true) is called.
     */
    private boolean showTopIcon = false;

    @Override
    public boolean isForViewType(NewsBean item, int position) {
        return item.getImageCount() == 3;
    }

    @Override
    public void convert(ViewHolder holder, NewsBean newsBean, int position) {
        holder.setText(R.id.tv_news_title, newsBean.getNewsTitle());

        RoundedImageView ivFirst = holder.getView(R.id.civ_news_first_image);
        RoundedImageView ivSecond = holder.getView(R.id.civ_news_second_image);
        RoundedImageView ivThird = holder.getView(R.id.civ_news_third_image);

        // Images arrive as one comma-separated string; the three loads below read indices 0 to 2,
        // so this relies on the string holding at least three entries, as the count of 3 implies.
        String[] images = newsBean.getImages().split(",");
        for (int i = 0; i < images.length; i++) {
            // Paths without an http prefix are treated as relative: "pic/a.jpg" becomes
            // Const.Url.BASE + "/pic/a.jpg".
            if (!images[i].startsWith("http")) {
                images[i] = Const.Url.BASE + "/" + images[i];
            }
        }
        Glide.with(holder.getConvertView())
                .load(images[0])
                .placeholder(R.drawable.default_news)
                .error(R.drawable.default_news)
                .into(ivFirst);
        Glide.with(holder.getConvertView())
                .load(images[1])
                .placeholder(R.drawable.default_news)
                .error(R.drawable.default_news)
                .into(ivSecond);
        Glide.with(holder.getConvertView())
                .load(images[2])
                .placeholder(R.drawable.default_news)
                .error(R.drawable.default_news)
                .into(ivThird);

        holder.setText(R.id.tv_news_source, getSourceStr(newsBean));
        holder.setText(R.id.tv_post_time, getPastTime(newsBean.getNewsTime()));

        // 置顶标识
        if (showTopIcon && newsBean.getIsTop() == 1) {
            holder.setVisible(R.id.tv_news_top, true);
        } else {
            // Hiding explicitly matters because rows are recycled; without it a reused row could
            // keep the badge of an earlier pinned item.
            holder.setVisible(R.id.tv_news_top, false);
        }
        holder.setText(R.id.tv_news_label, newsBean.getNewsClassifyName());
    }


    private String getSourceStr(NewsBean newsBean) {
        // With relateNum 3 and source "X" this gives "X等3家媒体报道"; a count of 1 or less shows the
        // source alone.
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
        return R.layout.item_list_news_multi_img;
    }
}
