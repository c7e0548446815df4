/*
 * Supplies the app details, debug flag, context and base URL that NetworkApi.init stores and later
 * reads.
 */
package com.zenrotor.baselib.net;

import android.app.Application;

/**
 * Description: 创建一个接口提供必要的参数
 */
public interface INetworkRequiredInfo {

    String getAppVersionName();

    String getAppVersionCode();

    boolean isDebug();

    Application getApplicationContext();

    String getBaseUrl();

}
