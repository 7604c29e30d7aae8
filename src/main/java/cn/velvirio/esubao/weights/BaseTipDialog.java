/*
 * Builds the shared tip dialog entirely in code: a rounded card holding a vertical body (title,
 * content and any views subclasses add), a one-pixel divider and a 48dp row of buttons. The
 * self-typed generic T lets every setter return the subclass type, so chained calls keep the
 * subclass's own methods available. Button settings are stored in arrays, and refreshButtons
 * rebuilds the whole row whenever the count, text, colour or size changes. Click listeners are
 * instead looked up at click time. Width comes from mWidthScale and is applied both when the scale
 * is set and in onStart.
 */
package cn.velvirio.esubao.weights;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;

/**
 * CustomDialog / InfoDialog 共用的提示框：圆角白底，标题、内容、1~2 个按钮（从左到右），
 * 设置方法都返回对话框本身以便链式调用。没有设置监听的按钮点击后关闭对话框。
 */
public abstract class BaseTipDialog<T extends BaseTipDialog<T>> extends Dialog {

    /**
     * Default text colours: the last button, or the only one, gets COLOR_BTN_RIGHT, and the others
     * get COLOR_BTN_LEFT (see defaultColor).
     */
    private static final int COLOR_BTN_LEFT = Color.parseColor("#808080");
    private static final int COLOR_BTN_RIGHT = Color.parseColor("#3F82EE");

    /**
     * 标题、内容及子类附加控件所在的竖直布局
     */
    protected final LinearLayout mBodyLayout;
    protected final TextView mTitleView;
    protected final TextView mContentView;
    private final LinearLayout mBtnLayout;
    /**
     * Kept as a field so cornerRadius can change the radius after construction.
     */
    private final GradientDrawable mBackground;

    private float mWidthScale = 0.8f;
    private int mBtnNum = 2;
    /**
     * The button arrays start empty, not null, so refreshButtons can bound-check them by length. A
     * missing entry falls back to empty text, the default colour, 15sp, or dismiss on click.
     */
    private String[] mBtnTexts = new String[0];
    private int[] mBtnTextColors = new int[0];
    private float[] mBtnTextSizes = new float[0];
    private OnBtnClickL[] mBtnClickLs = new OnBtnClickL[0];

    protected BaseTipDialog(Context context) {
        super(context);
        // Must run before setContentView, because a Dialog only accepts window features before its
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context ctx = getContext();

        LinearLayout rootLayout = new LinearLayout(ctx);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        mBackground = new GradientDrawable();
        mBackground.setColor(Color.WHITE);
        mBackground.setCornerRadius(dp(5));
        rootLayout.setBackground(mBackground);
        // 按钮按下的背景也裁成圆角
        rootLayout.setClipToOutline(true);

        mBodyLayout = new LinearLayout(ctx);
        mBodyLayout.setOrientation(LinearLayout.VERTICAL);
        mBodyLayout.setPadding(dp(20), dp(20), dp(20), dp(20));
        rootLayout.addView(mBodyLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTitleView = new TextView(ctx);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setTextColor(Color.parseColor("#333333"));
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        mTitleView.setVisibility(View.GONE);
        mBodyLayout.addView(mTitleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mContentView = new TextView(ctx);
        mContentView.setTextColor(Color.parseColor("#666666"));
        mContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mContentView.setLineSpacing(dp(4), 1f);
        mContentView.setVisibility(View.GONE);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBodyLayout.addView(mContentView, contentParams);

        View divider = new View(ctx);
        divider.setBackgroundColor(Color.parseColor("#E5E5E5"));
        // Height is 1 raw pixel, not dp, so the line stays a hairline at every screen density.
        rootLayout.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        mBtnLayout = new LinearLayout(ctx);
        mBtnLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The button row has a fixed height of 48dp, and the buttons inside share its width by
        // weight.
        rootLayout.addView(mBtnLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        setContentView(rootLayout);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the rounded corners of mBackground show instead
            // of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Builds the initial two buttons with empty text, so a dialog shown without btnText still
        // has a working row that dismisses on tap.
        refreshButtons();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        // This unchecked cast is valid as long as each subclass passes itself as T, as
        // CustomDialog and InfoDialog do.
        return (T) this;
    }

    /**
     * 对话框宽度占屏幕宽度的比例
     */
    public T widthScale(float widthScale) {
        mWidthScale = widthScale;
        // Applied at once so a change takes effect on a dialog that is already showing. onStart
        // applies it again on every show.
        applyWidth();
        return self();
    }

    /**
     * 圆角半径（dp）
     */
    public T cornerRadius(float cornerRadius) {
        // The radius is given in dp: cornerRadius(5) on a screen with density 3 gives 15 px.
        mBackground.setCornerRadius(dp(cornerRadius));
        return self();
    }

    public T title(String title) {
        mTitleView.setText(title);
        // An empty or null title hides the view, and updateContentMargin then removes the gap
        // above the content.
        mTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        updateContentMargin();
        return self();
    }

    public T titleTextColor(int titleTextColor) {
        mTitleView.setTextColor(titleTextColor);
        return self();
    }

    /**
     * 标题字号（sp）
     */
    public T titleTextSize(float titleTextSize) {
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        return self();
    }

    public T content(String content) {
        mContentView.setText(content);
        mContentView.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
        return self();
    }

    public T contentTextColor(int contentTextColor) {
        mContentView.setTextColor(contentTextColor);
        return self();
    }

    /**
     * 内容字号（sp）
     */
    public T contentTextSize(float contentTextSize) {
        mContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentTextSize);
        return self();
    }

    /**
     * 按钮个数，1 或 2
     */
    public T btnNum(int btnNum) {
        mBtnNum = btnNum;
        // The row is rebuilt immediately. Any count is accepted, and 0 leaves the row empty.
        refreshButtons();
        return self();
    }

    /**
     * 按钮文字，从左到右
     */
    public T btnText(String... btnTexts) {
        mBtnTexts = btnTexts;
        refreshButtons();
        return self();
    }

    /**
     * 按钮文字颜色，从左到右
     */
    public T btnTextColor(int... btnTextColors) {
        mBtnTextColors = btnTextColors;
        refreshButtons();
        return self();
    }

    /**
     * 按钮字号（sp），从左到右
     */
    public T btnTextSize(float... btnTextSizes) {
        mBtnTextSizes = btnTextSizes;
        refreshButtons();
        return self();
    }

    /**
     * 按钮点击监听，从左到右对应各个按钮
     */
    public void setOnBtnClickL(OnBtnClickL... onBtnClickLs) {
        // Unlike the other button setters, this one does not rebuild the row. The click handler
        // reads mBtnClickLs when a button is tapped, so listeners set after the buttons are built
        // still apply.
        mBtnClickLs = onBtnClickLs;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-applied each time the dialog starts, so the width follows the current screen width.
        applyWidth();
    }

    private void applyWidth() {
        Window window = getWindow();
        if (window != null) {
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            // Example: a screen 1080 px wide with scale 0.8 gives a width of 864 px. The height
            // wraps the content.
            window.setLayout((int) (screenWidth * mWidthScale), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // 没有标题时内容不留上边距
    private void updateContentMargin() {
        // The cast holds because mContentView was added to mBodyLayout with
        // LinearLayout.LayoutParams. Only title calls this method, so content alone never changes
        // the margin.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
        params.topMargin = mTitleView.getVisibility() == View.VISIBLE ? dp(12) : 0;
        mContentView.setLayoutParams(params);
    }

    private void refreshButtons() {
        // Old buttons and dividers are cleared first, so repeated calls never stack rows.
        mBtnLayout.removeAllViews();
        for (int i = 0; i < mBtnNum; i++) {
            // A 1 px vertical divider goes before every button except the first.
            if (i > 0) {
                View divider = new View(getContext());
                divider.setBackgroundColor(Color.parseColor("#E5E5E5"));
                mBtnLayout.addView(divider, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(i < mBtnTexts.length ? mBtnTexts[i] : "");
            // An explicit colour at the same index wins. For example, with two buttons and a
            // single colour given, the left button uses that colour and the right button gets the
            // default for the last index.
            button.setTextColor(i < mBtnTextColors.length ? mBtnTextColors[i] : defaultColor(i));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, i < mBtnTextSizes.length ? mBtnTextSizes[i] : 15);
            button.setBackground(pressedBackground());
            final int index = i;
            button.setOnClickListener(v -> {
                // With no listener at this index, the button just dismisses the dialog. With a
                // listener, only the listener runs, and the dialog stays open unless the listener
                // closes it.
                if (index < mBtnClickLs.length && mBtnClickLs[index] != null) {
                    mBtnClickLs[index].onBtnClick();
                } else {
                    dismiss();
                }
            });
            // Width 0 with weight 1 splits the row evenly between the buttons.
            mBtnLayout.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    private int defaultColor(int index) {
        // With two buttons, index 1 is the last one, so the right button gets COLOR_BTN_RIGHT; a
        // single button gets it too.
        return (mBtnNum == 1 || index == mBtnNum - 1) ? COLOR_BTN_RIGHT : COLOR_BTN_LEFT;
    }

    private static StateListDrawable pressedBackground() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#F2F2F2")));
        // The empty state set matches every state, so it must be added after the pressed state,
        // because StateListDrawable picks the first match.
        drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }

    protected int dp(float value) {
        // Converts dp to px and truncates: dp(20) at density 2.75 gives 55 px, and dp(4.5) at
        // density 1.5 gives 6.75, truncated to 6.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }
}
