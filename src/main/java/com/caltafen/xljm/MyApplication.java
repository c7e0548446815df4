/*
 * Application entry that sets up the channel config and then the network layer, and gives that
 * layer its base URL, version values and debug flag through INetworkRequiredInfo.
 */
package com.caltafen.xljm;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.zenrotor.baselib.net.INetworkRequiredInfo;
import com.zenrotor.baselib.net.NetworkApi;

import config.AppChannel;

/**
 * Sets up the network layer, pointed at AppChannel.serverUrl, and keeps the last known location.
 */
public class MyApplication extends Application implements INetworkRequiredInfo {

    /** The last known location where the user allowed it, else null. */
    public static Location location;

    @Override
    public void onCreate() {
        super.onCreate();
        // AppChannel goes first so the values the getters below read from it are set before the
        // network layer starts.
        AppChannel.init(this);
        NetworkApi.init(this);
        // Without coarse location granted, location stays null; getLastKnownLocation may also give
        // null when the provider has no fix.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
    }

    @Override
    public String getAppVersionName() {
        return AppChannel.versionName;
    }

    @Override
    public String getAppVersionCode() {
        return String.valueOf(AppChannel.versionCode);
    }

    @Override
    public boolean isDebug() {
        // True when the manifest's debuggable bit is set, as in debug builds.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public Application getApplicationContext() {
        return this;
    }

    @Override
    public String getBaseUrl() {
        return AppChannel.serverUrl;
    }
}
