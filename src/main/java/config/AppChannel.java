package config;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The build's channel and version, and the server the app talks to.
 */
public class AppChannel {
    public static String channel = "XLJM_A1";
    public static String channelCode = "A1";
    public static int versionCode = 1;
    public static String versionName = "1.0.0";
    public static String buildType = "release";
    public static String appLabel = "V" + versionName;
    /** The backend's base URL, ending with a slash. */
    public static String serverUrl = "http://localhost:8080/";

    static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    /** An app asset as text, or null when it cannot be read. */
    public static String readAsset(String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
