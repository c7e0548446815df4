/*
 * Builds and caches Retrofit service proxies and wires RxJava pipelines for them. init must run
 * first: it stores the info provider and base URL that getOkHttpClient and getRetrofit read. One
 * lazily built OkHttpClient is shared by every Retrofit instance. applySchedulers moves work to IO
 * and results to the main thread, passes each item through getAppErrorHandler, and turns any
 * failure into the handled exception form.
 */
package com.zenrotor.baselib.net;

import com.zenrotor.baselib.net.errorhandler.ExceptionHandle;
import com.zenrotor.baselib.net.errorhandler.HttpErrorHandler;
import com.zenrotor.baselib.net.interceptor.RequestInterceptor;
import com.zenrotor.baselib.net.interceptor.ResponseInterceptor;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Description: 网络操作典型
 */
public class NetworkApi {
    /**
     * Seconds allowed to open a connection; read and write timeouts stay at OkHttp defaults.
     */
    private static final int CONNECT_TIMEOUT = 10;

    /**
     * Keyed by base URL plus service class name, so one Retrofit exists per pair.
     */
    private static HashMap<String, Retrofit> retrofitHashMap = new HashMap<>();

    private static String mBaseUrl;

    private static INetworkRequiredInfo iNetworkRequiredInfo;

    private static OkHttpClient okHttpClient;

    /**
     * Builds the shared client once and returns the same instance afterwards; this is not
     * synchronized, so concurrent first calls could each build one.
     */
    private static OkHttpClient getOkHttpClient() {

        if (okHttpClient == null) {
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
            // 1024 * 1024 * 100 = 104,857,600 bytes, a 100 MiB HTTP response cache in the app
            // cache directory.
            okHttpClientBuilder.cache(new Cache(iNetworkRequiredInfo.getApplicationContext().getCacheDir(),
                    1024 * 1024 * 100));

            okHttpClientBuilder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);

            // 请求拦截器
            okHttpClientBuilder.addInterceptor(new RequestInterceptor(iNetworkRequiredInfo));

            okHttpClientBuilder.addInterceptor(new ResponseInterceptor());

            // Body-level logging is added only in debug builds. Because it is added last, it sees
            // the request after the two earlier interceptors have handled it.
            if (iNetworkRequiredInfo != null && iNetworkRequiredInfo.isDebug()) {
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                okHttpClientBuilder.addInterceptor(loggingInterceptor);
            }



            okHttpClient = okHttpClientBuilder.build();
        }
        return okHttpClient;
    }

    private static Retrofit getRetrofit(Class clz) {
        Retrofit retrofit;
        // The key is mBaseUrl concatenated with the class's full name, so calling init again with
        // a different base URL makes new instances instead of reusing old ones.
        if (retrofitHashMap.get(mBaseUrl + clz.getName()) != null) {
            return retrofitHashMap.get(mBaseUrl + clz.getName());
        }
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(mBaseUrl);
        builder.client(getOkHttpClient());

        // The Gson converter fills models such as BaseResponse through their @SerializedName
        // fields.
        builder.addConverterFactory(GsonConverterFactory.create());

        // Lets service methods return RxJava 2 Observables.
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());

        retrofit = builder.build();
        retrofitHashMap.put(mBaseUrl + clz.getName(), retrofit);
        return retrofit;
    }

    /**
     * 初始化APP 全局变量
     * @param iNetworkInfo
     */
    public static void init(INetworkRequiredInfo iNetworkInfo) {
        iNetworkRequiredInfo = iNetworkInfo;
        // Read once here; later changes to the provider's base URL are not seen until init runs
        // again.
        mBaseUrl = iNetworkInfo.getBaseUrl();
    }

    /**
     * 切换线程、处理返回数据和错误，并让 subscriber 订阅
     *
     * @param subscriber
     * @param <T>
     * @return
     */
    public static <T> ObservableTransformer<T, T> applySchedulers(final Observer<T> subscriber) {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> observable) {
                // map runs after observeOn, so the status check runs on the main thread. A
                // ServerException it throws reaches onErrorResumeNext, which HttpErrorHandler
                // converts.
                Observable handled = observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(getAppErrorHandler())  //这里是返回的数据处理
                        .onErrorResumeNext(new HttpErrorHandler()); //这里是错误时的处理
                // The given observer is subscribed inside the transformer, and the same chain is
                // also returned to the caller of compose.
                handled.subscribe(subscriber);
                return handled;
            }
        };
    }

    /**
     * 创建service
     */
    public static <T> T createService(Class<T> clz) {
        return getRetrofit(clz).create(clz);
    }

    /**
     * 生成Function，用来改变返回数据,判断接口错误信息，抛出异常
     * 这里是返回的数据处理
     * @param <T>
     * @return
     */
    public static <T> Function<T, T> getAppErrorHandler() {
        return new Function<T, T>() {
            @Override
            public T apply(T response) throws Exception {
                // Only BaseResponse items are checked; other types pass through unchanged.
                if (response instanceof BaseResponse) {
                    int resultCode = ((BaseResponse) response).responseStatus.intValue();

                    // Status 503 throws with code 503; status 404 or 200 returns the response as
                    // is. A null message becomes an empty string.
                    if (resultCode >= 500) {
                        ExceptionHandle.ServerException ex = new ExceptionHandle.ServerException();
                        ex.code = ((BaseResponse) response).responseStatus;
                        ex.message = ((BaseResponse) response).responseMessage == null ? "" : ((BaseResponse) response).responseMessage;
                        throw ex;
                    }
                }
                return response;
            }
        };
    }

}
