/*
 * Binds one science section in a side-by-side layout that shows the first two entries of the
 * wrap's list. When the section's type carries the video classify key, those entries are read as
 * videos with thumbnails, view counts and durations; otherwise they are read as articles with
 * covers only. Tapping an image or title opens an H5 page through gotoH5Activity. The section's
 * more link opens the H5 video list for video sections and ScienceListActivity for article
 * sections.
 */
package cn.velvirio.esubao.viewBiz.news.science;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.Const.Url;
import cn.velvirio.esubao.bean.news.NewsType;
import cn.velvirio.esubao.bean.news_science.NewsScience;
import cn.velvirio.esubao.bean.news_science.NewsScienceWrap;
import cn.velvirio.esubao.bean.news_science.NewsVideo;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.utils.BoldSpanUtil;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

public class ScienceHorizontalDelegate implements ItemViewDelegate<NewsScienceWrap> {
    @Override
    public int getItemViewLayoutId() {
        // The video branch and the article branch of convert both use this layout, so each branch
        // sets every view it touches.
        return R.layout.item_list_science2;
    }

    // Position 1 and even positions from 2 on use the horizontal layout.
    @Override
    public boolean isForViewType(NewsScienceWrap item, int position) {
        // Together with ScienceVerticalDelegate, which takes 0 and odd positions from 3, every
        // position maps to exactly one delegate: 0 is vertical, 1 and 2 are horizontal, 3 is
        // vertical, 4 is horizontal, and 5 is vertical.
        return position == 1 || (position > 0 && position % 2 == 0);
    }

    /**
     * Sets the section title, wires the more link, then takes the video branch or the article
     * branch. The list must hold at least two entries of the type that branch casts to, or get or
     * the cast throws.
     */
    @Override
    public void convert(ViewHolder holder, NewsScienceWrap science, int position) {
        // A null wrap is only logged, so the recycled holder keeps showing whatever it last bound.
        if (science == null) {
            Log.e("ScienceDelegate", "convert: null");
            return;
        }

        Context context = holder.getConvertView().getContext();
        TextView tvTitle = holder.getView(R.id.tv_topic);
        // Concatenating an empty string turns the class name into a String for BoldSpanUtil.
        tvTitle.setText(BoldSpanUtil.getSpanString(context, science.getNewsType().getClassifyName() + "", 0.6f));

        // The listener is replaced on every bind, and the context is read from the convert view at
        // click time.
        holder.getView(R.id.tv_data_more).setOnClickListener(v -> {
            // Video sections open an H5 list page instead of ScienceListActivity.
            if (isScienceVideo(science)) {
                gotoVideoList(holder.getConvertView().getContext(), science.getNewsType());
                return;
            }
            Context c = holder.getConvertView().getContext();
            Intent intent = new Intent(c, ScienceListActivity.class);
            intent.putExtra("currentNewsType", science.getNewsType());
            c.startActivity(intent);
        });

        RoundedImageView iv1 = holder.getView(R.id.iv1);
        RoundedImageView iv2 = holder.getView(R.id.iv2);
        // Holders of this layout are reused for video and article sections alike, so both branches
        // set visibility, corner radius and listeners explicitly.
        if (isScienceVideo(science)) {
            // These casts rely on isScienceVideo alone: a video-keyed section whose entries are
            // not NewsVideo throws ClassCastException here.
            NewsVideo videoCell1 = (NewsVideo) science.getListData().get(0);
            NewsVideo videoCell2 = (NewsVideo) science.getListData().get(1);
            holder.setText(R.id.tv_title1, videoCell1.getTitle());
            holder.setText(R.id.tv_title2, videoCell2.getTitle());
            holder.setVisible(R.id.tv_view_times1, true);
            holder.setVisible(R.id.tv_view_times2, true);
            holder.setVisible(R.id.tv_length1, true);
            holder.setVisible(R.id.tv_length2, true);
            // Appends a fixed suffix to the raw view count.
            holder.setText(R.id.tv_view_times1, videoCell1.getViewNum() + "次播放");
            holder.setText(R.id.tv_view_times2, videoCell2.getViewNum() + "次播放");
            holder.setText(R.id.tv_length1, getDurationStr(videoCell1.getDuration()));
            holder.setText(R.id.tv_length2, getDurationStr(videoCell2.getDuration()));

            // Image paths are relative and are prefixed with Url.BASE. blank_news shows while the
            // image loads and stays if loading fails.
            Glide.with(holder.getConvertView())
                    .load(Url.BASE + videoCell1.getImage())
                    .placeholder(R.drawable.blank_news)
                    .error(R.drawable.blank_news)
                    .into(iv1);
            Glide.with(holder.getConvertView())
                    .load(Url.BASE + videoCell2.getImage())
                    .placeholder(R.drawable.blank_news)
                    .error(R.drawable.blank_news)
                    .into(iv2);
            // Video thumbnails get rounded corners; the article branch resets them to 0.
            iv1.setCornerRadius(8f);
            iv2.setCornerRadius(8f);
            // The image and the title of each video both open the same detail page.
            iv1.setOnClickListener(v -> gotoVideoDetail(holder.getConvertView().getContext(), videoCell1));
            iv2.setOnClickListener(v -> gotoVideoDetail(holder.getConvertView().getContext(), videoCell2));

            holder.getView(R.id.tv_title1).setOnClickListener(v -> gotoVideoDetail(holder.getConvertView().getContext(), videoCell1));
            holder.getView(R.id.tv_title2).setOnClickListener(v -> gotoVideoDetail(holder.getConvertView().getContext(), videoCell2));

            return;
        }

        NewsScience newsCell1 = (NewsScience) science.getListData().get(0);
        NewsScience newsCell2 = (NewsScience) science.getListData().get(1);
        holder.setText(R.id.tv_title1, newsCell1.getYjkpTitle());
        holder.setText(R.id.tv_title2, newsCell2.getYjkpTitle());
        // Hides the video-only labels that an earlier video bind on this holder may have shown.
        holder.setVisible(R.id.tv_view_times1, false);
        holder.setVisible(R.id.tv_view_times2, false);
        holder.setVisible(R.id.tv_length1, false);
        holder.setVisible(R.id.tv_length2, false);
        // Square corners undo the 8f radius left by an earlier video bind.
        iv1.setCornerRadius(0f);
        iv2.setCornerRadius(0f);

        // Article covers fall back to default_news instead of the video placeholder.
        Glide.with(holder.getConvertView())
                .load(Url.BASE + newsCell1.getCover())
                .placeholder(R.drawable.default_news)
                .error(R.drawable.default_news)
                .into(iv1);
        Glide.with(holder.getConvertView())
                .load(Url.BASE + newsCell2.getCover())
                .placeholder(R.drawable.default_news)
                .error(R.drawable.default_news)
                .into(iv2);
        // The image and the title of each article both open the same article page.
        iv1.setOnClickListener(v -> gotoNewsDetail(holder.getConvertView().getContext(), newsCell1));
        iv2.setOnClickListener(v -> gotoNewsDetail(holder.getConvertView().getContext(), newsCell2));
        holder.getView(R.id.tv_title1).setOnClickListener(v -> gotoNewsDetail(holder.getConvertView().getContext(), newsCell1));
        holder.getView(R.id.tv_title2).setOnClickListener(v -> gotoNewsDetail(holder.getConvertView().getContext(), newsCell2));
    }

    /**
     * Converts seconds to minutes and two-digit seconds, e.g. 615 gives "10:15" and 185 "3:05".
     * Minutes keep counting past 60 and are never split into hours.
     */
    private String getDurationStr(int duration) {
        int mm = duration / 60;
        int ss = duration % 60;
        return mm + ":" + (ss < 10 ? "0" + ss : ss);
    }

    /**
     * A null wrap or a null type gives false. Only an exact match of the classify key selects the
     * video branch.
     */
    private boolean isScienceVideo(NewsScienceWrap science) {
        return science != null &&
                science.getNewsType() != null &&
                science.getNewsType().getClassifyKey().equals("emergency_science_video");
    }

    /**
     * Builds the H5 list route with the type's classify key as a path segment, followed by the
     * index and shell query flags.
     */
    private void gotoVideoList(Context c, NewsType newsType) {
        String url = Url.BASE + "/module/event/#/science-video-list/科普视频/" + newsType.getClassifyKey() + "?isImplantIndex=true&isH5Shell=true";
        gotoH5Activity(c, url);
    }

    /**
     * The video detail route uses the video's id as its last path segment.
     */
    private void gotoVideoDetail(Context c, NewsVideo videoCell) {
        String url = Url.BASE + "/module/event/#/video/" + videoCell.getId() + "?isImplantIndex=1&isH5Shell=1";
        gotoH5Activity(c, url);
    }

    /**
     * Uses the same article route as ScienceVerticalDelegate, keyed by the article id.
     */
    private void gotoNewsDetail(Context c, NewsScience newsCell) {
        String url = Url.BASE + "/science-article/" + newsCell.getId() + "?isImplantIndex=true&isH5Shell=true";
        gotoH5Activity(c, url);
    }

    /**
     * Every H5 navigation in this class ends here: the full URL goes to H5Activity under
     * WebUtils.EXTRA_URL.
     */
    private void gotoH5Activity(Context c, String url) {
        Intent intent = new Intent(c, H5Activity.class);
        intent.putExtra(WebUtils.EXTRA_URL, url);
        c.startActivity(intent);
    }
}
