/*
 * Shows each news type as a row with its name and a circular icon. The icon is loaded from
 * Url.BASE plus the type's icon path.
 */
package cn.velvirio.esubao.viewBiz.news.science;

import android.content.Context;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.Const.Url;
import cn.velvirio.esubao.bean.news.NewsType;

import com.bumptech.glide.Glide;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ScienceTypeAdapter extends CommonAdapter<NewsType> {

    public ScienceTypeAdapter(Context context, List<NewsType> datas) {
        super(context, R.layout.item_science_type, datas);
    }

    @Override
    public void convert(ViewHolder holder, NewsType item, int position) {
        holder.setText(R.id.tv_science_type, item.getClassifyName());
        // Only an error image is set, so a failed load shows the default type icon; no placeholder
        // is given for the loading period.
        Glide.with(mContext).load(Url.BASE + item.getIcon()).error(R.drawable.icon_science_type_default)
                .into((CircleImageView) holder.getView(R.id.iv_science_type));
    }
}
