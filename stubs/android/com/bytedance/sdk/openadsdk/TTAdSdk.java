// A plain stand-in for the ad SDK (com.bytedance.sdk.openadsdk), written for this project.
// A load and a show answer at once on the main thread; there is no video and no network.
// Log lines (tag TTAdSdkStub): "load|show|destroy <codeId> <screen class name>".
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class TTAdSdk {
    static final String TAG = "TTAdSdkStub";

    public static TTAdManager getAdManager() {
        return context -> (slot, listener) -> {
            String screen = context.getClass().getSimpleName();
            Log.d(TAG, "load " + slot.codeId + " " + screen);
            Ad ad = new Ad(slot.codeId, screen);
            post(() -> {
                listener.onFullScreenVideoAdLoad(ad);
                listener.onFullScreenVideoCached();
                listener.onFullScreenVideoCached(ad);
            });
        };
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // The one ad a load hands out; it is also its own mediation manager.
    static final class Ad implements TTFullScreenVideoAd, TTFullScreenVideoAd.MediationManager {
        private final String codeId;
        private final String screen;
        private FullScreenVideoAdInteractionListener listener;

        Ad(String codeId, String screen) {
            this.codeId = codeId;
            this.screen = screen;
        }

        @Override
        public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener l) {
            listener = l;
        }

        @Override
        public void showFullScreenVideoAd(Activity activity) {
            Log.d(TAG, "show " + codeId + " " + screen);
            FullScreenVideoAdInteractionListener l = listener;
            if (l == null) {
                return;
            }
            post(() -> {
                l.onAdShow();
                l.onVideoComplete();
                l.onAdClose();
            });
        }

        @Override
        public MediationManager getMediationManager() {
            return this;
        }

        @Override
        public void destroy() {
            Log.d(TAG, "destroy " + codeId + " " + screen);
        }
    }
}
