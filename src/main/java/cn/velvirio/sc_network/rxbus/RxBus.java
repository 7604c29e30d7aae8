package cn.velvirio.sc_network.rxbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.velvirio.sc_network.rxbus.annotation.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按整数事件码分发的事件总线。
 * init(subscriber) 注册对象中所有 {@link Subscribe} 方法（包括 private），
 * post(tag, payload) 在主线程调用 tag 相同的方法，unRegister(subscriber) 取消注册。
 */
public class RxBus {

    private static final String TAG = "RxBus";

    private static volatile RxBus instance;

    /** 订阅对象 -> 它的事件方法 */
    private final Map<Object, List<SubscriberMethod>> subscribers = new IdentityHashMap<>();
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
     * 注册订阅对象：查找它及父类中带 @Subscribe 的方法
     */
    public void init(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        List<SubscriberMethod> methods = new ArrayList<>();
        Class<?> clazz = subscriber.getClass();
        while (clazz != null && !isSystemClass(clazz.getName())) {
            for (Method method : clazz.getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe == null) {
                    continue;
                }
                if (method.getParameterTypes().length > 1) {
                    Log.w(TAG, "init: @Subscribe method takes at most one parameter: " + method);
                    continue;
                }
                method.setAccessible(true);
                methods.add(new SubscriberMethod(subscribe.tag(), method));
            }
            clazz = clazz.getSuperclass();
        }
        synchronized (subscribers) {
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
        List<Object> targets = new ArrayList<>();
        List<SubscriberMethod> targetMethods = new ArrayList<>();
        synchronized (subscribers) {
            for (Map.Entry<Object, List<SubscriberMethod>> entry : subscribers.entrySet()) {
                for (SubscriberMethod subscriberMethod : entry.getValue()) {
                    if (subscriberMethod.tag == tag) {
                        targets.add(entry.getKey());
                        targetMethods.add(subscriberMethod);
                    }
                }
            }
        }
        for (int i = 0; i < targets.size(); i++) {
            Object target = targets.get(i);
            SubscriberMethod subscriberMethod = targetMethods.get(i);
            mainHandler.post(() -> deliver(target, subscriberMethod, payload));
        }
    }

    private void deliver(Object target, SubscriberMethod subscriberMethod, Object payload) {
        synchronized (subscribers) {
            // 送达前已取消注册的不再调用
            if (!subscribers.containsKey(target)) {
                return;
            }
        }
        Method method = subscriberMethod.method;
        try {
            if (method.getParameterTypes().length == 0) {
                method.invoke(target);
            } else {
                method.invoke(target, payload);
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "deliver: payload " + payload + " does not fit " + method);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "deliver: " + method, e);
        } catch (InvocationTargetException e) {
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

    private static boolean isSystemClass(String name) {
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")
                || name.startsWith("androidx.");
    }

    private static class SubscriberMethod {
        final int tag;
        final Method method;

        SubscriberMethod(int tag, Method method) {
            this.tag = tag;
            this.method = method;
        }
    }
}
