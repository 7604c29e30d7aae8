/*
 * Base for the app's activities. onCreate sets the layout when getLayoutResource() is non-zero,
 * colours the status bar white with dark text, and subscribes an inner observer to the RxEvent
 * subject for the code from registerEvent(), so each posted item reaches receiveEvent().
 * Subclasses supply initView() and initData(), which run once from onCreate or, when
 * shouldInitOnResume() returns true, on every onResume instead. onDestroy hands the same subject
 * and observer back to RxEvent. Helpers fill the shared title bar views (title, btn_back,
 * rl_action_bar, tv_action) and hide the soft keyboard.
 */
package cn.velvirio.esubao.viewBase;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.utils.BoldSpanUtil;
import cn.velvirio.esubao.utils.StatusBarUtil;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;

public abstract class BaseActivity extends AppCompatActivity {
    private DisposableObserver mDisposableObserver;   // 订阅事件的观察者
    /**
     * Subject returned by RxEvent for this activity's event code, kept so onDestroy and
     * unRegisterEvent can pass it back together with the observer.
     */
    private PublishSubject mSubject;
    /**
     * Set to this in onCreate; the back-button listener in setTitle and BoldSpanUtil are given it
     * as the context.
     */
    protected BaseActivity mContext;
    public boolean initOnResume;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass returning 0 gets no content view here, so initView later runs with no layout
        // unless the subclass sets one itself.
        if (getLayoutResource() != 0) {
            setContentView(getLayoutResource());
        }

        mDisposableObserver = new ReceiveEvent();   // 初始化接受事件观察者
        // Subscribing happens before initView, so receiveEvent can be reached as soon as an item
        // is posted under this code.
        mSubject = RxEvent.getInstance().registerEvent(registerEvent()); // 注册事件
        mSubject.subscribe(mDisposableObserver);
        mContext = this;

        //设置状态栏颜色
        StatusBarUtil.colorBar(this, R.color.white);

        //设置状态栏字体颜色
        StatusBarUtil.StatusBarLightMode(this);

        // Read only once here, so overriding shouldInitOnResume() must not depend on state set later.
        // When it is true, initView() and initData() run on every resume, so both must tolerate
        // repeated calls.
        initOnResume = shouldInitOnResume();

        if (!initOnResume) {
            initView();
            initData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (initOnResume) {
            initView();
            initData();
        }
    }

    /**
     * 取消订阅
     *
     * @param code 事件码
     */
    public void unRegisterEvent(String code) {

        RxEvent.getInstance().unRegisterEvent(code, mSubject, mDisposableObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        RxEvent.getInstance().unRegisterEvent(" ", mSubject, mDisposableObserver);
    }

    /**
     * 初始化视图控件
     */
    protected abstract void initView();

    /**
     * 初始化数据
     */
    protected abstract void initData();

    /**
     * 获取要加载的布局
     *
     * @return 布局id
     */
    protected abstract int getLayoutResource();

    /**
     * Default false: initView and initData run once, from onCreate.
     */
    protected boolean shouldInitOnResume() {

        return false;
    }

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


    /**
     * Hides the keyboard only when the input method is active and some view has focus, using that
     * view's window token; HIDE_NOT_ALWAYS leaves a keyboard that was forced open.
     */
    public void checkAndCloseSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (imm.isActive() && getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Replaces Activity.setTitle without calling super: the string goes into the layout's
     * R.id.title view through BoldSpanUtil, and btn_back is wired to go back. If the layout has no
     * title view, nothing is set, not even the back listener.
     */
    @Override
    public void setTitle(int titleId) {

        TextView textView = this.findViewById(R.id.title);
        if (textView == null) {
            return;
        }
        String str = getResources().getString(titleId);
        textView.setText(BoldSpanUtil.getDefaultSpanString(mContext, str));

        this.findViewById(R.id.btn_back).setOnClickListener(v -> mContext.onBackPressed());
    }

    /**
     * Shows or hides rl_action_bar and points btn_back at AppCompatActivity's own onBackPressed,
     * so a subclass override of onBackPressed is bypassed here, unlike the listener set in
     * setTitle. Does nothing if the layout lacks the bar.
     */
    public void showToolbar(boolean show) {
        RelativeLayout actionBar = this.findViewById(R.id.rl_action_bar);
        if (actionBar != null) {
            actionBar.setVisibility(show ? View.VISIBLE : View.GONE);
            ImageButton btn = this.findViewById(R.id.btn_back);
            btn.setOnClickListener(v -> {
                BaseActivity.super.onBackPressed();
            });
        }
    }

    public TextView getActionTextView() {
        return this.findViewById(R.id.tv_action);
    }

    public TextView getTitleTextView() {
        return this.findViewById(R.id.title);
    }

    /**
     * Forwards each item to receiveEvent; errors and completion are ignored, so the end of the
     * stream passes silently.
     */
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
}
