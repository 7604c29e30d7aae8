/*
 * Backs the image grid of the post editor. Each selected LocalMedia fills one cell with a delete
 * badge, and while fewer than selectMax images are chosen a trailing add cell is shown. Cell
 * positions match list indexes, with the add cell at index list.size(). Deleting edits the list in
 * place and sends item-level notifications. Taps on the add cell and on images go to the two
 * listener interfaces.
 */
package cn.velvirio.esubao.viewBiz.circle;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * 发帖选图九宫格：已选图片（右上角可删除），数量不足selectMax时末尾多一个"添加"格
 */
public class GridImageAdapter extends RecyclerView.Adapter<GridImageAdapter.ViewHolder> {

    private static final int TYPE_ADD = 1;
    private static final int TYPE_PICTURE = 2;

    private final Context mContext;
    private final LayoutInflater mInflater;
    private List<LocalMedia> list = new ArrayList<>();
    /**
     * Defaults to nine cells. Setting it below the current list size hides the add cell but keeps
     * every picture.
     */
    private int selectMax = 9;
    private final onAddPicClickListener mOnAddPicClickListener;
    private OnItemClickListener mItemClickListener;

    /**
     * 点击"添加"格
     */
    public interface onAddPicClickListener {
        void onAddPicClick();
    }

    /**
     * 点击图片格，position为图片在getData()中的下标
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public GridImageAdapter(Context context, onAddPicClickListener onAddPicClickListener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mOnAddPicClickListener = onAddPicClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setSelectMax(int selectMax) {
        this.selectMax = selectMax;
    }

    /**
     * 换一份已选图片，调用者再notifyDataSetChanged
     */
    public void setList(List<LocalMedia> list) {
        this.list = list;
    }

    public List<LocalMedia> getData() {
        return list;
    }

    @Override
    public int getItemCount() {
        // Example with selectMax 9: 3 images give 4 cells with the add cell last; 9 images give 9
        // cells and no add cell.
        return list.size() < selectMax ? list.size() + 1 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // When the list is full, getItemCount stops at list.size(), so this position is never
        // asked for and no add cell appears.
        return position == list.size() ? TYPE_ADD : TYPE_PICTURE;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_grid_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ADD) {
            // Holders are reused across both types, so the add cell resets the scale type, clears
            // any pending Glide load that could later replace the icon, and hides the delete
            // badge.
            holder.ivImage.setScaleType(ImageView.ScaleType.CENTER);
            Glide.with(mContext).clear(holder.ivImage);
            holder.ivImage.setImageResource(R.drawable.ic_grid_add);
            holder.ivDel.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnAddPicClickListener != null) {
                        mOnAddPicClickListener.onAddPicClick();
                    }
                }
            });
            return;
        }

        LocalMedia media = list.get(position);
        String path = getShowPath(media);
        holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Android Q 以上未压缩/裁剪的图片是content://地址
        if (PictureMimeType.isContent(path)) {
            Glide.with(mContext).load(Uri.parse(path)).centerCrop().into(holder.ivImage);
        } else {
            Glide.with(mContext).load(path).centerCrop().into(holder.ivImage);
        }
        holder.ivDel.setVisibility(View.VISIBLE);
        holder.ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's position at click time, because the bound position is out of
                // date once earlier removals shift the items.
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION || index >= list.size()) {
                    return;
                }
                // Captured before removal, since only a full list lacked the add cell. Example:
                // with selectMax 9 and 9 images, removing one leaves 8, so an add cell is inserted
                // at index 8.
                boolean wasFull = list.size() >= selectMax;
                list.remove(index);
                // Notifying only the removed index lets RecyclerView animate the change; the
                // holders after it move up and report new adapter positions.
                notifyItemRemoved(index);
                if (wasFull) {
                    // 删掉一张后"添加"格重新出现在末尾
                    notifyItemInserted(list.size());
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                // NO_POSITION means the holder is being removed or is not laid out yet, and the
                // tap is dropped.
                if (mItemClickListener != null && index != RecyclerView.NO_POSITION) {
                    mItemClickListener.onItemClick(v, index);
                }
            }
        });
    }

    /**
     * 显示用的路径：压缩图 > 裁剪图 > Android Q 沙盒路径 > 原始路径
     */
    private static String getShowPath(LocalMedia media) {
        // A compressed or cropped path is used only when its flag is set and the path is
        // non-empty; otherwise the next choice is tried.
        if (media.isCompressed() && !TextUtils.isEmpty(media.getCompressPath())) {
            return media.getCompressPath();
        }
        if (media.isCut() && !TextUtils.isEmpty(media.getCutPath())) {
            return media.getCutPath();
        }
        if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
            return media.getAndroidQToPath();
        }
        return media.getPath();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        ImageView ivDel;

        ViewHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_image);
            ivDel = itemView.findViewById(R.id.iv_del);
        }
    }
}
