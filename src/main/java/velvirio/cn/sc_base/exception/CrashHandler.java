package velvirio.cn.sc_base.exception;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import velvirio.cn.sc_base.SCFileUtils;
import velvirio.cn.sc_base.SCLog;

/**
 * 未捕获异常处理：把崩溃信息写入日志（SCLog 的日志文件）和应用目录下的崩溃文件，
 * 然后交给原来的默认处理器（系统的处理器会结束进程）。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private static volatile CrashHandler instance;

    private Context mContext;
    private String mPackageName;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    /**
     * @param context     用 application context
     * @param packageName 应用包名，用于崩溃文件名
     */
    public void init(Context context, String packageName) {
        mContext = context;
        mPackageName = packageName;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 重复 init 时不能把自己当作原处理器，否则会递归
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            String report = buildReport(thread, ex);
            SCLog.e(TAG, report);
            saveCrashFile(report);
        } catch (Throwable ignored) {
            // 记录失败也要继续交给原处理器
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private String buildReport(Thread thread, Throwable ex) {
        StringBuilder sb = new StringBuilder();
        sb.append("crash time: ")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()))
                .append('\n');
        sb.append("package: ").append(mPackageName);
        if (mContext != null && mPackageName != null) {
            try {
                PackageInfo info = mContext.getPackageManager().getPackageInfo(mPackageName, 0);
                sb.append(" version: ").append(info.versionName).append(" (").append(info.versionCode).append(')');
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        sb.append('\n');
        sb.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" Android ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("thread: ").append(thread == null ? "" : thread.getName()).append('\n');
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        printWriter.flush();
        sb.append(writer.toString());
        return sb.toString();
    }

    /**
     * 追加到应用目录下的 "&lt;包名&gt;_crash.txt"
     */
    private void saveCrashFile(String report) {
        if (mContext == null) {
            return;
        }
        String dir = SCFileUtils.bindAppPacketToPath(mContext);
        String name = (mPackageName == null ? "app" : mPackageName) + "_crash.txt";
        File file = SCFileUtils.createFile(dir, name);
        if (file != null) {
            SCFileUtils.appendContentToFile(file.getAbsolutePath(), report + "\n");
        }
    }
}
