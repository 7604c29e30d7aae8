/*
 * Reuses the base tip dialog and lets long spanned content scroll inside the dialog and respond to
 * link taps.
 */
package cn.velvirio.esubao.weights;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;

/**
 * 说明框（如首次启动的隐私说明）：内容为带 ClickableSpan 的文字，点击链接文字可跳转；
 * 内容过长时可在框内滚动。
 */
public class InfoDialog extends BaseTipDialog<InfoDialog> {

    public InfoDialog(Context context) {
        super(context);
        // 内容最多占屏幕高度的一半，多出的部分滚动显示
        mContentView.setMaxHeight(context.getResources().getDisplayMetrics().heightPixels / 2);
    }

    /**
     * 设置内容文字；LinkMovementMethod 让其中的 ClickableSpan 可以点击
     */
    public void setSpannableString(SpannableString spannableString) {
        mContentView.setText(spannableString);
        // LinkMovementMethod also scrolls the TextView within the maximum height set in the
        // constructor.
        mContentView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight avoids a coloured flash behind a tapped link.
        mContentView.setHighlightColor(Color.TRANSPARENT);
        // Made visible here because content(), which normally toggles visibility, is not used.
        mContentView.setVisibility(View.VISIBLE);
    }
}
