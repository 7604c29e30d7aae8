/*
 * Singleton that init() installs as the process-wide default handler for uncaught exceptions. It
 * keeps the previous handler, writes the thread name and stack trace through SCLog.e, then passes
 * the same exception on to the previous handler.
 */
package velvirio.cn.sc_base.exception;

import android.content.Context;
import android.util.Log;

import velvirio.cn.sc_base.SCLog;

/**
 * 未捕获异常处理：把崩溃信息写入日志（SCLog 的日志文件），然后交给原来的默认处理器（系统的处理器会结束进程）。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final CrashHandler instance = new CrashHandler();

    /**
     * Previous default handler captured in init; null until init runs or when no default handler
     * was set.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * context 与 packageName 不需要：崩溃信息只写入 SCLog
     */
    public void init(Context context, String packageName) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 重复 init 时不能把自己当作原处理器，否则会递归
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        SCLog.e("CrashHandler", "crash in thread " + thread.getName() + "\n" + Log.getStackTraceString(ex));
        // Without a previous handler, the crash is only logged here.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
