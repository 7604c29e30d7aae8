/*
 * Process-wide event bus keyed by string codes. registerEvent gives each caller its own
 * PublishSubject stored under the code, postEvent pushes a value to every subject of that code,
 * and unRegisterEvent disposes the caller's observer and drops its subject. All map access is
 * guarded by the instance lock, but onNext runs outside it, on the posting thread.
 */
package cn.velvirio.esubao.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;

/**
 * 按事件码分发的事件总线。
 * 每次 registerEvent(code) 得到一个新的 PublishSubject，同一事件码可以有多个；
 * postEvent(code, obj) 在发送者的线程上依次交给该事件码的所有 subject。
 */
public class RxEvent {

    private static volatile RxEvent instance;

    /** 事件码（可为 null） -> 注册的 subject */
    private final Map<String, List<PublishSubject<Object>>> subjectMap = new HashMap<>();

    private RxEvent() {
    }

    /**
     * Double-checked lazy singleton; the volatile field makes the fully built instance visible to
     * other threads.
     */
    public static RxEvent getInstance() {
        if (instance == null) {
            synchronized (RxEvent.class) {
                if (instance == null) {
                    instance = new RxEvent();
                }
            }
        }
        return instance;
    }

    /**
     * 注册事件码，返回接收该事件码事件的 subject
     */
    public synchronized PublishSubject registerEvent(String code) {
        PublishSubject<Object> subject = PublishSubject.create();
        List<PublishSubject<Object>> subjects = subjectMap.get(code);
        if (subjects == null) {
            subjects = new ArrayList<>();
            subjectMap.put(code, subjects);
        }
        subjects.add(subject);
        return subject;
    }

    /**
     * 取消注册：释放观察者，并移除该 subject（不论它注册在哪个事件码下）
     */
    public synchronized void unRegisterEvent(String code, PublishSubject subject, DisposableObserver observer) {
        if (observer != null) {
            observer.dispose();
        }
        // Disposing only the observer is allowed; with no subject the map is left as it is.
        if (subject == null) {
            return;
        }
        // Scans every code, not only the given one, and removes codes left with an empty list so
        // postEvent returns early for them.
        Iterator<Map.Entry<String, List<PublishSubject<Object>>>> iterator = subjectMap.entrySet().iterator();
        while (iterator.hasNext()) {
            List<PublishSubject<Object>> subjects = iterator.next().getValue();
            subjects.remove(subject);
            if (subjects.isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * 发送事件给该事件码的所有订阅者
     */
    public void postEvent(String code, Object event) {
        List<PublishSubject<Object>> targets;
        synchronized (this) {
            List<PublishSubject<Object>> subjects = subjectMap.get(code);
            if (subjects == null) {
                return;
            }
            // 处理事件时可能再注册或取消注册，所以先复制
            targets = new ArrayList<>(subjects);
        }
        // onNext runs without the lock, so subscriber work cannot block register or unregister
        // calls from other threads.
        for (PublishSubject<Object> subject : targets) {
            subject.onNext(event);
        }
    }
}
