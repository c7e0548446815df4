/*
 * OkHttp interceptor that logs each request's URL with its elapsed milliseconds.
 */
package com.zenrotor.baselib.net.interceptor;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Logs how long each call took.
 */
public class ResponseInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        long start = System.currentTimeMillis();
        // The timing covers everything after this interceptor; if proceed throws, nothing is
        // logged.
        Response response = chain.proceed(chain.request());
        Log.d("ResponseInterceptor", chain.request().url() + " " + (System.currentTimeMillis() - start) + "ms");
        return response;
    }
}
