/*
 * Builds a card with a spinner and a text label in code, and supports two uses: a plain instance
 * the caller shows and dismisses, or one shared instance kept in the static sDialog. The static
 * methods find the owning Activity from any Context by unwrapping ContextWrapper layers. A dialog
 * shown again for the same Activity is kept, while another Activity's dialog is replaced.
 * dismissDialog always empties the slot first and only calls dismiss while the owner is not
 * destroyed. isLoading reports on the shared instance alone.
 */
package cn.velvirio.esubao.weights;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框：半透明圆角底板上的转圈进度条和“加载中...”。
 * 可以 new 出来自己管理，也可以用静态方法共用一个实例。
 */
public class LoadingDialog extends Dialog {

    /**
     * Only the static methods read or write this slot; instances created with new are not tracked
     * here.
     */
    private static LoadingDialog sDialog;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = dp(20);
        // Bottom padding is 16dp, compared with 20dp on the other three sides.
        layout.setPadding(padding, padding, padding, dp(16));
        // A minimum width of 110dp keeps the card from shrinking to the size of the spinner.
        layout.setMinimumWidth(dp(110));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#B3000000"));
        background.setCornerRadius(dp(8));
        layout.setBackground(background);

        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(dp(40), dp(40)));

        TextView textView = new TextView(getContext());
        textView.setText("加载中...");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(12);
        layout.addView(textView, textParams);

        setContentView(layout);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A dim amount of 0.2 darkens the screen behind only lightly; 0 would mean no dimming
            // and 1 fully dark.
            window.setDimAmount(0.2f);
        }
    }

    /**
     * 显示共用的加载框；已在同一界面显示时不重复显示。返回键可以关闭，点外面不关闭。
     */
    public static void showProgressDialog(Context context) {
        // This is the class's own helper: a Context that resolves to no Activity always passes the
        // check.
        if (context == null || isFinishing(context)) {
            return;
        }
        if (sDialog != null) {
            // getOwner is null for a non-Activity Context, so two such calls compare equal and the
            // dialog already showing is kept.
            if (sDialog.isShowing() && sDialog.getOwner() == findActivity(context)) {
                return;
            }
            dismissDialog();
        }
        sDialog = new LoadingDialog(context);
        sDialog.setCanceledOnTouchOutside(false);
        sDialog.setCancelable(true);
        sDialog.show();
    }

    /**
     * 关闭共用的加载框；所在界面已销毁时只丢弃引用
     */
    public static void dismissDialog() {
        LoadingDialog dialog = sDialog;
        sDialog = null;
        // A Context without an Activity counts as not destroyed, so its dialog is dismissed
        // whenever it is showing.
        if (dialog != null && dialog.isShowing() && !isDestroyed(dialog.getContext())) {
            dialog.dismiss();
        }
    }

    /**
     * 共用的加载框是否正在显示
     */
    public static boolean isLoading() {
        return sDialog != null && sDialog.isShowing();
    }

    private Activity getOwner() {
        return findActivity(getContext());
    }

    static Activity findActivity(Context context) {
        // Walks down the base contexts: a theme wrapper around an Activity is unwrapped once and
        // the Activity is then returned. An Application unwraps to a base context that is not a
        // wrapper, which ends the loop with null, and so does a null Context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static boolean isFinishing(Context context) {
        Activity activity = findActivity(context);
        // A destroyed Activity also counts as finishing, so it never gets a new shared dialog.
        return activity != null && (activity.isFinishing() || activity.isDestroyed());
    }

    private static boolean isDestroyed(Context context) {
        Activity activity = findActivity(context);
        return activity != null && activity.isDestroyed();
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }
}
