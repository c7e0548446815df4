// A plain stand-in for the app-update library (update.UpdateManager), written for this project.
// It reads {versionName, versionCode, updateContent, downloadUrl} and asks in a dialog; confirming
// opens downloadUrl with ACTION_VIEW. Nothing is downloaded or installed here.
package update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class UpdateManager {
    private final Activity activity;
    private final String json;

    private UpdateManager(Activity activity, String json) {
        this.activity = activity;
        this.json = json;
    }

    public static UpdateManager create(Activity activity, String json) {
        return new UpdateManager(activity, json);
    }

    public UpdateManager setRetryCount(int retryCount) {
        return this;
    }

    public UpdateManager setScale(float scale) {
        return this;
    }

    public UpdateManager setAutoInstall(boolean autoInstall) {
        return this;
    }

    public void update() {
        JSONObject info;
        try {
            info = new JSONObject(json);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad update json", e);
        }
        String url = info.optString("downloadUrl");
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + info.optString("versionName"))
                .setMessage(info.optString("updateContent"))
                .setPositiveButton("立即更新", (d, w) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                .setNegativeButton("以后再说", null)
                .show();
    }
}
