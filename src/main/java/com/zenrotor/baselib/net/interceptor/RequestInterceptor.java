/*
 * OkHttp interceptor that copies the version name and code from INetworkRequiredInfo into headers
 * on each outgoing request.
 */
package com.zenrotor.baselib.net.interceptor;

import com.zenrotor.baselib.net.INetworkRequiredInfo;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the app's version name and code to every request.
 */
public class RequestInterceptor implements Interceptor {
    private final INetworkRequiredInfo requiredInfo;

    public RequestInterceptor(INetworkRequiredInfo requiredInfo) {
        this.requiredInfo = requiredInfo;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The values are read per request; addHeader keeps any existing header of the same name,
        // and OkHttp rejects a null value.
        Request request = chain.request().newBuilder()
                .addHeader("appVersionName", requiredInfo.getAppVersionName())
                .addHeader("appVersionCode", requiredInfo.getAppVersionCode())
                .build();
        return chain.proceed(request);
    }
}
