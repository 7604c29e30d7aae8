package cn.velvirio.esubao.net;

import android.content.Context;
import android.util.Log;

import cn.velvirio.esubao.bean.user.DataModel;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit网络请求创建工具类
 */

public class RetrofitWrapper {
    /**
     * Shared process-wide instance, created lazily by getInstance.
     */
    private static RetrofitWrapper instance;
    private Retrofit mRetrofit;
    private Context mContext;
    private OkHttpClient client;
    /**
     * Reads the base URL from DataModel once, at construction. Later URL changes take effect only
     * through getInstance with rebuild set to true. Retrofit requires the base URL to end in "/".
     */
    public RetrofitWrapper(Context context){
        this.mContext = context;
    createClient();
    String baseUrl = DataModel.getUrlApi();
    mRetrofit = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build();
    }

    private void createClient(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.e("RetrofitWrapper",message);
            }
        });
        // 请求中含有token和密码，不写入日志
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        // Every connect, read and write phase has its own 5-second limit.
        client = builder.addInterceptor(logging)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5,TimeUnit.SECONDS)
                .writeTimeout(5,TimeUnit.SECONDS)
                .build();
    }



    public static RetrofitWrapper getInstance(Context context){
        if (instance == null){
            synchronized (RetrofitWrapper.class){
                if (instance == null){
                    // Stores the application context, so the singleton does not hold on to the
                    // caller's activity.
                    instance = new RetrofitWrapper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * With rebuild set to true, this rebuilds the Retrofit with the current DataModel URL and reuses
     * the same OkHttpClient. Services already obtained from create keep pointing at the old URL.
     */
    public static RetrofitWrapper getInstance(Context context, boolean rebuild){
        if (instance == null){
            synchronized (RetrofitWrapper.class){
                if (instance == null){
                    instance = new RetrofitWrapper(context.getApplicationContext());
                }
            }
        }
        // 重新按当前的接口地址创建Retrofit
        if (rebuild){
            String baseUrl = DataModel.getUrlApi();
            instance.mRetrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(instance.client)
                    .build();
        }
        return instance;
    }

    public <T> T create(final Class<T> service){
        return mRetrofit.create(service);
    }
    /**
     * Builds a one-off Retrofit for this URL on the shared client and leaves the singleton
     * unchanged. The URL must end in "/".
     */
    public <T> T createByURL(final Class<T> service,String url){
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build().create(service);
    }

}
