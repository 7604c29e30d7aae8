/*
 * Turns off ViewPager's own touch handling so swipes never change pages; the page only changes
 * from code, such as setCurrentItem.
 */
package cn.velvirio.esubao.weights;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/**
 * 禁止左右滑动的 ViewPager：只能通过 setCurrentItem 切换页面（底部/顶部 Tab），
 * 触摸事件全部交给子 View。
 */
public class NoScrollViewPager extends ViewPager {

    /**
     * Only the two-argument constructor used by layout inflation is provided.
     */
    public NoScrollViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 不拦截，子 View 照常收到触摸事件
        return false;
    }

    /**
     * Returning false reports touches on the pager itself as unhandled, so they go back to the
     * parent view.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 不处理滑动
        return false;
    }
}
