package cn.velvirio.sc_network.basebean;

/**
 * 返回单个对象的响应：{code, message, data}
 *
 * @param <T> data 的类型
 */
public class BaseObjectResponse<T> extends BaseResponse {

    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
