/*
 * Builds SpannableStrings whose text is drawn thicker because glyph outlines are stroked as well
 * as filled. The stroke width is chosen per call.
 */
package cn.velvirio.esubao.utils;

import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * 中文伪加粗：给文字加一圈描边（FILL_AND_STROKE），比 Typeface.BOLD 更细，粗细可调。
 */
public class BoldSpanUtil {

    /**
     * 标题等默认使用的描边宽度
     */
    private static final float DEFAULT_STROKE_WIDTH = 0.8f;

    /**
     * Applies the 0.8 px default stroke.
     */
    public static SpannableString getDefaultSpanString(Context context, String text) {
        return getSpanString(context, text, DEFAULT_STROKE_WIDTH);
    }

    /**
     * @param strokeWidth 描边宽度（像素，与 Paint.setStrokeWidth 相同）；0 为正常粗细
     */
    public static SpannableString getSpanString(Context context, String text, float strokeWidth) {
        // A null text becomes an empty string, which then gets no span.
        SpannableString spannableString = new SpannableString(text == null ? "" : text);
        // 宽度 0 的描边在 Android 上是 1 像素的细线，所以 0 不加 span
        if (strokeWidth > 0 && spannableString.length() > 0) {
            spannableString.setSpan(new StrokeSpan(strokeWidth), 0, spannableString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * 绘制时给文字加描边
     */
    private static class StrokeSpan extends CharacterStyle implements UpdateAppearance {

        private final float strokeWidth;

        StrokeSpan(float strokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            // Changes only the style and stroke width of the TextPaint. As an UpdateAppearance
            // span it affects drawing, not text measurement, so glyph positions stay the same.
            tp.setStyle(Paint.Style.FILL_AND_STROKE);
            tp.setStrokeWidth(strokeWidth);
        }
    }
}
