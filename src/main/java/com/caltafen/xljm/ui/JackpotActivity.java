/*
 * Shows the jackpot screen. On creation it fills the amount, the daily amount and two progress
 * counters from values cached in UserSession, then asks the server for fresh jackpot info. The
 * response is written back into UserSession and the same views are redrawn from it. The jackpot
 * button decides between a toast and the jackpot dialog using those cached values: first amount
 * against lowLimit, then jackpotStatus. When adSwitch is "OPEN" it also loads a full-screen video
 * ad, which showAd can display only after a load callback has stored it. onDestroy releases the
 * ad's mediation manager and the loading helper.
 */
package com.caltafen.xljm.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;
import com.caltafen.xljm.R;
import com.caltafen.xljm.bean.BaseResponseBean;

import config.UserSession;

import ad.AdSdkManager;

import api.AdEventTracker;
import api.ApiService;

import dialog.DialogUtil;

import util.JsonUtils;
import util.LoadingDialog;
import util.ToastUtil;

import okhttp3.RequestBody;

import org.json.JSONObject;

public class JackpotActivity extends BaseActivity {

    /**
     * The four text views are bound in onCreate before initJackpot runs, because its success
     * callback writes into them.
     */
    public TextView amountView;
    public TextView amountDayView;
    public TextView userProgressView;
    public TextView answerProgressView;
    public Button jackpotButton;
    /**
     * Self reference for the anonymous listeners and observers, where `this` would mean the inner
     * object.
     */
    public JackpotActivity activity;
    /**
     * Base context taken in onCreate; the jackpot button's toasts use it.
     */
    public Context context;
    /**
     * Created in onCreate, used for click sounds, and released in onDestroy.
     */
    public LoadingDialog helper = null;

    /**
     * Copied from UserSession when the activity object is built, so a later change to
     * fullScreenAdCodeId does not reach this instance.
     */
    public String adCodeId = UserSession.fullScreenAdCodeId;
    /**
     * Stays null until a load or cache callback delivers an ad; showAd checks it before showing.
     */
    public TTFullScreenVideoAd fullScreenVideoAd;
    public TTAdNative.FullScreenVideoAdListener loadListener;
    public TTFullScreenVideoAd.FullScreenVideoAdInteractionListener interactionListener;

    /**
     * Builds both listener objects. loadAd calls this before loading; the interaction listener is
     * only attached later, in showAd.
     */
    public final void initAdListeners() {
        this.loadListener = new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                Log.d("TMediationSDK_", "InterstitialFull onFullScreenVideoLoaded");
                // Both this callback and the cached callback store the ad they receive, so
                // whichever fires last leaves its ad in the field.
                fullScreenVideoAd = ttFullScreenVideoAd;
            }

            @Override
            public void onFullScreenVideoCached() {
                Log.d("TMediationSDK_", "InterstitialFull onFullScreenVideoCached");
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                Log.d("TMediationSDK_", "InterstitialFull onFullScreenVideoCached");
                fullScreenVideoAd = ttFullScreenVideoAd;
            }

            @Override
            public void onError(int code, String message) {
                // On error the field keeps its previous value, so with no earlier ad showAd only
                // logs.
                Log.d("TMediationSDK_", "InterstitialFull onError code = " + code + " msg = " + message);
            }
        };

        this.interactionListener = new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdVideoBarClick() {
                // getClass() here belongs to the anonymous listener, so the reported name is that
                // inner class, not JackpotActivity itself.
                AdEventTracker.report(adCodeId, "CP", getClass().getName());
                Log.d("TMediationSDK_", "InterstitialFull onAdVideoBarClick");
            }

            @Override
            public void onAdClose() {
                Log.d("TMediationSDK_", "InterstitialFull onAdClose");
            }

            @Override
            public void onAdShow() {
                Log.d("TMediationSDK_", "InterstitialFull onAdShow");
            }

            @Override
            public void onSkippedVideo() {
                Log.d("TMediationSDK_", "InterstitialFull onSkippedVideo");
            }

            @Override
            public void onVideoComplete() {
                Log.d("TMediationSDK_", "InterstitialFull onVideoComplete");
            }
        };
    }

    /**
     * Builds a vertical slot for adCodeId and gets an ad-native object for this activity from
     * AdSdkManager. The result arrives later through loadListener, not as a return value.
     */
    public final void loadAd() {
        AdSlot adSlot = new AdSlot.Builder().setCodeId(this.adCodeId).setOrientation(TTAdConstant.VERTICAL).build();

        TTAdNative adNative = AdSdkManager.getAdManager().createAdNative(this);
        // The listeners must exist before the load call, otherwise a null load listener would be
        // handed to the SDK.
        this.initAdListeners();
        adNative.loadFullScreenVideoAd(adSlot, this.loadListener);
    }

    /**
     * Needs an ad already stored by a load callback. The interaction listener is attached right
     * before showing, so bar clicks are reported.
     */
    public void showAd() {
        if (this.fullScreenVideoAd == null) {
            Log.d("TMediationSDK_", "请先加载广告或等待广告加载完毕后再调用show方法");
        } else {
            this.fullScreenVideoAd.setFullScreenVideoAdInteractionListener(this.interactionListener);
            this.fullScreenVideoAd.showFullScreenVideoAd(this);
        }
    }

    @SuppressLint("CheckResult")
    public void initJackpot(){
        // Until the response arrives, any cached status other than 1 shows the disabled
        // background, while status 1 keeps the layout's own background.
        if (UserSession.jackpotStatus != 1) {
            jackpotButton.setBackgroundResource(R.drawable.button_jackpot_bg_no);
        }
        RequestBody requestBody = JsonUtils.toRequestBody(JsonUtils.createParams());
        NetworkApi.createService(ApiService.class).jackpotInfo(requestBody).compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
            @Override
            public void onSuccess(BaseResponseBean resp) {
                String respCode = resp.getStatus();
                // The status is compared as text, so anything other than "200", including null,
                // takes the error branch.
                if (!"200".equals(respCode)) {
                    String message = resp.getMessage();
                    // When JsonUtils.isNotEmpty rejects the server message, a fixed fallback text
                    // is shown instead.
                    if (!JsonUtils.isNotEmpty(message)) {
                        message = "网络异常009";
                    }
                    ToastUtil.showLong(activity, message);

                } else {
                    JSONObject respBody = JsonUtils.getData(resp);
                    Integer answerCount = JsonUtils.getInt(respBody, "answerCount");
                    Integer userCount = JsonUtils.getInt(respBody, "userCount");
                    Integer lowLimit = JsonUtils.getInt(respBody, "lowLimit");
                    Integer amount = JsonUtils.getInt(respBody, "amount");

                    Integer refUserCount = JsonUtils.getInt(respBody, "refUserCount");
                    Integer answerCountDay = JsonUtils.getInt(respBody, "answerCountDay");
                    Integer jackpotStatus = JsonUtils.getInt(respBody, "jackpotStatus");
                    Integer amountDay = JsonUtils.getInt(respBody, "amountDay");
                    String amountType = JsonUtils.getString(respBody, "amountType");

                    // Storing the values in UserSession makes them the ones the button handler
                    // checks and the next onCreate displays.
                    UserSession.jackpotAnswerCount = answerCount;
                    UserSession.userCount = userCount;
                    UserSession.lowLimit = lowLimit;
                    UserSession.amount = amount;

                    UserSession.refUserCount = refUserCount;
                    UserSession.answerCountDay = answerCountDay;
                    UserSession.jackpotStatus = jackpotStatus;
                    UserSession.amountDay = amountDay;
                    UserSession.amountType = amountType;

                    amountView.setText(String.valueOf(UserSession.amount));
                    amountDayView.setText(String.valueOf(UserSession.amountDay));
                    // Progress reads "current/target"; for example refUserCount 3 and userCount 10
                    // gives "3/10".
                    userProgressView.setText(UserSession.refUserCount+"/"+UserSession.userCount);
                    answerProgressView.setText(UserSession.answerCountDay+"/"+UserSession.jackpotAnswerCount);

                    // Only status 1 gets the active background; 0, 2 and any other value get the
                    // disabled one.
                    if (UserSession.jackpotStatus != 1) {
                        jackpotButton.setBackgroundResource(R.drawable.button_jackpot_bg_no);
                    } else {
                        jackpotButton.setBackgroundResource(R.drawable.button_jackpot_bg);
                    }
                }
            }

            @Override
            public void onFail(Throwable e) {
                e.printStackTrace();
                // On failure the views and UserSession keep their cached values.
                ToastUtil.showLong(activity,"初始化异常");
            }
        }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jackpot);
        this.activity = this;
        this.context = getBaseContext();
        helper = new LoadingDialog(this);

        ImageView backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.playClick();
                activity.finish();
            }
        });

        amountView = findViewById(R.id.jackpot_amount);
        amountDayView = findViewById(R.id.jackpot_amount_day);
        userProgressView = findViewById(R.id.jackpot_user_progress);
        answerProgressView = findViewById(R.id.jackpot_answer_progress);
        jackpotButton = findViewById(R.id.jackpot_btn);

        // Cached values are shown at once so the screen is filled while the request is pending;
        // initJackpot overwrites them on success.
        amountView.setText(String.valueOf(UserSession.amount));
        amountDayView.setText(String.valueOf(UserSession.amountDay));
        userProgressView.setText(UserSession.refUserCount+"/"+UserSession.userCount);
        answerProgressView.setText(UserSession.answerCountDay+"/"+UserSession.jackpotAnswerCount);
        jackpotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.playClick();
                // The amount check comes before the status check. For example, amount 50 with
                // lowLimit 100 shows the limit toast whatever jackpotStatus is.
                if (UserSession.amount < UserSession.lowLimit) {
                    ToastUtil.show(context,"奖励池不能低于"+UserSession.lowLimit+"，请稍后重试");
                }else {
                    if (UserSession.jackpotStatus == 0){
                        ToastUtil.show(context,"不满足开启条件");
                    }else if (UserSession.jackpotStatus == 2){
                        ToastUtil.show(context,"当日已开启，请明天再开启");
                    }else{
                        // Every status other than 0 and 2, including 1, opens the jackpot dialog.
                        DialogUtil.showJackpotDialog(activity.getSupportFragmentManager());
                    }
                }
            }
        });

        Button jackpotRank = findViewById(R.id.jackpot_rank);
        jackpotRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.playClick();
                Intent intent = new Intent(JackpotActivity.this, JackpotRankActivity.class);
                startActivity(intent);
            }
        });

        // The info request always starts; the ad loads only when adSwitch equals "OPEN" exactly.
        initJackpot();
        if ("OPEN".equals(UserSession.adSwitch)) {
            loadAd();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The mediation manager is destroyed only when an ad was stored and it returned a manager.
        if (this.fullScreenVideoAd != null && this.fullScreenVideoAd.getMediationManager() != null) {
            this.fullScreenVideoAd.getMediationManager().destroy();
        }
        if (helper != null) {
            helper.release();
        }
    }

}
