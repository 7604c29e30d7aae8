/*
 * Binds each post type to a single-label row of the popup list, showing its name only when the
 * type has a non-empty code.
 */
package cn.velvirio.esubao.viewBiz.circle.adapter;

import android.content.Context;
import android.text.TextUtils;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.circle.PostTypeList;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class PopPostTypeAdapter extends CommonAdapter<PostTypeList.PostType> {

    private static final int layoutId = R.layout.item_pop_post_type;

    public PopPostTypeAdapter(Context context, List<PostTypeList.PostType> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, PostTypeList.PostType bean, int position) {
        // A type with a null or empty code shows no label, also in a recycled row.
        if (TextUtils.isEmpty(bean.getPostTypeCode())) {
            holder.setText(R.id.tv_post_type, "");
            return;
        }

        // The list is not filtered, so rows for codeless types keep their place with a blank label
        // rather than disappearing.
        holder.setText(R.id.tv_post_type, bean.getPostTypeName());
    }
}
