/*
 * Changes the status bar of an activity's window: a solid color from a resource or a hex string,
 * dark icons for light backgrounds, or a transparent bar with content drawn under it. Setting a
 * color and immersive mode switch the same two layout flags in opposite directions, so the last
 * call wins.
 */
package cn.velvirio.esubao.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

/**
 * 状态栏工具：颜色、浅色模式（深色图标）、透明沉浸式。
 */
public class StatusBarUtil {

    private static final String TAG = StatusBarUtil.class.getSimpleName();

    /**
     * 状态栏设为颜色资源 colorRes 的颜色
     */
    public static void colorBar(Activity activity, @ColorRes int colorRes) {
        setStatusBarColor(activity, ContextCompat.getColor(activity, colorRes));
    }

    /**
     * 状态栏设为十六进制颜色，如 "#3F82EE"（网页传来的值可以不带 #）；无法解析时不改变
     */
    public static void colorBar(Activity activity, String hexColor) {
        if (TextUtils.isEmpty(hexColor)) {
            return;
        }
        String value = hexColor.trim();
        // "%23" is the URL-encoded '#', so both "%233F82EE" and "3F82EE" become "#3F82EE".
        if (value.startsWith("%23")) {
            value = "#" + value.substring(3);
        } else if (!value.startsWith("#")) {
            value = "#" + value;
        }
        int color;
        try {
            // After the prefix step parseColor sees only #-forms such as #RRGGBB or #AARRGGBB;
            // anything else throws and the bar stays as it was.
            color = Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "colorBar: unknown color " + hexColor);
            return;
        }
        setStatusBarColor(activity, color);
    }

    /**
     * 浅色状态栏：状态栏文字和图标显示为深色（API 23 起）
     */
    public static void StatusBarLightMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            // ORs the flag into the current visibility, so layout flags set by immersiveBar or
            // setStatusBarColor are kept.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * 沉浸式：透明状态栏，内容延伸到状态栏下面
     */
    public static void immersiveBar(Activity activity) {
        Window window = activity.getWindow();
        // Translucent status must be off and system bar backgrounds on, or setStatusBarColor shows
        // no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decorView = window.getDecorView();
        // LAYOUT_FULLSCREEN lets content extend under the bar; LAYOUT_STABLE keeps the reported
        // insets steady when bars show or hide.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    private static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 退出沉浸式（网页可以先透明再改回颜色），内容重新从状态栏下方开始；浅色模式标志保留
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
        window.setStatusBarColor(color);
    }
}
