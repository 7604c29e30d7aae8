/*
 * Static logging helpers: error passes the tag and message to Android's error-level log while
 * sLogSwitch is on, and the other levels output nothing.
 */
package cn.velvirio.esubao.utils;

import android.util.Log;

public class Logger {

    private static boolean sLogSwitch = true;

    public static void debug(String tag, String msg) {
    }

    public static void info(String tag, String msg) {
    }

    public static void verbose(String tag, String msg) {
    }

    public static void warn(String tag, String msg, int i) {
    }

    public static void error(String tag, String msg, int i) {
        if(sLogSwitch){
            Log.e(tag, msg);
        }
    }
}
