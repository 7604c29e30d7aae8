package cn.velvirio.esubao.bean.base;

/**
 * 接口返回：{code, message, data}，code 为 0 表示成功
 *
 * @param <T> data 的类型
 */
public class BaseBean<T> {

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
