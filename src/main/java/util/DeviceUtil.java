/*
 * Reads the Wi-Fi MAC address from the network interfaces and adds the device model, brand and OS
 * release to a JSON object.
 */
package util;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceUtil {

    /** The Wi-Fi MAC address, or Android's placeholder when it cannot be read. */
    public static String getMac(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Only the interface named wlan0 counts, and only when it reports a hardware
                // address.
                if ("wlan0".equals(ni.getName()) && mac != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two upper-case hex digits, with a colon before every
                        // one but the first, so six bytes give 17 characters.
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned when there is no wlan0 with an address, or when reading the interfaces throws.
        return "02:00:00:00:00:00";
    }

    /**
     * Adds the fields to the given object in place and returns that same object, so calls can be
     * chained.
     */
    public static JSONObject addDeviceInfo(JSONObject json) throws Exception {
        json.put("model", Build.MODEL);
        json.put("brand", Build.BRAND);
        json.put("osVersion", Build.VERSION.RELEASE);
        return json;
    }
}
