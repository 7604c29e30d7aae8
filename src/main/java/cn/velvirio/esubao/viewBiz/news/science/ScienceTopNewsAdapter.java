/*
 * Turns a list of ranked science articles into rows showing each rank number and title. Ranks 1 to
 * 3 take their own colour from LEVEL_COLORS and every other rank takes the default colour. Rank 1
 * also gets a hot icon after the title.
 */
package cn.velvirio.esubao.viewBiz.news.science;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.news_science.NewsScience;
import cn.velvirio.esubao.utils.BoldSpanUtil;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class ScienceTopNewsAdapter extends CommonAdapter<NewsScience> {

    /**
     * Indexes 0 to 2 serve ranks 1 to 3. Index 3 serves any other rank, including 0 or a negative
     * number.
     */
    private static int[] LEVEL_COLORS = new int[]{
            R.color.science_level_1,
            R.color.science_level_2,
            R.color.science_level_3,
            R.color.science_level_default
    };

    public ScienceTopNewsAdapter(Context context, List<NewsScience> datas) {
        super(context, R.layout.item_scient_topic_news, datas);
    }

    @Override
    public void convert(ViewHolder holder, NewsScience item, int position) {
        TextView tvContent = holder.getView(R.id.tv_top_news_titile);
        tvContent.setText(item.getYjkpTitle());

        TextView tvNum = holder.getView(R.id.tv_top_news_index);
        tvNum.setText(BoldSpanUtil.getSpanString(mContext, item.getShowNum() + "", 1f));

        // Clears any icon left by an earlier rank-1 bind, because rows are recycled.
        tvContent.setCompoundDrawablesRelative(null, null, null, null);
        int num = item.getShowNum();
        if (num == 1) {
            tvNum.setTextColor(mContext.getColor(LEVEL_COLORS[0]));
            Drawable hot = mContext.getDrawable(R.drawable.icon_hot);
            // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
            // drawable's minimum size first.
            hot.setBounds(0, 0, hot.getMinimumWidth(), hot.getMinimumHeight());
            tvContent.setCompoundDrawables(null, null, hot, null);
        } else if (num == 2) {
            tvNum.setTextColor(mContext.getColor(LEVEL_COLORS[1]));
        } else if (num == 3) {
            tvNum.setTextColor(mContext.getColor(LEVEL_COLORS[2]));
        } else {
            tvNum.setTextColor(mContext.getColor(LEVEL_COLORS[3]));
        }

    }
}
