/*
 * Keeps at most one web-page spinner dialog in the static sDialog; showProgressDialog creates or
 * replaces it and dismissDialog clears it. Each dialog holds its Activity so that cancelling it
 * with Back can clear the static slot and pass the back press on to that Activity. Showing for a
 * different Activity first dismisses the previous dialog.
 */
package cn.velvirio.esubao.weights;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

/**
 * 网页加载动画：页面上方不变暗的透明对话框，中间一个转圈进度条。全局只显示一个。
 * 加载时按返回键，关闭动画并把返回交给页面（回退网页或关闭界面）。
 */
public class H5Loading extends Dialog {

    /**
     * A static slot for the current dialog, which also keeps its Activity referenced through
     * mActivity until the slot is cleared.
     */
    private static H5Loading sDialog;

    private final Activity mActivity;

    public H5Loading(Activity activity) {
        super(activity);
        mActivity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getContext().getResources().getDisplayMetrics());
        setContentView(progressBar, new android.view.ViewGroup.LayoutParams(size, size));

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Clearing FLAG_DIM_BEHIND leaves the page fully visible under the spinner.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setOnCancelListener(dialog -> {
            // Compared by identity, so cancelling an older dialog cannot clear a newer one that
            // replaced it.
            if (sDialog == this) {
                sDialog = null;
            }
            if (!mActivity.isFinishing()) {
                // Back first cancels the dialog and the press is then replayed on the Activity, so
                // one press both hides the spinner and goes back.
                mActivity.onBackPressed();
            }
        });
    }

    public static void showProgressDialog(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (sDialog != null) {
            // Showing again for the same Activity while visible does nothing. A hidden dialog, or
            // one belonging to another Activity, is dismissed and replaced.
            if (sDialog.isShowing() && sDialog.mActivity == activity) {
                return;
            }
            dismissDialog();
        }
        sDialog = new H5Loading(activity);
        sDialog.show();
    }

    public static void dismissDialog() {
        H5Loading dialog = sDialog;
        // The slot is cleared before dismissing, so it is empty even when dismiss is skipped for a
        // destroyed Activity.
        sDialog = null;
        if (dialog != null && dialog.isShowing() && !dialog.mActivity.isDestroyed()) {
            dialog.dismiss();
        }
    }
}
