/*
 * Draws six rounded boxes over an EditText whose own text, cursor and background are hidden; the
 * editor's real text holds the digits, and onDraw paints each character into its box. Input is
 * limited to numbers and six characters by the input type and a LengthFilter. The selection is
 * forced to the end, so edits only append or delete at the last digit. A TextWatcher forwards
 * every change to the listener and calls onComplete whenever the text reaches six characters. Box
 * size is recomputed on every draw from the view's size.
 */
package cn.velvirio.esubao.weights.VerificationCodeView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 短信验证码输入框：一排 6 个方框，输入的数字依次填进方框。
 * 本身是一个隐藏了文字和光标的 EditText，方框和数字自己绘制；
 * 每次内容变化回调 onTextChange，6 位填满时回调一次 onComplete。
 */
public class VerificationCodeView extends AppCompatEditText {

    /**
     * 验证码位数
     */
    private static final int CODE_LENGTH = 6;

    /**
     * Box stroke colours: COLOR_BOX_CURRENT marks the box where the next digit goes while the view
     * has focus, and COLOR_BOX is used for all the others.
     */
    private static final int COLOR_BOX = Color.parseColor("#D0D0D0");
    private static final int COLOR_BOX_CURRENT = Color.parseColor("#3F82EE");
    private static final int COLOR_CODE = Color.parseColor("#333333");

    private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mCodePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBoxRect = new RectF();
    /**
     * Spacing, maximum size and corner radius are converted from dp once in the constructor.
     */
    private float mBoxSpacing;
    private float mBoxMaxSize;
    private float mBoxRadius;

    private OnCodeFinishListener mOnCodeFinishListener;

    public interface OnCodeFinishListener {
        /**
         * 所有方框填满时调用
         */
        void onComplete(View view, String content);

        /**
         * 每次内容变化时调用
         */
        void onTextChange(View view, String content);
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBoxSpacing = dp(10);
        mBoxMaxSize = dp(48);
        mBoxRadius = dp(4);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(dp(1));
        mCodePaint.setColor(COLOR_CODE);
        mCodePaint.setTextAlign(Paint.Align.CENTER);

        // 自带的文字、光标、下划线都不显示，只显示自己画的方框；去掉背景留下的内边距，方框按控件高度绘制
        setBackground(null);
        setPadding(0, 0, 0, 0);
        setTextColor(Color.TRANSPARENT);
        setCursorVisible(false);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // Setting the filters replaces any filters set in XML. The length filter cuts typed or
        // pasted text beyond six characters.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        // 不弹出选择 / 复制菜单
        setLongClickable(false);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = s.toString();
                if (mOnCodeFinishListener != null) {
                    mOnCodeFinishListener.onTextChange(VerificationCodeView.this, code);
                    // Fires on every change that leaves six characters, so deleting and retyping
                    // the last digit calls onComplete again. Nothing is reported while no listener
                    // is set.
                    if (code.length() == CODE_LENGTH) {
                        mOnCodeFinishListener.onComplete(VerificationCodeView.this, code);
                    }
                }
            }
        });
    }

    public void setOnCodeFinishListener(OnCodeFinishListener onCodeFinishListener) {
        mOnCodeFinishListener = onCodeFinishListener;
    }

    /**
     * 清空所有方框，重新输入
     */
    public void setEmpty() {
        // The change passes through the TextWatcher, so the listener gets onTextChange with an
        // empty string.
        setText("");
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // 光标始终在末尾，只能从最后一位删除 / 追加
        CharSequence text = getText();
        if (text != null && (selStart != text.length() || selEnd != text.length())) {
            // setSelection re-enters onSelectionChanged, but by then both ends equal the length,
            // so the check ends the recursion.
            setSelection(text.length());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super draws the transparent text first, and the boxes and digits are painted over it.
        super.onDraw(canvas);
        canvas.save();
        // 文字滚动时画布也跟着平移，这里抵消掉
        canvas.translate(getScrollX(), getScrollY());

        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The box side is the smallest of the 48dp cap, the content height, and each box's share
        // of the width. Example at density 1: width 300 and height 60 give min(48, 60, (300-50)/6
        // ≈ 41.7) ≈ 41.7.
        float boxSize = Math.min(Math.min(mBoxMaxSize, contentHeight),
                (contentWidth - mBoxSpacing * (CODE_LENGTH - 1)) / CODE_LENGTH);
        // Drawing is skipped when the view is no wider than the five gaps, or has no height.
        if (boxSize <= 0) {
            canvas.restore();
            return;
        }
        float totalWidth = boxSize * CODE_LENGTH + mBoxSpacing * (CODE_LENGTH - 1);
        // Centres the row horizontally; top likewise centres the boxes vertically.
        float left = getPaddingLeft() + (contentWidth - totalWidth) / 2;
        float top = getPaddingTop() + (contentHeight - boxSize) / 2;

        CharSequence text = getText();
        String code = text == null ? "" : text.toString();
        // The highlighted box is the next empty one, capped at the last box once all six are
        // filled, and -1 (no highlight) when unfocused. For example, after three digits, box index
        // 3 is highlighted.
        int current = hasFocus() ? Math.min(code.length(), CODE_LENGTH - 1) : -1;
        // The digit size is the EditText's text size, capped at 60% of the box side.
        mCodePaint.setTextSize(Math.min(getTextSize(), boxSize * 0.6f));
        Paint.FontMetrics fm = mCodePaint.getFontMetrics();
        // Ascent is negative, so -(ascent+descent)/2 is the baseline shift that centres the glyphs
        // vertically on the box centre.
        float baselineOffset = -(fm.ascent + fm.descent) / 2;

        for (int i = 0; i < CODE_LENGTH; i++) {
            float boxLeft = left + i * (boxSize + mBoxSpacing);
            // The stroke is centred on its path, so insetting by half the stroke width keeps it
            // inside the box.
            float inset = mBoxPaint.getStrokeWidth() / 2;
            mBoxRect.set(boxLeft + inset, top + inset, boxLeft + boxSize - inset, top + boxSize - inset);
            mBoxPaint.setColor(i == current ? COLOR_BOX_CURRENT : COLOR_BOX);
            canvas.drawRoundRect(mBoxRect, mBoxRadius, mBoxRadius, mBoxPaint);
            if (i < code.length()) {
                // Draws only character i, centred horizontally because the paint is set to
                // Align.CENTER.
                canvas.drawText(code, i, i + 1, mBoxRect.centerX(), mBoxRect.centerY() + baselineOffset, mCodePaint);
            }
        }
        canvas.restore();
    }

    private float dp(float value) {
        // Unlike the dialogs' dp helpers, this keeps the fractional pixel value.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
