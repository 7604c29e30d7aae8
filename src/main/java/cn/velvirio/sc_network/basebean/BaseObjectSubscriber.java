/*
 * Base RxJava observer for object responses. Only code 0 reaches onSuccess. Any other code goes to
 * onFailure with the response message, or a fixed "upload failed, try again later" text when the
 * message is empty, and then the subscription is disposed. Stream errors are mapped through
 * ExceptionHandle.handleException. Unlike the chat variant, onFailure is abstract, so each
 * subclass decides how failures are shown.
 */
package cn.velvirio.sc_network.basebean;

import android.text.TextUtils;

import cn.velvirio.sc_network.exception.ExceptionHandle;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 subscriber基类，封装统一的处理
 */

public abstract class BaseObjectSubscriber<T extends BaseObjectResponse> implements Observer<T> {

    private static final String TAG = BaseObjectSubscriber.class.getCanonicalName();
    private Disposable d; //可以用于取消注册的监听者
    @Override
    public void onSubscribe(Disposable d) {
        onStart(d);
        this.d = d;
    }

    @Override
    public void onNext(T t) {
        if(t.getCode() == 0){
            onSuccess(t);
        } else {
            // TextUtils.isEmpty treats both null and "" as empty, so a missing message also gets
            // the fallback text.
            if(!TextUtils.isEmpty(t.getMessage())){
                onFailure(t.getMessage());
            } else {
                onFailure("上传失败，请稍后再试");
            }
            d.dispose();
            return;
        }
    }

    @Override
    public void onError(Throwable e) {
        onFailure(ExceptionHandle.handleException(e));
        d.dispose(); //请求失败时，取消该事件
        e.printStackTrace();
    }

    @Override
    public void onComplete() {
        onFinish();
    }

    protected abstract void onFailure(String err) ;

    protected void onStart(Disposable d) {
    }

    /**
     * 请求完成时
     */
    protected void onFinish(){
    }

    /**
     * 当请求结果为期望的结果
     * @param t 返回的数据
     */
    protected abstract void onSuccess(T t);

}
