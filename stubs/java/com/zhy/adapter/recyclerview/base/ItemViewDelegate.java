// Stand-in for base-rvadapter (com.zhy.adapter.recyclerview), which no registry serves: one kind of row of a MultiItemTypeAdapter.
package com.zhy.adapter.recyclerview.base;

public interface ItemViewDelegate<T> {
    /** The layout inflated for rows of this kind. */
    int getItemViewLayoutId();

    /** Whether this delegate shows the given item at the given position. */
    boolean isForViewType(T item, int position);

    /** Binds the item to the row's views. */
    void convert(ViewHolder holder, T t, int position);
}
