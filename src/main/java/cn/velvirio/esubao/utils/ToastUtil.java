/*
 * Keeps one static Toast. Each call with a non-null context and non-empty message cancels the
 * previous toast before showing a new one, so messages replace rather than queue. Exceptions are
 * printed and swallowed.
 */
package cn.velvirio.esubao.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toast统一管理类
 */
public class ToastUtil {

    private static Toast mToast;

    public static void show(Context context, String message, int showTime) {
        try {
            if (context == null || TextUtils.isEmpty(message)) {
                return;
            }
            if(mToast != null){
                mToast.cancel();
            }
            mToast = Toast.makeText(context, "", showTime);
            mToast.setText(message);
            mToast.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
