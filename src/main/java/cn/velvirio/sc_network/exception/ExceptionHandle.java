/*
 * Turns a request failure into a Chinese message for the user. HTTP errors are matched by status
 * code and the code is appended, e.g. 404 gives "请求的地址不存在（404）". Other failures are grouped by
 * exception type in a fixed order: timeouts, connection failures, then parse errors. Anything
 * unmatched, including null, gets the generic message.
 */
package cn.velvirio.sc_network.exception;

import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;

import org.json.JSONException;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;

import retrofit2.HttpException;

/**
 * 把网络请求的异常转换成给用户看的提示
 */
public class ExceptionHandle {

    private static final int UNAUTHORIZED = 401;
    private static final int FORBIDDEN = 403;
    private static final int NOT_FOUND = 404;
    private static final int REQUEST_TIMEOUT = 408;
    private static final int INTERNAL_SERVER_ERROR = 500;
    private static final int BAD_GATEWAY = 502;
    private static final int SERVICE_UNAVAILABLE = 503;
    private static final int GATEWAY_TIMEOUT = 504;

    public static String handleException(Throwable e) {
        if (e instanceof HttpException) {
            // Only HttpException carries a status code; every message in this switch ends with
            // that code in full-width brackets.
            int code = ((HttpException) e).code();
            switch (code) {
                case UNAUTHORIZED:
                    return "登录已失效，请重新登录（" + code + "）";
                case FORBIDDEN:
                    return "没有访问权限（" + code + "）";
                case NOT_FOUND:
                    return "请求的地址不存在（" + code + "）";
                case REQUEST_TIMEOUT:
                // 408 and 504 share the timeout message.
                case GATEWAY_TIMEOUT:
                    return "服务器响应超时，请稍后再试（" + code + "）";
                case INTERNAL_SERVER_ERROR:
                case BAD_GATEWAY:
                case SERVICE_UNAVAILABLE:
                    return "服务器繁忙，请稍后再试（" + code + "）";
                // Codes without a case, e.g. 429, get a generic network error with the code.
                default:
                    return "网络错误（" + code + "）";
            }
        } else if (e instanceof SocketTimeoutException || e instanceof InterruptedIOException) {
            // OkHttp 的整体超时也是 InterruptedIOException
            return "连接超时，请检查网络稍后再试";
        } else if (e instanceof ConnectException || e instanceof UnknownHostException
                || e instanceof NoRouteToHostException) {
            // Host unreachable, DNS failure or connection refused all give the same "check the
            // network" message.
            return "连接服务器失败，请检查网络";
        } else if (e instanceof JsonParseException || e instanceof MalformedJsonException
                || e instanceof JSONException || e instanceof ParseException) {
            // MalformedJsonException is an IOException but not an InterruptedIOException, so it
            // passes the branches above and lands here.
            return "数据解析错误";
        }
        // Also reached when e is null, since instanceof is false for null.
        return "未知错误，请稍后再试";
    }
}
