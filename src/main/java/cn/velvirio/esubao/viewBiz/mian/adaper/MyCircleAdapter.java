/*
 * Binds circle items into list rows, showing each circle's cover image and name. The first row
 * always shows the default cover and the add icon, whatever its item holds.
 */
package cn.velvirio.esubao.viewBiz.mian.adaper;

import android.content.Context;
import android.text.TextUtils;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.circle.CircleBean;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class MyCircleAdapter extends CommonAdapter<CircleBean> {
    private static final int layoutId = R.layout.item_list_my_circle;

    public MyCircleAdapter(Context context, List<CircleBean> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, CircleBean circle, int position) {
        RoundedImageView riv_circle_cover = holder.getView(R.id.iv_circle_cover);
        int resId;
        if (position == 0) {
            resId = R.drawable.default_circle_cover;
            Glide.with(mContext).load(resId).into(riv_circle_cover);
        } else {
            String cover = circle.getCover();
            resId = R.drawable.default_circle_cover;
            // A null or empty cover falls back to the default drawable; otherwise the relative
            // path is appended to Const.Url.BASE.
            if (TextUtils.isEmpty(cover)) {
                Glide.with(mContext).load(resId).into(riv_circle_cover);
            } else {
                Glide.with(mContext).load(Const.Url.BASE + cover).into(riv_circle_cover);
            }
        }
        holder.setText(R.id.tv_circle_name, circle.getCircleName());
        // Only the first row shows the add icon; setting visibility on every bind resets recycled
        // rows.
        holder.setVisible(R.id.iv_add, position == 0);
    }
}
