// Stand-in for SmartRefreshLayout (com.scwang.smartrefresh.layout), which no registry serves: a layout around one content view that starts a refresh on a pull down at the top and a load-more at the end of the list.
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;


/**
 * The first child from XML is the content. A spinner header sits above it and a spinner footer
 * below it; pulling moves all three, and while a refresh or load-more runs the header or footer
 * stays in view until finishRefresh / finishLoadMore.
 * <p>
 * Refresh starts from autoRefresh() or from a pull down, released past header height × trigger
 * rate, while the content is scrolled to its top. Load-more starts once when the content
 * RecyclerView is scrolled to its end (or on a pull up at the end, for a list shorter than the
 * view), while load-more is on and "no more data" is not set. Both listeners are posted to the
 * main thread.
 * <p>
 * "No more data" (finishLoadMoreWithNoMoreData) stays set until the next finishRefresh() call,
 * whether or not a refresh was running: the callers reload page 1 and call finishRefresh() first
 * on every reply, then set "no more data" again when that reply is the last page.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private static final float DRAG_RATE = 0.5f;
    private static final int HEADER_HEIGHT_DP = 60;
    private static final int SPINNER_SIZE_DP = 28;
    private static final long ANIMATION_MS = 250;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final int mTouchSlop;
    private final int mHeaderHeight;
    private final View mHeaderView;
    private final View mFooterView;

    private View mContentView;

    private boolean mEnableRefresh = true;
    private boolean mEnableLoadMore = true;
    private float mHeaderTriggerRate = 1f;
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;

    private boolean mRefreshing;
    private boolean mLoading;
    private boolean mNoMoreData;

    /** Current offset of the content: above 0 the header shows, below 0 the footer. */
    private float mSpinner;
    private ValueAnimator mAnimator;

    private float mInitialY;
    private float mDragStartY;
    private boolean mDraggingDown;
    private boolean mDraggingUp;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // At the end of a list that has been scrolled (so a short list needs a pull up).
            if (canStartLoadMore() && !recyclerView.canScrollVertically(1)
                    && recyclerView.canScrollVertically(-1)) {
                startLoadMore();
            }
        }
    };

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = Math.round(HEADER_HEIGHT_DP * density);
        mHeaderView = createSpinner(context, density);
        mFooterView = createSpinner(context, density);
    }

    private static View createSpinner(Context context, float density) {
        FrameLayout frame = new FrameLayout(context);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        int size = Math.round(SPINNER_SIZE_DP * density);
        frame.addView(progressBar, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        frame.setVisibility(View.INVISIBLE);
        return frame;
    }

    /** The child from XML is the content, a scrolling view. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContentView = getChildAt(0);
        if (mContentView instanceof RecyclerView) {
            ((RecyclerView) mContentView).addOnScrollListener(mScrollListener);
        }
        addView(mHeaderView);
        addView(mFooterView);
    }

    // ---- layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        if (mContentView.getVisibility() != GONE) {
            measureChildWithMargins(mContentView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) mContentView.getLayoutParams();
            width += mContentView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            height += mContentView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        int exactWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        mHeaderView.measure(exactWidth, MeasureSpec.makeMeasureSpec(mHeaderHeight, MeasureSpec.EXACTLY));
        mFooterView.measure(exactWidth, MeasureSpec.makeMeasureSpec(mHeaderHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (mContentView.getVisibility() != GONE) {
            MarginLayoutParams lp = (MarginLayoutParams) mContentView.getLayoutParams();
            int left = getPaddingLeft() + lp.leftMargin;
            int top = getPaddingTop() + lp.topMargin;
            mContentView.layout(left, top, left + mContentView.getMeasuredWidth(),
                    top + mContentView.getMeasuredHeight());
        }
        // Header just above the top edge, footer just below the bottom edge: shown by the offset.
        mHeaderView.layout(0, -mHeaderHeight, width, 0);
        mFooterView.layout(0, height, width, height + mHeaderHeight);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    // ---- gestures ----

    private boolean canPullDown() {
        return mEnableRefresh && !mRefreshing && !mLoading && !mContentView.canScrollVertically(-1);
    }

    private boolean canStartLoadMore() {
        return mEnableLoadMore && !mNoMoreData && !mLoading && !mRefreshing;
    }

    private boolean canPullUp() {
        return canStartLoadMore() && !mContentView.canScrollVertically(1);
    }

    /** Starts a drag once the finger has moved past the touch slop in a direction that can pull. */
    private boolean checkStartDrag(float y) {
        float dy = y - mInitialY;
        if (dy > mTouchSlop && canPullDown()) {
            mDraggingDown = true;
            mDragStartY = mInitialY + mTouchSlop;
        } else if (dy < -mTouchSlop && canPullUp()) {
            mDraggingUp = true;
            mDragStartY = mInitialY - mTouchSlop;
        }
        if (mDraggingDown || mDraggingUp) {
            cancelAnimator();
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mDraggingDown = false;
                mDraggingUp = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDraggingDown && !mDraggingUp) {
                    checkStartDrag(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDraggingDown = false;
                mDraggingUp = false;
                break;
            default:
                break;
        }
        return mDraggingDown || mDraggingUp;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mDraggingDown = false;
                mDraggingUp = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDraggingDown && !mDraggingUp && !checkStartDrag(ev.getY())) {
                    return true;
                }
                float offset = (ev.getY() - mDragStartY) * DRAG_RATE;
                if (mDraggingDown) {
                    offset = Math.max(0, Math.min(offset, mHeaderHeight * 2f));
                } else {
                    offset = Math.min(0, Math.max(offset, -mHeaderHeight * 2f));
                }
                moveSpinner(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDown = mDraggingDown;
                boolean wasUp = mDraggingUp;
                mDraggingDown = false;
                mDraggingUp = false;
                boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (wasDown && released && mSpinner >= mHeaderHeight * mHeaderTriggerRate && canPullDown()) {
                    startRefresh();
                } else if (wasUp && released && -mSpinner >= mHeaderHeight && canStartLoadMore()) {
                    startLoadMore();
                } else {
                    animateSpinner(0);
                }
                return true;
            default:
                return true;
        }
    }

    // ---- states ----

    private void startRefresh() {
        mRefreshing = true;
        animateSpinner(mHeaderHeight);
        mMainHandler.post(() -> {
            if (mRefreshListener != null) {
                mRefreshListener.onRefresh(this);
            }
        });
    }

    private void startLoadMore() {
        mLoading = true;
        animateSpinner(-mHeaderHeight);
        mMainHandler.post(() -> {
            if (mLoadMoreListener != null) {
                mLoadMoreListener.onLoadMore(this);
            }
        });
    }

    private void moveSpinner(float offset) {
        mSpinner = offset;
        mContentView.setTranslationY(offset);
        mHeaderView.setTranslationY(offset);
        mFooterView.setTranslationY(offset);
        mHeaderView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        mFooterView.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
    }

    private void cancelAnimator() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void animateSpinner(float target) {
        cancelAnimator();
        if (mSpinner == target) {
            moveSpinner(target);
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mSpinner, target);
        mAnimator.setDuration(ANIMATION_MS);
        mAnimator.addUpdateListener(animation -> moveSpinner((Float) animation.getAnimatedValue()));
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimator();
        super.onDetachedFromWindow();
    }

    // ---- RefreshLayout ----

    public RefreshLayout setEnableRefresh(boolean enabled) {
        mEnableRefresh = enabled;
        return this;
    }

    public RefreshLayout setEnableLoadMore(boolean enabled) {
        mEnableLoadMore = enabled;
        return this;
    }

    public RefreshLayout setHeaderTriggerRate(float rate) {
        mHeaderTriggerRate = rate;
        return this;
    }

    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
        return this;
    }

    public boolean autoRefresh() {
        if (!mEnableRefresh || mRefreshing || mLoading) {
            return false;
        }
        cancelAnimator();
        startRefresh();
        return true;
    }

    public RefreshLayout finishRefresh() {
        // A finished refresh starts the list over, so load-more is allowed again.
        mNoMoreData = false;
        if (mRefreshing) {
            mRefreshing = false;
            animateSpinner(0);
        }
        return this;
    }

    public RefreshLayout finishLoadMore() {
        if (mLoading) {
            mLoading = false;
            animateSpinner(0);
        }
        return this;
    }

    public RefreshLayout finishLoadMoreWithNoMoreData() {
        mNoMoreData = true;
        return finishLoadMore();
    }
}
