/*
 * Shared network constants: the REST base URL, the token key, and the RxBus tag 404 that
 * BaseChatSubscriber uses to post errors.
 */
package cn.velvirio.sc_network.basebean;

public class Constant {
    public static final String BASE_URL = "http://192.168.101.28:8080/velvirio-core-rest/";

    public static final String OAUTH_URL = "";


    /**
     * http请求错误
     */
    public static final int HTTP_ERROR = 404;

    /**
     * token
     */
    public static final String KEY_TOKEN = "token";


}
