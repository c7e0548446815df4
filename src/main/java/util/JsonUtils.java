/*
 * Builds the JSON request bodies the app posts and reads values out of reply data. Each request
 * starts from createParams, which adds the user id and channel; toRequestBody sends it as UTF-8
 * JSON. Replies come as a Gson tree, so getData reparses the data object as org.json. The getters
 * then turn an absent key, a JSON null and a null object into a null result.
 */
package util;

import android.app.Activity;

import com.caltafen.xljm.bean.BaseResponseBean;

import config.AppChannel;
import config.UserSession;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds request bodies and reads reply values; a missing value reads as null.
 */
public class JsonUtils {

    /** The fields every request carries. */
    public static JSONObject createParams() {
        // While userId is null, org.json leaves the key out, so the body carries only the channel.
        JSONObject json = new JSONObject();
        try {
            json.put("userId", UserSession.userId);
            json.put("channel", AppChannel.channel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject newJsonObject() {
        return new JSONObject();
    }

    /** createParams() once a user is loaded, else null (and, with showTip, a toast). */
    public static JSONObject createUserParams(Activity activity, boolean showTip) {
        // Returns null with no user, so callers must check before they post.
        if (UserSession.userId == null) {
            if (showTip) {
                ToastUtil.show(activity, "请先登录");
            }
            return null;
        }
        return createParams();
    }

    public static RequestBody toRequestBody(JSONObject json) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
    }

    /** The reply's data object, or null. */
    public static JSONObject getData(BaseResponseBean bean) {
        // The data must be a JSON object; an array, a primitive or a missing field gives null.
        if (bean == null || bean.data == null || !bean.data.isJsonObject()) {
            return null;
        }
        // Reparses Gson's text form as an org.json object; a parse failure also gives null.
        return parse(bean.data.toString());
    }

    public static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A key that is absent and a key holding JSON null are treated alike, so the getters below
     * return null instead of opt's defaults of 0, "" or false.
     */
    private static boolean has(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key);
    }

    public static String getString(JSONObject json, String key) {
        // A value of another type comes back as its text, for example a number 5 as "5".
        return has(json, key) ? json.optString(key) : null;
    }

    public static Integer getInt(JSONObject json, String key) {
        // A present value that is not numeric reads as 0, not null.
        return has(json, key) ? json.optInt(key) : null;
    }

    public static Long getLong(JSONObject json, String key) {
        return has(json, key) ? json.optLong(key) : null;
    }

    public static Boolean getBoolean(JSONObject json, String key) {
        return has(json, key) ? json.optBoolean(key) : null;
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        return has(json, key) ? json.optJSONArray(key) : null;
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        return has(json, key) ? json.optJSONObject(key) : null;
    }

    /**
     * Null and "" both count as empty.
     */
    public static Boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
