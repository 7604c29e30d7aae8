/*
 * Binds FunctionBean items to RecyclerView rows built from item_list_function, setting each row's
 * tv_fun text to the function name with that function's icon drawn above it.
 */
package cn.velvirio.esubao.viewBiz.user;

import android.content.Context;
import android.widget.TextView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.user.FunctionBean;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class FunAdapter extends CommonAdapter<FunctionBean> {

    private static final int layoutId = R.layout.item_list_function;
    private static final String TAG = FunAdapter.class.getSimpleName();

    public FunAdapter(Context context, List<FunctionBean> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, FunctionBean funBean, int position) {
        TextView tvFun = holder.getView(R.id.tv_fun);
        tvFun.setText(funBean.getFunName());
        // Putting the drawable only in the top slot places the icon above the text, and intrinsic
        // bounds draw it at its own size.
        tvFun.setCompoundDrawablesRelativeWithIntrinsicBounds(null, mContext.getResources().getDrawable(funBean.getDrawableId()), null, null);
    }
}
