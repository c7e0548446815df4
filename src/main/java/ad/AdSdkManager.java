/*
 * Hands out the ad SDK's shared manager through one static accessor.
 */
package ad;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class AdSdkManager {

    public static TTAdManager getAdManager() {
        return TTAdSdk.getAdManager();
    }
}
