// Stand-in for okhttputils (com.zhy.http.okhttp), which no registry serves: GET requests through OkHttp with per-call timeouts, reported to a StringCallback on the main thread.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpUtils {
    private static final OkHttpUtils INSTANCE = new OkHttpUtils();
    /** Host name -> base URL (scheme, host, port) that requests for that host go to instead. */
    private static final Map<String, HttpUrl> sRedirects = new ConcurrentHashMap<>();

    private final OkHttpClient mOkHttpClient = new OkHttpClient();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private OkHttpUtils() {
    }

    public static OkHttpUtils getInstance() {
        return INSTANCE;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    /**
     * Sends every later request for host to baseUrl instead (e.g. redirectHost("api.weixin.qq.com",
     * "http://127.0.0.1:8080")): scheme, host and port come from baseUrl, path and query stay. A
     * null baseUrl removes the redirection for host.
     */
    public static void redirectHost(String host, String baseUrl) {
        if (baseUrl == null) {
            sRedirects.remove(host);
            return;
        }
        HttpUrl base = HttpUrl.parse(baseUrl);
        if (base == null) {
            throw new IllegalArgumentException("Not an http(s) URL: " + baseUrl);
        }
        sRedirects.put(host, base);
    }

    static HttpUrl applyRedirect(HttpUrl url) {
        HttpUrl base = sRedirects.get(url.host());
        if (base == null) {
            return url;
        }
        return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    /** Cancels the calls tagged tag: none, as GetBuilder sets no tag. */
    public void cancelTag(Object tag) {
    }

    public static class GetBuilder {
        private String mUrl;

        public GetBuilder url(String url) {
            mUrl = url;
            return this;
        }

        /** Throws IllegalArgumentException for a missing or non-http(s) URL, as OkHttp does. */
        public RequestCall build() {
            HttpUrl url = mUrl == null ? null : HttpUrl.parse(mUrl);
            if (url == null) {
                throw new IllegalArgumentException("Not an http(s) URL: " + mUrl);
            }
            return new RequestCall(new Request.Builder().url(url).get().build());
        }
    }

    public static class RequestCall {
        private final Request mRequest;
        private long mConnTimeOut;
        private long mReadTimeOut;
        private long mWriteTimeOut;

        RequestCall(Request request) {
            mRequest = request;
        }

        /** Milliseconds; 0 keeps OkHttp's default. */
        public RequestCall connTimeOut(long connTimeOut) {
            mConnTimeOut = connTimeOut;
            return this;
        }

        public RequestCall readTimeOut(long readTimeOut) {
            mReadTimeOut = readTimeOut;
            return this;
        }

        public RequestCall writeTimeOut(long writeTimeOut) {
            mWriteTimeOut = writeTimeOut;
            return this;
        }

        /**
         * Sends the request in the background. On the main thread: onBefore first, then onResponse
         * (2xx) or onError, then onAfter.
         */
        public void execute(final StringCallback callback) {
            final int id = 0;
            final Handler handler = INSTANCE.mMainHandler;

            OkHttpClient client = INSTANCE.mOkHttpClient;
            if (mConnTimeOut > 0 || mReadTimeOut > 0 || mWriteTimeOut > 0) {
                OkHttpClient.Builder builder = client.newBuilder();
                if (mConnTimeOut > 0) {
                    builder.connectTimeout(mConnTimeOut, TimeUnit.MILLISECONDS);
                }
                if (mReadTimeOut > 0) {
                    builder.readTimeout(mReadTimeOut, TimeUnit.MILLISECONDS);
                }
                if (mWriteTimeOut > 0) {
                    builder.writeTimeout(mWriteTimeOut, TimeUnit.MILLISECONDS);
                }
                client = builder.build();
            }
            final Request request = mRequest.newBuilder().url(applyRedirect(mRequest.url())).build();

            handler.post(() -> callback.onBefore(request, id));

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    sendError(call, toReported(e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            sendError(call, new IOException("request failed, response code is: " + response.code()));
                            return;
                        }
                        ResponseBody body = response.body();
                        final String string = body == null ? "" : body.string();
                        handler.post(() -> {
                            callback.onResponse(string, id);
                            callback.onAfter(id);
                        });
                    } catch (IOException e) {
                        sendError(call, toReported(e));
                    } finally {
                        response.close();
                    }
                }

                private void sendError(Call call, Exception e) {
                    handler.post(() -> {
                        callback.onError(call, e, id);
                        callback.onAfter(id);
                    });
                }
            });
        }

        /** Any timeout (connect, read, write or call) is reported with the message "timeout". */
        private static Exception toReported(IOException e) {
            boolean timeout = e instanceof SocketTimeoutException
                    || (e instanceof InterruptedIOException && "timeout".equals(e.getMessage()));
            if (timeout && !"timeout".equals(e.getMessage())) {
                SocketTimeoutException reported = new SocketTimeoutException("timeout");
                reported.initCause(e);
                return reported;
            }
            return e;
        }
    }
}
