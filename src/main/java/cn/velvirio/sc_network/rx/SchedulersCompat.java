/*
 * Gives a transformer for compose() that runs the upstream on the io scheduler and delivers
 * results on the Android main thread.
 */
package cn.velvirio.sc_network.rx;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 线程切换
 */
public class SchedulersCompat {

    /**
     * 在 io 线程执行请求，在主线程接收结果
     */
    public static <T> ObservableTransformer<T, T> applyIoSchedulers() {
        // subscribeOn picks where subscription and the request run; observeOn moves every later
        // emission to the main looper.
        return upstream -> upstream
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
