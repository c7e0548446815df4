/*
 * Turns a user action into a JSON event of key, optional value and the reporting context's class
 * name as "page", and passes it to AdEventTracker.post.
 */
package log;

import android.content.Context;

import org.json.JSONObject;

import api.AdEventTracker;

/**
 * Reports what the user does to event/report.
 */
public class EventReporter {

    public static void report(Context context, String key) {
        report(context, key, null);
    }

    public static void report(Context context, String key, String value) {
        JSONObject event = new JSONObject();
        try {
            event.put("key", key);
            // org.json drops a key whose value is null, so the one-argument report sends no
            // "value" field.
            event.put("value", value);
            event.put("page", context.getClass().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        AdEventTracker.post(event);
    }

    public static void reportLogout(Context context) {
        report(context, "logout");
    }
}
