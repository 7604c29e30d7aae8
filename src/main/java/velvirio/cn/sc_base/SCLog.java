package velvirio.cn.sc_base;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SCLog {
    /**
     * Higher means more goes to the file, the reverse of the android.util.Log ordering. The
     * default Log.DEBUG is 3, so only ERROR, WARN and INFO reach the file.
     */
    public static int logLevel = Log.DEBUG; //default

    private static boolean isLogPathInitOk = false;
    private static String logPath = "";
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public static boolean initLogFile(String logFilePath, int logfileMaxSizeMb) {
        File logFile = new File(logFilePath);
        // The file is never created here; a missing path returns false and leaves any earlier path
        // and state unchanged.
        if (!logFile.exists() || !logFile.isFile()) {
            return false;
        }
        isLogPathInitOk = true;
        logPath = logFilePath;

        //if >= logfileMaxSizeMb then clean the log file
        int byteToMega = 1024 * 1024; //2^20
        // int arithmetic, so logfileMaxSizeMb must stay below 2048 to keep the product positive; 5
        // gives 5,242,880 bytes.
        if (logFile.length() >= logfileMaxSizeMb * byteToMega) {
            // The whole file is emptied, not rotated, so every earlier entry is lost once the
            // limit is reached.
            SCFileUtils.overlayContentToFile(logFile.getAbsolutePath(), "");
        }
        return true;
    }

    /**
     * Send a tagged error log message; it is also written to the log file if logLevel >= 1.
     *
     * @param tag TAG - used to identify the source of a log message
     * @param msg The statement to be logged, used as a format string
     */
    public static void e(String tag, String msg, Object... formatArgs) {
        // msg is always parsed as a format string, so text containing '%' should go through the
        // two-argument overload.
        String formatMsg = String.format(Locale.getDefault(), msg, formatArgs);
        Log.e(tag, formatMsg);
        if (logLevel >= 1) {
            writeToLogFile("ERROR", tag, formatMsg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        if (logLevel >= 1) {
            writeToLogFile("ERROR", tag, msg);
        }
    }

    /**
     * Send a tagged warn log message; it is also written to the log file if logLevel >= 2.
     *
     * @param tag TAG - used to identify the source of a log message
     * @param msg The statement to be logged, used as a format string
     */
    public static void w(String tag, String msg, Object... formatArgs) {
        String formatMsg = String.format(Locale.getDefault(), msg, formatArgs);
        Log.w(tag, formatMsg);
        if (logLevel >= 2) {
            writeToLogFile("WARN", tag, formatMsg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        if (logLevel >= 2) {
            writeToLogFile("WARN", tag, msg);
        }
    }

    /**
     * Send a tagged info log message; it is also written to the log file if logLevel >= 3.
     *
     * @param tag TAG - used to identify the source of a log message
     * @param msg The statement to be logged, used as a format string
     */
    public static void i(String tag, String msg, Object... formatArgs) {
        String formatMsg = String.format(Locale.getDefault(), msg, formatArgs);
        Log.i(tag, formatMsg);
        if (logLevel >= 3) {
            writeToLogFile("INFO", tag, formatMsg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        if (logLevel >= 3) {
            writeToLogFile("INFO", tag, msg);
        }
    }

    /**
     * Send a tagged debug log message; it is also written to the log file if logLevel >= 4.
     *
     * @param tag TAG - used to identify the source of a log message
     * @param msg The statement to be logged, used as a format string
     */
    public static void d(String tag, String msg, Object... formatArgs) {
        String formatMsg = String.format(Locale.getDefault(), msg, formatArgs);
        Log.d(tag, formatMsg);
        if (logLevel >= 4) {
            writeToLogFile("DEBUG", tag, formatMsg);
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        if (logLevel >= 4) {
            writeToLogFile("DEBUG", tag, msg);
        }
    }

    /**
     * Send a tagged verbose log message; it is also written to the log file if logLevel >= 5.
     *
     * @param tag TAG - used to identify the source of a log message
     * @param msg The statement to be logged, used as a format string
     */
    public static void v(String tag, String msg, Object... formatArgs) {
        String formatMsg = String.format(Locale.getDefault(), msg, formatArgs);
        Log.v(tag, formatMsg);
        if (logLevel >= 5) {
            writeToLogFile("VERBOSE", tag, formatMsg);
        }
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
        if (logLevel >= 5) {
            writeToLogFile("VERBOSE", tag, msg);
        }
    }

    private static synchronized void writeToLogFile(String level, String tag, String msg) {
        // Before a successful initLogFile call, messages still reach logcat but not the file.
        if (isLogPathInitOk == false) {
            return;
        }
        //generate tag
        StackTraceElement lastStack = getCallerStackTraceElement();
        String fullTag = generateTag(format.format(new Date()), lastStack, tag);
        //write to file
        SCFileUtils.appendContentToFile(logPath, fullTag + " " + level + ": " + msg + "\n");
    }

    private static StackTraceElement getCallerStackTraceElement() {
        // Index 5 assumes the call chain is exactly public level method, then writeToLogFile, then
        // this method. Adding or removing a layer in between makes the file log name the wrong
        // caller.
        return Thread.currentThread().getStackTrace()[5];
    }

    private static String generateTag(String time, StackTraceElement target, String tag) {
        String callerClazzName = target.getClassName();
        // Keeps only the simple name, e.g. "a.b.Foo" becomes "Foo"; with no dot, lastIndexOf gives
        // -1, so the whole name is kept.
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        tag = String.format(Locale.getDefault(), "%s %s.%s(Line:%d) tag: %s ", time, callerClazzName, target.getMethodName(), target.getLineNumber(), tag);
        return tag;
    }
}
