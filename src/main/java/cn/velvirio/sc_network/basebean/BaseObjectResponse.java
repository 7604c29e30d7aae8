package cn.velvirio.sc_network.basebean;

/**
 * 返回单个对象的响应：{code, message, data}
 *
 * @param <T> data 的类型
 */
public class BaseObjectResponse<T> extends BaseChatResponse {

    private T data;

    public T getData() {
        return data;
    }
}
