/*
 * Declares the backend endpoints as Retrofit methods; each takes a prepared JSON request body and
 * emits the reply envelope, so callers read status and data from BaseResponseBean. Inputs go only
 * through the body; no path or query parameters are declared. The paths have no leading slash, so
 * Retrofit resolves them under the base URL the network layer was built with, and nothing is sent
 * until the Observable is subscribed.
 */
package api;

import com.caltafen.xljm.bean.BaseResponseBean;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The app's backend calls: every one is a POST of a JSON body that answers the common envelope.
 */
public interface ApiService {

    /**
     * HomeActivity posts the bare createParams body here and expects status "200" with the user's
     * fields in data.
     */
    @POST("user/info")
    Observable<BaseResponseBean> userInfo(@Body RequestBody body);

    @POST("user/logout")
    Observable<BaseResponseBean> logoutAccount(@Body RequestBody body);

    @POST("user/energy")
    Observable<BaseResponseBean> updateEnergy(@Body RequestBody body);

    @POST("user/config")
    Observable<BaseResponseBean> getUserConfig(@Body RequestBody body);

    @POST("question/list")
    Observable<BaseResponseBean> getQuestionList(@Body RequestBody body);

    /**
     * AnswerRecorder sends questionId and answerId here and reads a balance from data.
     */
    @POST("question/answer")
    Observable<BaseResponseBean> answer(@Body RequestBody body);

    @POST("question/answerCount")
    Observable<BaseResponseBean> getAnswerCount(@Body RequestBody body);

    @POST("collect/check")
    Observable<BaseResponseBean> checkCollected(@Body RequestBody body);

    @POST("collect/toggle")
    Observable<BaseResponseBean> toggleCollect(@Body RequestBody body);

    @POST("collect/list")
    Observable<BaseResponseBean> getCollectList(@Body RequestBody body);

    @POST("jackpot/info")
    Observable<BaseResponseBean> jackpotInfo(@Body RequestBody body);

    @POST("jackpot/rank")
    Observable<BaseResponseBean> jackpotRank(@Body RequestBody body);

    @POST("withdraw/goods")
    Observable<BaseResponseBean> goodsList(@Body RequestBody body);

    @POST("withdraw/takePackage")
    Observable<BaseResponseBean> takePackage(@Body RequestBody body);

    @POST("withdraw/balance")
    Observable<BaseResponseBean> balance(@Body RequestBody body);

    @POST("withdraw/notice")
    Observable<BaseResponseBean> notice(@Body RequestBody body);

    @POST("withdraw/messages")
    Observable<BaseResponseBean> messages(@Body RequestBody body);

    /**
     * Method names need not match paths: withdraw posts to withdraw/apply, goodsList to
     * withdraw/goods and takePrize to withdraw/prize.
     */
    @POST("withdraw/apply")
    Observable<BaseResponseBean> withdraw(@Body RequestBody body);

    /**
     * WithdrawRecordActivity reads data.list, an array of objects with amount, time and status.
     */
    @POST("withdraw/records")
    Observable<BaseResponseBean> withdrawRecords(@Body RequestBody body);

    @POST("withdraw/prize")
    Observable<BaseResponseBean> takePrize(@Body RequestBody body);

    @POST("feedback")
    Observable<BaseResponseBean> feedback(@Body RequestBody body);

    @POST("subsidy/list")
    Observable<BaseResponseBean> fetchSubsidyList(@Body RequestBody body);

    @POST("subsidy/take")
    Observable<BaseResponseBean> takeSubsidy(@Body RequestBody body);

    @POST("share/stats")
    Observable<BaseResponseBean> getIncomeStats(@Body RequestBody body);

    @POST("share/users")
    Observable<BaseResponseBean> getShareUsers(@Body RequestBody body);

    @POST("share/bind")
    Observable<BaseResponseBean> bindInviteCode(@Body RequestBody body);

    @POST("share/records")
    Observable<BaseResponseBean> getIncomeRecords(@Body RequestBody body);

    @POST("game/info")
    Observable<BaseResponseBean> getLiteGameInfo(@Body RequestBody body);

    @POST("game/reward")
    Observable<BaseResponseBean> receiveLiteGameReward(@Body RequestBody body);

    /**
     * These three share the dk/ prefix, unlike the other paths.
     */
    @POST("dk/live/list")
    Observable<BaseResponseBean> getLiveList(@Body RequestBody body);

    @POST("dk/live/link")
    Observable<BaseResponseBean> getLiveLink(@Body RequestBody body);

    @POST("dk/order/list")
    Observable<BaseResponseBean> getOrderSellList(@Body RequestBody body);

    /**
     * AdEventTracker sends its event nested under "event" in the body.
     */
    @POST("event/report")
    Observable<BaseResponseBean> reportEvent(@Body RequestBody body);
}
