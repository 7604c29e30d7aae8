/*
 * Binds one science section in a stacked layout at position 0 and at odd positions from 3 on. It
 * shows the title, abstract and optional cover of the first two articles in the wrap. Every image,
 * title and abstract opens that article's H5 page through gotoNewsDetail and gotoH5Activity, and
 * the more link opens ScienceListActivity with the section's news type. Unlike
 * ScienceHorizontalDelegate, it has no video branch and always casts both entries to NewsScience.
 */
package cn.velvirio.esubao.viewBiz.news.science;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.Const.Url;
import cn.velvirio.esubao.bean.news_science.NewsScience;
import cn.velvirio.esubao.bean.news_science.NewsScienceWrap;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.utils.BoldSpanUtil;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

public class ScienceVerticalDelegate implements ItemViewDelegate<NewsScienceWrap> {
    @Override
    public int getItemViewLayoutId() {
        return R.layout.item_list_science1;
    }

    // Position 0 and odd positions from 3 on use the vertical layout.
    @Override
    public boolean isForViewType(NewsScienceWrap item, int position) {
        // Position 0 matches, 1 and 2 do not, 3 matches, 4 does not, and 5 matches: exactly the
        // positions ScienceHorizontalDelegate rejects.
        return position == 0 || (position > 1 && position % 2 == 1);
    }

    @Override
    public void convert(ViewHolder holder, NewsScienceWrap science, int position) {
        // A null wrap is only logged, and the holder keeps its previous content.
        if (science == null) {
            Log.e("ScienceDelegate", "convert: null");
            return;
        }

        Context context = holder.getConvertView().getContext();
        TextView tvTitle = holder.getView(R.id.tv_topic);
        tvTitle.setText(BoldSpanUtil.getSpanString(context, science.getNewsType().getClassifyName() + "", 0.6f));

        // Each bind replaces the listener, which passes the section's news type under
        // currentNewsType.
        holder.getView(R.id.tv_data_more).setOnClickListener(v -> {
            Context c = holder.getConvertView().getContext();
            Intent intent = new Intent(c, ScienceListActivity.class);
            intent.putExtra("currentNewsType", science.getNewsType());
            c.startActivity(intent);
        });

        RoundedImageView iv1 = holder.getView(R.id.iv1);
        RoundedImageView iv2 = holder.getView(R.id.iv2);
        // The radius is set on every bind, so this layout always has 4f corners whatever the
        // holder showed before.
        iv1.setCornerRadius(4f);
        iv2.setCornerRadius(4f);

        // The list must hold at least two NewsScience entries, or get or the cast throws.
        NewsScience newsCell1 = (NewsScience) science.getListData().get(0);
        NewsScience newsCell2 = (NewsScience) science.getListData().get(1);

        holder.setText(R.id.tv_title1, newsCell1.getYjkpTitle());
        holder.setText(R.id.tv_title2, newsCell2.getYjkpTitle());

        holder.setText(R.id.tv_content1, newsCell1.getYjkpAbstract());
        holder.setText(R.id.tv_content2, newsCell2.getYjkpAbstract());

        // An empty or null cover hides the image. The other branch sets VISIBLE again, because a
        // recycled holder may have hidden it in an earlier bind.
        if (TextUtils.isEmpty(newsCell1.getCover())) {
            iv1.setVisibility(View.GONE);
        } else {
            // default_news_science shows while the cover loads and stays if loading fails.
            Glide.with(holder.getConvertView())
                    .load(Url.BASE + newsCell1.getCover())
                    .placeholder(R.drawable.default_news_science)
                    .error(R.drawable.default_news_science)
                    .into(iv1);
            iv1.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(newsCell2.getCover())) {
            iv2.setVisibility(View.GONE);
        } else {
            Glide.with(holder.getConvertView())
                    .load(Url.BASE + newsCell2.getCover())
                    .placeholder(R.drawable.default_news_science)
                    .error(R.drawable.default_news_science)
                    .into(iv2);
            iv2.setVisibility(View.VISIBLE);
        }

        // The image, title and abstract of each article all open the same page. A hidden image
        // simply cannot be tapped.
        iv1.setOnClickListener(v -> gotoNewsDetail(holder.getConvertView().getContext(), newsCell1));
        iv2.setOnClickListener(v -> gotoNewsDetail(holder.getConvertView().getContext(), newsCell2));
        holder.getView(R.id.tv_title1).setOnClickListener(v -> gotoNewsDetail(holder.getConvertView().getContext(), newsCell1));
        holder.getView(R.id.tv_title2).setOnClickListener(v -> gotoNewsDetail(holder.getConvertView().getContext(), newsCell2));
        holder.getView(R.id.tv_content1).setOnClickListener(v -> gotoNewsDetail(holder.getConvertView().getContext(), newsCell1));
        holder.getView(R.id.tv_content2).setOnClickListener(v -> gotoNewsDetail(holder.getConvertView().getContext(), newsCell2));
    }

    /**
     * Builds the article route from Url.BASE and the article id, with the index and shell query
     * flags.
     */
    private void gotoNewsDetail(Context c, NewsScience newsCell) {
        String url = Url.BASE + "/science-article/" + newsCell.getId() + "?isImplantIndex=true&isH5Shell=true";
        gotoH5Activity(c, url);
    }

    /**
     * Starts H5Activity with the full URL under WebUtils.EXTRA_URL.
     */
    private void gotoH5Activity(Context c, String url) {
        Intent intent = new Intent(c, H5Activity.class);
        intent.putExtra(WebUtils.EXTRA_URL, url);
        c.startActivity(intent);
    }
}
