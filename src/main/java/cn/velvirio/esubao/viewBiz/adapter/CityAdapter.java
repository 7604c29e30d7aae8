/*
 * Shows CityBean items as rows of area names in a RecyclerView and reports the tapped city through
 * CityItemListener. setDatas swaps the list, and the adapter reads that list directly at bind
 * time, so the caller must refresh the view after any change.
 */
package cn.velvirio.esubao.viewBiz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.CityBean;

import java.util.List;

/**
 * 城市选择列表适配器，每行显示地区名称，点击回调所选城市
 */
public class CityAdapter extends RecyclerView.Adapter<CityAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    /**
     * Held by reference, not copied; changes the caller makes to the list show up on the next
     * bind.
     */
    private List<CityBean> mDatas;
    private CityItemListener cityItemListener;

    public CityAdapter(Context context, List<CityBean> datas) {
        mInflater = LayoutInflater.from(context);
        mDatas = datas;
    }

    /**
     * 换一份数据（全部城市或搜索结果），调用者再notifyDataSetChanged
     */
    public void setDatas(List<CityBean> datas) {
        mDatas = datas;
    }

    public void setCityItemListener(CityItemListener cityItemListener) {
        this.cityItemListener = cityItemListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_city, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // cityBean is final so the click listener captures the bound item. A rebound holder gets a
        // new listener with its new city.
        final CityBean cityBean = mDatas.get(position);
        holder.tvCityName.setText(cityBean.getAreaName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; taps before setCityItemListener, or after it is set to
                // null, are ignored.
                if (cityItemListener != null) {
                    cityItemListener.onCityItemClick(cityBean);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty, so onBindViewHolder is never called for it.
        return mDatas == null ? 0 : mDatas.size();
    }

    public interface CityItemListener {
        void onCityItemClick(CityBean cityBean);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCityName;

        ViewHolder(View itemView) {
            super(itemView);
            tvCityName = itemView.findViewById(R.id.tv_city_name);
        }
    }
}
