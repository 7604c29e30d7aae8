/*
 * Shows an editable list of post types in which each row has a delete button, an edit button and a
 * drag handle. Clicks are passed to PostTypeListener with the row's current adapter position, so
 * the listener must be set before the first click, or the click throws a NullPointerException.
 * getCallback supplies an ItemTouchHelper callback that lets a row be dragged up or down only
 * while its handle is pressed, reordering the adapter's data list as it goes. Held rows are tinted
 * with the primary colour and turned white again on release.
 */
package cn.velvirio.esubao.viewBiz.circle.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.circle.PostTypeList;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.Collections;
import java.util.List;

public class PostTypeAdapter extends CommonAdapter<PostTypeList.PostType> {
    private PostTypeListener postTypeListener;

    private static final int layoutId = R.layout.item_list_post_type;

    public PostTypeAdapter(Context context, List<PostTypeList.PostType> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, PostTypeList.PostType bean, int position) {
        holder.setText(R.id.tv_post_type, bean.getPostTypeName());
        // The icon is set on every bind because holders are recycled; every row in this adapter
        // shows the delete icon.
        holder.setImageResource(R.id.ib_add_or_delete, R.drawable.icon_delete_red);

        holder.setVisible(R.id.tb_edit_post_type, true);
        holder.setVisible(R.id.ib_menu, true);

        // getAdapterPosition is read when the click happens rather than taken from position, so a
        // row that has been dragged reports where it is now.
        holder.setOnClickListener(R.id.ib_add_or_delete, v -> postTypeListener.onDeletePostListener(holder.getAdapterPosition()));

        holder.setOnClickListener(R.id.tb_edit_post_type, v -> postTypeListener.onEditPostListener(holder.getAdapterPosition()));
    }

    public void setPostTypeListener(PostTypeListener postTypeListener) {
        this.postTypeListener = postTypeListener;
    }

    /**
     * Each call builds a new callback, which reorders mDatas, the list the adapter binds from.
     */
    public ItemTouchHelper.Callback getCallback() {
        return new ItemTouchHelper.Callback() {
            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Runs when a drag ends; the row and its three buttons are each painted white
                // separately because each has its own background.
                viewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                viewHolder.itemView.findViewById(R.id.ib_add_or_delete).setBackgroundColor(mContext.getResources().getColor(R.color.white));
                viewHolder.itemView.findViewById(R.id.tb_edit_post_type).setBackgroundColor(mContext.getResources().getColor(R.color.white));
                viewHolder.itemView.findViewById(R.id.ib_menu).setBackgroundColor(mContext.getResources().getColor(R.color.white));
                super.clearView(recyclerView, viewHolder);
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                // Only the start of a real drag, with a holder, tints the row; the idle call after
                // release leaves the colours to clearView.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null) {
                    viewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
                    viewHolder.itemView.findViewById(R.id.ib_add_or_delete).setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
                    viewHolder.itemView.findViewById(R.id.tb_edit_post_type).setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
                    viewHolder.itemView.findViewById(R.id.ib_menu).setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // A long press anywhere but the handle moves nothing, and no swipe directions are
                // ever granted.
                if (!viewHolder.itemView.findViewById(R.id.ib_menu).isPressed()) {
                    // 如果没有选中目标，那么就不走后续流程
                    return makeMovementFlags(0, 0);
                }

                // 上下拖动列表
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                return makeMovementFlags(dragFlags, 0);
            }

            // Each call moves one step, so a long drag is a chain of adjacent swaps: dragging row
            // 0 to row 2 swaps 0 with 1, then 1 with 2, turning [A,B,C] into [B,C,A].
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                // 交换移动的Item
                Collections.swap(mDatas, source.getAdapterPosition(), target.getAdapterPosition());
                // 响应UI的交换
                notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                viewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            }
        };
    }

    /**
     * Positions are the clicked row's current ones, also after a drag.
     */
    public interface PostTypeListener {
        void onDeletePostListener(int position);
        void onEditPostListener(int position);
    }
}
