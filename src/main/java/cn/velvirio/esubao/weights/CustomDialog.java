/*
 * Adds a single-line text field to the end of the base dialog's body, below the title and content.
 * The field starts hidden. isInputShow toggles it and, when showing it, focuses it and asks the
 * window for the soft keyboard. getInputStr reads the field's current text on demand.
 */
package cn.velvirio.esubao.weights;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 通用提示框：标题、内容、1~2 个按钮，可选一个输入框（isInputShow(true)），输入内容由 getInputStr() 取得。
 */
public class CustomDialog extends BaseTipDialog<CustomDialog> {

    private final EditText mInputView;

    public CustomDialog(Context context) {
        super(context);
        // Created after super(), so the base body layout already exists. Adding the field to
        // mBodyLayout places it last in the body.
        mInputView = new EditText(getContext());
        mInputView.setSingleLine(true);
        mInputView.setInputType(InputType.TYPE_CLASS_TEXT);
        mInputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mInputView.setTextColor(Color.parseColor("#333333"));
        mInputView.setPadding(dp(10), dp(8), dp(10), dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // The stroke is 1 raw pixel, while the radius and padding use dp.
        background.setStroke(1, Color.parseColor("#DDDDDD"));
        background.setCornerRadius(dp(4));
        mInputView.setBackground(background);
        mInputView.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        // A fixed 12dp top margin separates the field from the content, even when the title is
        // hidden.
        mBodyLayout.addView(mInputView, params);
    }

    /**
     * 是否显示输入框；显示时输入框获得焦点并弹出输入法
     */
    public CustomDialog isInputShow(boolean show) {
        mInputView.setVisibility(show ? View.VISIBLE : View.GONE);
        Window window = getWindow();
        if (show) {
            mInputView.requestFocus();
            if (window != null) {
                // SOFT_INPUT_STATE_VISIBLE asks the system to show the keyboard when this window
                // takes input focus.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }
        return this;
    }

    /**
     * 输入框中的文字（去掉首尾空格）
     */
    public String getInputStr() {
        // Leading and trailing whitespace is trimmed, so "  abc " gives "abc" and an all-blank
        // field gives an empty string.
        return mInputView.getText().toString().trim();
    }
}
