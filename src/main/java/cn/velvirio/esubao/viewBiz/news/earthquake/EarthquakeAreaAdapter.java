/*
 * Renders each EarthquakeAreaData as an event row: the magnitude as text over a badge background
 * chosen by magnitude band, plus the location and time strings. The badge choice is the only
 * logic; the other fields are copied into the views as text.
 */
package cn.velvirio.esubao.viewBiz.news.earthquake;

import android.content.Context;

import cn.velvirio.esubao.R;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * 地震事件列表适配器
 */
public class EarthquakeAreaAdapter extends CommonAdapter<EarthquakeAreaData> {

    public EarthquakeAreaAdapter(Context context, List<EarthquakeAreaData> data) {
        super(context, R.layout.item_list_earthquake_event, data);
    }

    @Override
    protected void convert(ViewHolder holder, EarthquakeAreaData itemData, int position) {
        // Concatenating with "" turns the double into text such as "4.5" (a whole value shows as
        // "4.0"), and a null location or time string turns into the word null.
        holder.setText(R.id.tv_event_level, "" + itemData.getLevel());
        holder.setBackgroundRes(R.id.tv_event_level, getBackgroundByLevel(itemData.getLevel()));
        holder.setText(R.id.tv_event_location, "" + itemData.getLocation());
        holder.setText(R.id.tv_event_time, "" + itemData.getEventTimeStr());
    }

    /**
     * Maps magnitude to one of seven badges using one-unit half-open bands, so 2.9 gives level_0,
     * 4.7 gives level_4, 5.0 gives level_5 and 8.3 gives level_8.
     */
    private int getBackgroundByLevel(double level) {
        if (level < 3) {
            return R.drawable.earthquake_level_0;
        } else if (level >= 3 && level < 4) {
            return R.drawable.earthquake_level_3;
        } else if (level >= 4 && level < 5) {
            return R.drawable.earthquake_level_4;
        } else if (level >= 5 && level < 6) {
            return R.drawable.earthquake_level_5;
        } else if (level >= 6 && level < 7) {
            return R.drawable.earthquake_level_6;
        } else if (level >= 7 && level < 8) {
            return R.drawable.earthquake_level_7;
        } else if (level >= 8) {
            return R.drawable.earthquake_level_8;
        }
        // Reached only for NaN, since every comparison with NaN is false; it then gets the same
        // badge as a magnitude below 3.
        return R.drawable.earthquake_level_0;
    }
}
