/*
 * Hands out Retrofit service proxies that use Gson conversion and RxJava2 call adapters over one
 * shared OkHttp client. The Retrofit instance is cached and rebuilt only when
 * DataModel.getUrlApi() returns a base URL different from the one it was built with.
 */
package cn.velvirio.esubao.net;

import android.content.Context;

import cn.velvirio.esubao.bean.user.DataModel;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 返回 RxJava2 Observable 的 Retrofit 创建工具类。
 * 接口地址取 DataModel.getUrlApi()；地址变化后（切换服务器）下一次 create 会按新地址重建。
 */
public class RxRetrofitWrapper {

    private static volatile RxRetrofitWrapper instance;

    private final OkHttpClient client;
    private Retrofit mRetrofit;
    /** 创建 mRetrofit 时的接口地址 */
    private String mBaseUrl;

    private RxRetrofitWrapper() {
        // The 5-second connect, read and write limits apply to every service created through this
        // wrapper.
        client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    public static RxRetrofitWrapper getInstance(Context context) {
        if (instance == null) {
            synchronized (RxRetrofitWrapper.class) {
                if (instance == null) {
                    instance = new RxRetrofitWrapper();
                }
            }
        }
        return instance;
    }

    public <T> T create(Class<T> service) {
        return getRetrofit().create(service);
    }

    /**
     * Synchronized, so concurrent create calls cannot build two Retrofit instances or see
     * mRetrofit and mBaseUrl out of step. Services created before a URL change keep the old base
     * URL.
     */
    private synchronized Retrofit getRetrofit() {
        String baseUrl = DataModel.getUrlApi();
        if (mRetrofit == null || !baseUrl.equals(mBaseUrl)) {
            mRetrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            mBaseUrl = baseUrl;
        }
        return mRetrofit;
    }
}
