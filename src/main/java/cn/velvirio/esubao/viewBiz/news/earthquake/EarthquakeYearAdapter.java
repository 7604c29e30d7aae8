/*
 * Fills the shared earthquake-data row layout with yearly statistics: a title per row, the count
 * in bold, and a comparison with last year. Titles and colors come from two parallel six-entry
 * tables indexed by adapter position, so row 0 is the total count and rows 1 to 5 are the
 * magnitude bands. The bound list must therefore have at most six items, in that order.
 */
package cn.velvirio.esubao.viewBiz.news.earthquake;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.utils.BoldSpanUtil;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * 地震年度统计数据列表适配器
 */
public class EarthquakeYearAdapter extends CommonAdapter<EarthquakeYearData> {

    /**
     * The row label comes from here by position, not from EarthquakeYearData, so item order must
     * match this order.
     */
    private static String[] Titles = new String[]{
            "地震数量", "3级以下", "3-4级", "4-5级", "5-6级", "6级以上"
    };

    /**
     * Parallel to Titles: entry i colors the count and the change of row i, with black for the
     * total row.
     */
    private static int[] EARTHQUAKE_COLORS = new int[]{
            R.color.black,
            R.color.earthquake_level_0,
            R.color.earthquake_level_3,
            R.color.earthquake_level_4,
            R.color.earthquake_level_5,
            R.color.earthquake_level_6
    };

    public EarthquakeYearAdapter(Context context, List<EarthquakeYearData> data) {
        super(context, R.layout.item_list_earthquake_data, data);
    }

    @Override
    protected void convert(ViewHolder holder, EarthquakeYearData itemData, int position) {
        TextView tvDataLevel = holder.getView(R.id.tv_data_level);

        // The 0.2F argument is passed through to BoldSpanUtil, the same helper and ratio used for
        // the accident count rows.
        tvDataLevel.setText(BoldSpanUtil.getSpanString(mContext, Titles[position], 0.2F));

        holder.setTextColor(R.id.tv_data_level, mContext.getColor(R.color.text_user_comment));

        holder.setText(R.id.tv_data_num, itemData.getValue());
        holder.setTextColorRes(R.id.tv_data_num, EARTHQUAKE_COLORS[position]);
        TextView tvDataNumView = holder.getView(R.id.tv_data_num);
        tvDataNumView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        TextView tvDataChange = holder.getView(R.id.tv_data_change);
        SpannableString flagSpanStr = null;
        // getFlag must not be null. A value without a leading minus gets an explicit plus, so "30"
        // shows as 较去年+30 and "-8" shows as 较去年-8.
        if (itemData.getFlag().startsWith("-")) {
            flagSpanStr = new SpannableString("较去年" + itemData.getFlag());
        } else {
            flagSpanStr = new SpannableString("较去年+" + itemData.getFlag());
        }
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(mContext.getColor(EARTHQUAKE_COLORS[position]));
        // Index 3 skips the three-character prefix 较去年, so only the signed figure takes the row
        // color; for 较去年-8 the span covers characters 3 to 5.
        flagSpanStr.setSpan(colorSpan, 3, flagSpanStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tvDataChange.setText(flagSpanStr);
    }
}
