/*
 * Checks how the app's network layer reports failures, using the local test server that
 * ScreenTestBase provides as server. The call helper sends one jackpot/rank request through
 * NetworkApi and a BaseObserver, waits until onSuccess or onFail has run, and returns the
 * ExceptionHandle.ResponseThrowable. Each step therefore arms the server's next answer before
 * calling. The screen test checks the toast JackpotRankActivity shows for each kind of refusal.
 * The last test reads the ad stub's log to check that QuestionActivity destroys its full-screen ad
 * when it is torn down.
 */
package com.zenrotor.baselib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltafen.xljm.MyApplication;
import com.caltafen.xljm.ScreenTestBase;
import com.caltafen.xljm.bean.BaseResponseBean;
import com.caltafen.xljm.ui.JackpotRankActivity;
import com.caltafen.xljm.ui.QuestionActivity;
import com.zenrotor.baselib.net.errorhandler.ExceptionHandle;
import com.zenrotor.baselib.net.observer.BaseObserver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import api.ApiService;
import config.AppChannel;
import config.UserSession;
import util.JsonUtils;

public class NetworkApiTest extends ScreenTestBase {

    /** Calls jackpot/rank through the app's network layer; returns the error given to onFail, or null. */
    private ExceptionHandle.ResponseThrowable call() {
        // A one-slot array is used because the anonymous observer can only write to an effectively
        // final local; either callback fills it, and waitFor polls it.
        Object[] result = new Object[1];
        NetworkApi.createService(ApiService.class).jackpotRank(JsonUtils.toRequestBody(JsonUtils.createParams()))
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        result[0] = bean;
                    }

                    @Override
                    public void onFail(Throwable e) {
                        result[0] = e;
                    }
                }));
        waitFor(() -> result[0] != null);
        // Null means onSuccess ran, and the tests read .code at once, so a success where a failure
        // was expected ends in a NullPointerException.
        return result[0] instanceof Throwable ? (ExceptionHandle.ResponseThrowable) result[0] : null;
    }

    private void pointAt(String url) {
        // The URL is set before init so that NetworkApi is rebuilt against it; it stays changed
        // for the rest of the test, which is why both pointAt steps come last.
        AppChannel.serverUrl = url;
        NetworkApi.init((MyApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void errorsReachOnFailWithCodeAndMessage() {
        server.failNext("jackpot/rank", 500, "服务器繁忙");
        ExceptionHandle.ResponseThrowable e = call();
        assertEquals(500, e.code);
        assertEquals("服务器繁忙", e.getMessage());

        // With a null message the server leaves the message field out, and the app must turn that
        // into an empty string, not null.
        server.failNext("jackpot/rank", 503, null);
        e = call();
        assertEquals(503, e.code);
        assertEquals("", e.getMessage());

        // The next answer is the cut-off body {"status": and must surface as PARSE_ERROR.
        server.breakNext("jackpot/rank");
        assertEquals(ExceptionHandle.PARSE_ERROR, call().code);

        // No route exists under the extra missing/ segment, so the server answers HTTP 404.
        pointAt(server.url() + "missing/");
        assertEquals(ExceptionHandle.HTTP_ERROR, call().code);

        pointAt("http://localhost:1/");
        assertEquals(ExceptionHandle.NETWORK_ERROR, call().code);
    }

    @Test
    public void screenShowsFailureOrServerMessage() {
        server.failNext("jackpot/rank", 500, "服务器繁忙");
        start(JackpotRankActivity.class);
        waitFor(() -> "加载数据失败".equals(ShadowToast.getTextOfLatestToast()));

        // A 500 gives the generic failure toast, while a 400 shows the server's own message, and a
        // 400 without one falls back to 网络异常009.
        server.failNext("jackpot/rank", 400, "排行维护中");
        start(JackpotRankActivity.class);
        waitFor(() -> "排行维护中".equals(ShadowToast.getTextOfLatestToast()));

        server.failNext("jackpot/rank", 400, null);
        start(JackpotRankActivity.class);
        waitFor(() -> "网络异常009".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void quizAdIsDestroyedWithItsScreen() {
        // This is set before the screen is built, because the wait below relies on an ad being
        // shown.
        UserSession.configSwitch = "OPEN";
        ActivityController<QuestionActivity> quiz = Robolectric.buildActivity(QuestionActivity.class).setup();
        waitFor(() -> adLog().contains("show "));
        quiz.pause().stop().destroy();
        // The ad stub logs "destroy <codeId> <screen class>" when an ad's mediation manager is
        // destroyed.
        assertTrue(adLog().contains("destroy 900000001 QuestionActivity"));
    }
}
