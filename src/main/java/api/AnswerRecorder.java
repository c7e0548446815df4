/*
 * Right and wrong answers bump separate UserSession counters, then take the same path: the
 * question and answer ids go to the answer endpoint, and a balance in the reply replaces the
 * stored one.
 */
package api;

import com.caltafen.xljm.bean.BaseResponseBean;
import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;

import config.UserSession;

import org.json.JSONObject;

import log.LogUtils;
import util.JsonUtils;

/**
 * Counts each answer in the session, sends it to question/answer and keeps the balance it replies.
 */
public class AnswerRecorder {

    public static void recordRight(Long questionId, Long answerId) {
        // The count rises before the request is sent and is not undone if the request fails.
        UserSession.correctCount++;
        send(questionId, answerId);
    }

    public static void recordWrong(Long questionId, Long answerId) {
        UserSession.wrongCount++;
        send(questionId, answerId);
    }

    private static void send(Long questionId, Long answerId) {
        JSONObject params = JsonUtils.createParams();
        try {
            params.put("questionId", questionId);
            params.put("answerId", answerId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NetworkApi.createService(ApiService.class)
                .answer(JsonUtils.toRequestBody(params))
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        Integer balance = JsonUtils.getInt(JsonUtils.getData(bean), "balance");
                        // A null balance leaves UserSession.balance as it was.
                        if (balance != null) {
                            UserSession.balance = balance;
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        // A failure is only logged, so the server may miss an answer that the
                        // local counters already include.
                        LogUtils.log("AnswerRecorder", e.toString());
                    }
                }));
    }
}
