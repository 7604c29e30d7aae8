/*
 * Only forwards span count, orientation and reverse flag to GridLayoutManager; all measuring is
 * done by the superclass.
 */
package cn.velvirio.esubao.viewBiz.circle;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * 发帖选图九宫格的布局管理器：RecyclerView高度为wrap_content时（放在滚动布局里）
 * 由GridLayoutManager的自动测量撑开全部行
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
