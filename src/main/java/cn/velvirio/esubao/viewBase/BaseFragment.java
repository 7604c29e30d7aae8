/*
 * Base for the app's fragments, mirroring BaseActivity. onCreate stores the host activity and
 * subscribes an observer to the RxEvent subject for registerEvent(), which forwards items to
 * receiveEvent(). The layout is inflated once and kept in rootView, and initView() then initData()
 * run each time onViewCreated fires. onDestroy clears the cached view and context and gives the
 * subject and observer back to RxEvent. Helpers start activities by class with optional extras.
 */
package cn.velvirio.esubao.viewBase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.velvirio.esubao.event.RxEvent;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;

public abstract class BaseFragment extends Fragment {
    /**
     * Host activity captured in onCreate; null after onDestroy.
     */
    protected Activity mContext;
    protected View rootView;
    private DisposableObserver mDisposableObserver;
    private PublishSubject mSubject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        mDisposableObserver = new ReceiveEvent();
        mSubject = RxEvent.getInstance().registerEvent(registerEvent());
        mSubject.subscribe(mDisposableObserver);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Reuses the view inflated earlier while the fragment lives, so a fragment coming back
        // from the back stack gets the same view object rather than a new one; rootView is only
        // reset in onDestroy.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutResource(), container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs on every view creation, including when the cached rootView is handed back again, so
        // both methods can meet a view that was already set up.
        initView();
        initData();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        rootView = null;
        mContext = null;
        // Releases the subscription made in onCreate, so a destroyed fragment hears no more events.
        RxEvent.getInstance().unRegisterEvent(registerEvent(), mSubject, mDisposableObserver);
        super.onDestroy();
    }

    protected abstract void initView();

    protected abstract void initData();

    protected abstract int getLayoutResource();


    /**
     * 注册事件
     *
     * @return 事件码
     */
    protected String registerEvent() {
        return null;
    }

    /**
     * 接收事件
     *
     * @param o object
     */
    protected void receiveEvent(Object o) {
    }

    private class ReceiveEvent extends DisposableObserver {

        @Override
        public void onNext(Object o) {
            receiveEvent(o);
        }

        @Override
        public void onError(Throwable throwable) {
        }

        @Override
        public void onComplete() {
        }
    }

    public void startActivity(Class<?> clazz) {
        startActivity(clazz, null);
    }

    public void startActivityForResult(Class<?> clazz, int requestCode) {
        startActivityForResult(clazz, null, requestCode);
    }

    /**
     * Builds an explicit Intent for clazz from the host activity; a null bundle adds no extras.
     * getActivity() must be non-null here, so call this only while the fragment is attached.
     */
    public void startActivityForResult(Class<?> clazz, Bundle bundle, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), clazz);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        startActivityForResult(intent, requestCode);
    }

    public void startActivity(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), clazz);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        startActivity(intent);
    }


}
