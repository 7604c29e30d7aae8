/*
 * Shows a square crop frame over a black background with an image under it that the user can drag
 * and pinch-zoom. The matrix mMatrix maps bitmap pixels to view coordinates. It is reset whenever
 * the bitmap or the view size changes, then changed by dragging in onTouchEvent and by pinching in
 * scaleBy. After each gesture, fitFrame shifts it back so the image covers the frame. clip()
 * inverts the matrix to map the frame back into bitmap pixels and cuts out that region, while the
 * inner FrameView reads the same mFrameRect to draw the mask and border.
 */
package cn.velvirio.esubao.weights.clip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 头像裁剪布局：图片在正方形裁剪框下面，可以拖动和双指缩放，图片始终盖满裁剪框；
 * clip() 返回裁剪框内的那部分图片。
 */
public class ClipImageLayout extends FrameLayout {

    /**
     * 裁剪框与左右边缘的距离（dp）
     */
    private static final int FRAME_HORIZONTAL_PADDING = 20;
    /**
     * 最大放大倍数（相对刚好盖满裁剪框时）
     */
    private static final float MAX_SCALE_TIMES = 4f;

    /**
     * MATRIX scale type makes the view draw the bitmap exactly through mMatrix, so the matrix
     * alone decides position and zoom.
     */
    private final ImageView mImageView;
    /**
     * Holds only scale and translation, so its inverse maps the frame straight back to bitmap
     * pixels in clip().
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Frame in view coordinates, set in onSizeChanged; it stays empty until the first layout, and
     * clip, onTouchEvent, resetMatrix and onDraw all check for that.
     */
    private final RectF mFrameRect = new RectF();
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Padding in pixels, e.g. 20dp at density 3 gives 60px.
     */
    private final float mHorizontalPadding;

    private Bitmap mBitmap;
    /**
     * Scale at which the bitmap just covers the frame; pinch zoom is held between this and
     * MAX_SCALE_TIMES times it.
     */
    private float mMinScale;
    /**
     * Last centroid of all pointers, used to turn each move into a drag delta.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Set to 0 on up or cancel so the next event always restarts the drag from its own centroid.
     */
    private int mLastPointerCount;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHorizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                FRAME_HORIZONTAL_PADDING, getResources().getDisplayMetrics());
        setBackgroundColor(Color.BLACK);

        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        // The image view is added before the frame view, so the mask and border draw on top of the
        // image.
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(new FrameView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // onScale gets the change since the previous scale event, so applying it to the current
        // matrix builds up the total zoom.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mImageView.setImageBitmap(bitmap);
        // If no layout has happened yet, this leaves an identity matrix, and onSizeChanged later
        // centres the image.
        resetMatrix();
    }

    /**
     * 裁剪框内的图片（原图分辨率）；还没有图片时为 null
     */
    public Bitmap clip() {
        if (mBitmap == null) {
            return null;
        }
        int bw = mBitmap.getWidth();
        int bh = mBitmap.getHeight();
        RectF src = new RectF();
        Matrix inverse = new Matrix();
        // With a frame and an invertible matrix, the inverse maps the frame rectangle to the
        // visible part of the bitmap.
        if (!mFrameRect.isEmpty() && mMatrix.invert(inverse)) {
            inverse.mapRect(src, mFrameRect);
        } else {
            // 还没有布局：取初始位置显示的居中正方形
            float side = Math.min(bw, bh);
            // Same centred square that resetMatrix shows, e.g. a 400x300 bitmap gives side 300 and
            // source (50,0,350,300).
            src.set((bw - side) / 2, (bh - side) / 2, (bw + side) / 2, (bh + side) / 2);
        }
        // Rounding can land just past an edge, so each side is clamped into the bitmap with width
        // and height of at least 1; e.g. a right edge of 800.4 on an 800-wide bitmap becomes 800.
        int left = clamp(Math.round(src.left), 0, bw - 1);
        int top = clamp(Math.round(src.top), 0, bh - 1);
        int right = clamp(Math.round(src.right), left + 1, bw);
        int bottom = clamp(Math.round(src.bottom), top + 1, bh);
        return Bitmap.createBitmap(mBitmap, left, top, right - left, bottom - top);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // E.g. a 1080x1920 view with 60px padding gives side 960 and frame (60,480,1020,1440).
        float side = Math.min(w, h) - 2 * mHorizontalPadding;
        // A view smaller than twice the padding uses its full short side instead.
        if (side <= 0) {
            side = Math.min(w, h);
        }
        mFrameRect.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        // The frame changed, so the cover scale and centring are computed again, dropping any
        // earlier pan or zoom.
        resetMatrix();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking every touch keeps the children from handling them, so all gestures reach
        // onTouchEvent.
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before a bitmap and layout exist there is nothing to move, but the event is still
        // consumed.
        if (mBitmap == null || mFrameRect.isEmpty()) {
            return true;
        }
        // The scale detector sees every event first, so one move can both zoom about the focus and
        // drag by the centroid change.
        mScaleDetector.onTouchEvent(event);

        // 拖动：用所有手指的中点，手指数变化时重新取起点，避免跳动
        int pointerCount = event.getPointerCount();
        // Average of all pointers, e.g. fingers at (100,200) and (300,400) give (200,300).
        float x = 0;
        float y = 0;
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= pointerCount;
        y /= pointerCount;
        // On ACTION_POINTER_UP the count still includes the lifted finger, so the next move has a
        // new count, and restarting here keeps the centroid jump from becoming a drag.
        if (pointerCount != mLastPointerCount) {
            mLastX = x;
            mLastY = y;
            mLastPointerCount = pointerCount;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Moves by the centroid delta, then fitFrame pulls the image back if it would
                // expose an empty area inside the frame.
                mMatrix.postTranslate(x - mLastX, y - mLastY);
                fitFrame();
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastPointerCount = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 图片缩放到刚好盖满裁剪框并居中
     */
    private void resetMatrix() {
        // The larger of the two ratios makes the image cover the frame on both axes, e.g. frame
        // 960 and bitmap 400x300 give max(2.4, 3.2) = 3.2 and a 1280x960 image centred on the
        // frame.
        mMatrix.reset();
        if (mBitmap == null || mFrameRect.isEmpty()) {
            mImageView.setImageMatrix(mMatrix);
            return;
        }
        int bw = mBitmap.getWidth();
        int bh = mBitmap.getHeight();
        mMinScale = Math.max(mFrameRect.width() / bw, mFrameRect.height() / bh);
        mMatrix.postScale(mMinScale, mMinScale);
        mMatrix.postTranslate(mFrameRect.centerX() - bw * mMinScale / 2, mFrameRect.centerY() - bh * mMinScale / 2);
        mImageView.setImageMatrix(mMatrix);
    }

    /**
     * Only called from the scale detector inside onTouchEvent, after the bitmap and frame checks
     * have passed.
     */
    private void scaleBy(float factor, float focusX, float focusY) {
        float current = getCurrentScale();
        // Clamps the wanted total scale, e.g. min 3.2, current 12 and factor 1.2 give target 12.8,
        // and realFactor = 12.8 / 12 ≈ 1.067.
        float target = Math.max(mMinScale, Math.min(mMinScale * MAX_SCALE_TIMES, current * factor));
        float realFactor = target / current;
        mMatrix.postScale(realFactor, realFactor, focusX, focusY);
        // Zooming about an off-centre focus can pull an edge inside the frame, so the image is
        // shifted back.
        fitFrame();
    }

    /**
     * 平移图片，使裁剪框内不露出空白
     */
    private void fitFrame() {
        // Needs a non-null mBitmap. The scale never falls below mMinScale, so the mapped image is
        // at least as large as the frame and at most one side per axis can be inside it.
        RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(rect);
        float dx = 0;
        float dy = 0;
        if (rect.left > mFrameRect.left) {
            dx = mFrameRect.left - rect.left;
        } else if (rect.right < mFrameRect.right) {
            dx = mFrameRect.right - rect.right;
        }
        if (rect.top > mFrameRect.top) {
            dy = mFrameRect.top - rect.top;
        } else if (rect.bottom < mFrameRect.bottom) {
            dy = mFrameRect.bottom - rect.bottom;
        }
        mMatrix.postTranslate(dx, dy);
        mImageView.setImageMatrix(mMatrix);
    }

    private float getCurrentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        // The length of the first column is the uniform scale; with no rotation it equals
        // MSCALE_X.
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    /**
     * If min exceeds max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * 裁剪框：框外半透明遮罩，框线白色
     */
    private class FrameView extends View {

        private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mMaskPath = new Path();

        FrameView(Context context) {
            super(context);
            mMaskPaint.setColor(Color.parseColor("#AA000000"));
            mBorderPaint.setColor(Color.WHITE);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    getResources().getDisplayMetrics()));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn before the first layout sets the frame.
            if (mFrameRect.isEmpty()) {
                return;
            }
            mMaskPath.reset();
            // With even-odd fill, the frame area lies inside both rectangles and stays unfilled,
            // so only the area outside the frame is dimmed.
            mMaskPath.setFillType(Path.FillType.EVEN_ODD);
            mMaskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            mMaskPath.addRect(mFrameRect, Path.Direction.CW);
            canvas.drawPath(mMaskPath, mMaskPaint);
            canvas.drawRect(mFrameRect, mBorderPaint);
        }
    }
}
