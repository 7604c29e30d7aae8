/*
 * Binds each AccidentCountBean to a row of the shared earthquake-data layout: a bold-spanned name
 * label in the comment text color, the value in bold, and a line comparing it with last month. The
 * value and the signed part of the comparison share one color, taken from a table by the row's
 * adapter position rather than from the item.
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
import cn.velvirio.esubao.viewBase.newsListFragmetn.AccidentCountBean;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * 事故数量统计列表适配器
 */
public class AccidentCountAdapter extends CommonAdapter<AccidentCountBean> {

    /**
     * Indexed directly by adapter position in convert, so the bound list may hold at most four
     * items; row 0 is drawn in black and rows 1 to 3 in the level colors.
     */
    private static int[] EARTHQUAKE_COLORS = new int[]{
            R.color.black,
            R.color.earthquake_level_3,
            R.color.earthquake_level_4,
            R.color.earthquake_level_6
    };

    public AccidentCountAdapter(Context context, List<AccidentCountBean> data) {
        super(context, R.layout.item_list_earthquake_data, data);
    }

    @Override
    protected void convert(ViewHolder holder, AccidentCountBean itemData, int position) {
        TextView tvDataLevel = holder.getView(R.id.tv_data_level);

        // The 0.2F argument is passed through to BoldSpanUtil; the same helper and ratio label the
        // rows of EarthquakeYearAdapter.
        tvDataLevel.setText(BoldSpanUtil.getSpanString(mContext, itemData.getName(), 0.2F));

        holder.setTextColor(R.id.tv_data_level, mContext.getColor(R.color.text_user_comment));

        holder.setText(R.id.tv_data_num, itemData.getValue());
        holder.setTextColorRes(R.id.tv_data_num, EARTHQUAKE_COLORS[position]);
        TextView tvDataNumView = holder.getView(R.id.tv_data_num);
        tvDataNumView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        TextView tvDataChange = holder.getView(R.id.tv_data_change);
        SpannableString compareValueStr = null;
        // getCompare must not be null. A value without a leading minus gets an explicit plus, so
        // "12" shows as 较上月+12 and "-5" shows as 较上月-5.
        if (itemData.getCompare().startsWith("-")) {
            compareValueStr = new SpannableString("较上月" + itemData.getCompare());
        } else {
            compareValueStr = new SpannableString("较上月+" + itemData.getCompare());
        }
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(mContext.getColor(EARTHQUAKE_COLORS[position]));
        // Index 3 is the length of the prefix 较上月, so only the sign and number take the color; for
        // 较上月+12 (length 6) the span covers characters 3 to 6.
        compareValueStr.setSpan(colorSpan, 3, compareValueStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tvDataChange.setText(compareValueStr);
    }
}
