/*
 * Callback that receives either a result of type T or a failure message.
 */
package cn.velvirio.sc_network;

/**
 OnHttpResponseCallBack<T><br>
 网络请求返回数据监听
 */

public interface OnHttpResponseCallBack<T> {
    void onSuccess(T t);

    void onFailure(String message);
}
