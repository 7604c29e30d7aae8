/*
 * Base for API clients. The constructor builds an OkHttp client with 20-second connect, read and
 * write timeouts, then a Retrofit instance that uses Gson to convert bodies and RxJava2 to wrap
 * calls. mService is then created from the interface type that the subclass passes as its type
 * argument.
 */
package cn.velvirio.sc_network.http;

import android.content.Context;

import java.lang.reflect.ParameterizedType;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络请求基类：子类声明接口类型 T（如 {@code extends BaseHttp<ApiServer>}），
 * 这里按该类型创建 Retrofit 服务 mService，接口可返回 RxJava2 的 Observable。
 *
 * @param <T> Retrofit 接口类型
 */
public abstract class BaseHttp<T> {

    /**
     * Applied separately to each of connect, read and write, not as one total limit.
     */
    private static final int TIMEOUT_SECONDS = 20;

    /**
     * Assigned once in the constructor, so subclasses can use it as soon as their own constructor
     * body runs.
     */
    protected T mService;

    /**
     * @param context 上下文
     * @param baseUrl 接口根地址，须以 "/" 结尾
     */
    public BaseHttp(Context context, String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        // getClass() returns the runtime subclass, so the type argument read here is the one the
        // concrete subclass declared.
        mService = retrofit.create(getServiceClass());
    }

    /**
     * 从子类声明的泛型参数中取出接口类型
     */
    @SuppressWarnings("unchecked")
    private Class<T> getServiceClass() {
        // The direct superclass must be BaseHttp with a concrete class as its argument; a raw
        // subclass or a further subclass fails the cast here.
        return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
