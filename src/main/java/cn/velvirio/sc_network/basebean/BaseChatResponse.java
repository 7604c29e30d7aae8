/*
 * Holds the code and message of a chat response; the fields have no setters, so they are filled
 * reflectively.
 */
package cn.velvirio.sc_network.basebean;

/**
 * 聊天接口的响应：{code, message, data}，data 不在此解析
 */
public class BaseChatResponse extends BaseResponse {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
