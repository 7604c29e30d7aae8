/*
 * Base RxJava observer for chat responses that sorts each emitted response by its code. Code 0 or
 * 1201 goes to the subclass's onSuccess, and any other code goes to onFailure with the response
 * message. Stream errors go to onFailure as the text from ExceptionHandle.handleException. Both
 * failure paths dispose the subscription. By default onFailure broadcasts the message on RxBus
 * under Constant.HTTP_ERROR.
 */
package cn.velvirio.sc_network.basebean;

import cn.velvirio.sc_network.exception.ExceptionHandle;
import cn.velvirio.sc_network.rxbus.RxBus;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 subscriber基类，封装统一的处理
*/

public abstract class BaseChatSubscriber<T extends BaseChatResponse> implements Observer<T> {

    private static final String TAG = BaseChatSubscriber.class.getCanonicalName();
    private Disposable d; //可以用于取消注册的监听者
    @Override
    public void onSubscribe(Disposable d) {
        // onStart runs before the field is assigned, so overrides must use the Disposable they are
        // given, not d.
        onStart(d);
        this.d = d;
    }

    @Override
    public void onNext(T t) {
        // 1201 counts as success here, as well as 0.
        if(t.getCode() == 0 || t.getCode() == 1201){
            onSuccess(t);
        } else {
            onFailure(t.getMessage());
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

    /**
     * 处理请求错误
     */
    protected void onFailure(String err) {
        // The RxBus tag is Constant.HTTP_ERROR, which is 404, so observers of that tag receive
        // every chat failure unless a subclass overrides this.
        RxBus.getInstance().post(Constant.HTTP_ERROR,err);
    }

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
