/*
 * Sends one prize claim with the common request fields and shows the result as a toast on the
 * given activity.
 */
package task;

import android.app.Activity;

import com.caltafen.xljm.bean.BaseResponseBean;
import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;

import api.ApiService;
import util.JsonUtils;
import util.ToastUtil;

/**
 * Claims the user's prize and tells the server's answer.
 */
public class TaskManager {
    private final Activity activity;

    private TaskManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns a new manager each call, not a shared one; each holds its activity until the reply
     * comes.
     */
    public static TaskManager getInstance(Activity activity) {
        return new TaskManager(activity);
    }

    public void start() {
        NetworkApi.createService(ApiService.class)
                .takePrize(JsonUtils.toRequestBody(JsonUtils.createParams()))
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        // On status "200" the toast text is the "msg" field of the reply's data;
                        // otherwise it is the server's message.
                        String msg = "200".equals(bean.getStatus())
                                ? JsonUtils.getString(JsonUtils.getData(bean), "msg") : bean.getMessage();
                        // A missing or empty text falls back to a fixed network-error toast, so a
                        // toast always shows.
                        ToastUtil.show(activity, JsonUtils.isNotEmpty(msg) ? msg : "网络异常009");
                    }

                    @Override
                    public void onFail(Throwable e) {
                        ToastUtil.show(activity, "领取失败");
                    }
                }));
    }
}
