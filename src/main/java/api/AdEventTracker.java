/*
 * Builds an event object from an action, label, position and page, nests it in a request body and
 * posts it to the report endpoint without waiting for any result.
 */
package api;

import android.app.Activity;

import com.caltafen.xljm.bean.BaseResponseBean;
import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;

import org.json.JSONObject;

import log.LogUtils;
import util.JsonUtils;

/**
 * Posts screen opens, ad clicks and taps to event/report; a failure is only logged.
 */
public class AdEventTracker {

    public static void register(Activity activity) {
        // A screen open is recorded with the full class name as label and the package-relative
        // class name as page.
        trackEvent("open", activity.getClass().getName(), null, activity.getLocalClassName());
    }

    public static void report(String codeId, String type, String page) {
        // The ad code id travels as the label, and the caller's type becomes the action.
        trackEvent(type, codeId, null, page);
    }

    public static void trackEvent(String action, String label, String pos, String page) {
        JSONObject event = new JSONObject();
        try {
            event.put("action", action);
            event.put("label", label);
            // Putting a null value with org.json removes the key, so events from register and
            // report carry no pos.
            event.put("pos", pos);
            event.put("page", page);
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(event);
    }

    /** Sends one event with the common fields, fire and forget. */
    public static void post(JSONObject event) {
        JSONObject body = JsonUtils.createParams();
        try {
            // The event sits nested under "event" next to whatever createParams put in.
            body.put("event", event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NetworkApi.createService(ApiService.class)
                .reportEvent(JsonUtils.toRequestBody(body))
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                    }

                    @Override
                    public void onFail(Throwable e) {
                        LogUtils.log("AdEventTracker", e.toString());
                    }
                }));
    }
}
