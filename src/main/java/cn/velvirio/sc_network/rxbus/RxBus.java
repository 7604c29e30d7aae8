/*
 * Process-wide singleton event bus. It maps each subscriber object to its methods marked
 * @Subscribe and guards that map with its own lock. post() finds the methods whose tag matches and
 * queues one invocation for each on the main-thread Handler. deliver() runs later, checks that the
 * target is still registered, then calls the method reflectively. Delivery is always asynchronous,
 * even when post is called on the main thread.
 */
package cn.velvirio.sc_network.rxbus;

import android.os.Handler;
import android.os.Looper;

import cn.velvirio.sc_network.rxbus.annotation.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按整数事件码分发的事件总线。
 * init(subscriber) 注册对象类中所有 {@link Subscribe} 方法（包括 private，参数为事件内容），
 * post(tag, payload) 在主线程调用 tag 相同的方法，unRegister(subscriber) 取消注册。
 */
public class RxBus {

    /**
     * volatile makes the double-checked lazy creation in getInstance publish a fully built
     * instance.
     */
    private static volatile RxBus instance;

    /** 订阅对象 -> 它的事件方法 */
    private final Map<Object, List<Method>> subscribers = new IdentityHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RxBus() {
    }

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    /**
     * 注册订阅对象：查找它的类中带 @Subscribe 的方法
     */
    public void init(Object subscriber) {
        List<Method> methods = new ArrayList<>();
        // getDeclaredMethods finds only methods declared on the subscriber's own class, not
        // inherited ones; setAccessible lets private ones be invoked.
        for (Method method : subscriber.getClass().getDeclaredMethods()) {
            if (method.getAnnotation(Subscribe.class) != null) {
                method.setAccessible(true);
                methods.add(method);
            }
        }
        synchronized (subscribers) {
            // An object with no annotated methods is still registered, with an empty list.
            subscribers.put(subscriber, methods);
        }
    }

    /**
     * 取消注册，之后不再收到事件（包括已发出但尚未送达的）
     */
    public void unRegister(Object subscriber) {
        synchronized (subscribers) {
            subscribers.remove(subscriber);
        }
    }

    /**
     * 发送事件，在主线程送达所有 tag 相同的已注册方法
     */
    public void post(int tag, Object payload) {
        synchronized (subscribers) {
            for (Map.Entry<Object, List<Method>> entry : subscribers.entrySet()) {
                for (Method method : entry.getValue()) {
                    // Never null here, since init kept only annotated methods; each matching
                    // method gets its own queued Runnable.
                    if (method.getAnnotation(Subscribe.class).tag() == tag) {
                        Object target = entry.getKey();
                        mainHandler.post(() -> deliver(target, method, payload));
                    }
                }
            }
        }
    }

    private void deliver(Object target, Method method, Object payload) {
        // The lock is released before invoking, so subscriber code never runs while holding it.
        synchronized (subscribers) {
            // 送达前已取消注册的不再调用
            if (!subscribers.containsKey(target)) {
                return;
            }
        }
        try {
            // The payload is passed as the single argument; a parameter type it does not fit makes
            // invoke throw IllegalArgumentException, which is not caught here.
            method.invoke(target, payload);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the subscriber's own exception or error is thrown
            // on the main thread unchanged.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
