/*
 * Runs a prize-wheel screen where a button spins the wheel and, once the spin stops, asks the
 * server for the player's draw state to decide between a wait countdown, a "no more today" notice,
 * or a reward dialog plus a reward claim. Two methods send the same game-info request.
 * refreshTurntableState runs on create and resume and only updates the label, countdown and
 * canDraw. loadTurntableInfo runs after each spin and also acts on the result. Both share canDraw,
 * countDownTimer and the views from bindViews. A spin may also start loading a full-screen video
 * ad that shows itself as soon as it is cached.
 */
package com.caltafen.xljm.ui.game;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;
import com.caltafen.xljm.R;
import com.caltafen.xljm.bean.BaseResponseBean;

import config.AppChannel;
import config.UserSession;

import ad.AdSdkManager;

import java.util.Date;
import java.util.Random;

import api.AdEventTracker;
import api.ApiService;

import dialog.DialogUtil;

import util.JsonUtils;
import util.LoadingDialog;
import util.ToastUtil;

import okhttp3.RequestBody;

import org.json.JSONObject;

import log.EventReporter;
import log.LogUtils;

public class GameTurntableActivity extends AppCompatActivity {
    public BigTurntableView turntableView;
    public Button drawButton;

    /**
     * Used here only to call playClick on each tap and release in onDestroy; created in onCreate
     * before any listener can fire.
     */
    public LoadingDialog lotteryHelper = null;
    public GameTurntableActivity activity;
    public TTFullScreenVideoAd fullScreenAd;
    public CountDownTimer countDownTimer = null;
    /**
     * Read once from UserSession when the activity instance is built, so later changes to the
     * session value do not reach this screen.
     */
    public String adCodeId = UserSession.fullScreenAdCodeId;
    public TextView countdownText;
    /**
     * Set from the server's timing fields in both response handlers and cleared at the start of
     * refreshTurntableState; the spin button's click handler never reads it.
     */
    public boolean canDraw = false;
    /**
     * Both listeners are rebuilt by initAdListeners on every loadFullScreenAd call, so each ad
     * load gets fresh instances.
     */
    public TTAdNative.FullScreenVideoAdListener ttAdNativeListener;
    public TTFullScreenVideoAd.FullScreenVideoAdInteractionListener fullScreenVideoAdInteractionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_turntable);
        // Kept so the anonymous listeners below can reach the activity, since inside them this
        // refers to the listener object.
        activity = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lotteryHelper = new LoadingDialog(activity);
        bindViews();
        turntableView.setUseTouchEvent(false);
        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lotteryHelper.playClick();
                // 启动转盘
                turntableView.spin(new BigTurntableView.OnResultListener() {
                    @Override
                    public void onResult(int lot, String[] textArray) {
                        // 请求领取次数接口
                        loadTurntableInfo();
                    }
                });
                // 按概率加载全屏广告
                boolean state = "OPEN".equals(UserSession.adSwitch);
                // The ad loads only when adSwitch is "OPEN", with chance 1 in
                // adChance. Random.nextInt throws IllegalArgumentException if the
                // bound is not positive.
                if (state) {
                    // nextInt(adChance) returns 0 to adChance-1, so with adChance 3 the ad loads
                    // on about one spin in three, and with adChance 1 on every spin.
                    if (new Random().nextInt(UserSession.adChance) == 0) {
                        loadFullScreenAd();
                    }
                }
            }
        });
        ImageView close = findViewById(R.id.iv_back_income);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lotteryHelper.playClick();
                activity.finish();
            }
        });
        // onResume also calls refreshTurntableState, and the platform runs onResume right after
        // onCreate, so a fresh launch sends this request twice.
        refreshTurntableState();
        AdEventTracker.register(activity);
        //报点记录
        EventReporter.report(activity, "KCR", this.getClass().getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // fullScreenAd stays null if no ad was ever loaded.
        if (fullScreenAd != null && fullScreenAd.getMediationManager() != null) {
            fullScreenAd.getMediationManager().destroy();
        }
        if (lotteryHelper != null) {
            lotteryHelper.release();
        }
        // A running CountDownTimer keeps ticking after the activity is gone, so it is cancelled
        // here to stop it writing to countdownText.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the remaining count and any wait whenever the screen returns to the foreground.
        refreshTurntableState();
    }

    @SuppressLint("CheckResult")
    public final void loadTurntableInfo() {
        // Unlike refreshTurntableState, this uses createParams rather than createUserParams and
        // has no null check. JSONObject.put can throw JSONException, which is printed and the
        // request is still sent.
        JSONObject params = JsonUtils.createParams();
        try {
            params.put("liteGameType", "DZP");
            params.put("appAdChannelCode", AppChannel.channelCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody requestBody = JsonUtils.toRequestBody(params);
        // The returned subscription is not kept, which is why the method suppresses the
        // CheckResult lint.
        NetworkApi.createService(ApiService.class).getLiteGameInfo(requestBody)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        try {
                            if ("200".equals(bean.getStatus())) {
                                JSONObject lotteryInfo = JsonUtils.getData(bean);
                                // todayCount, splitTime and hasCount are unboxed below, so a null
                                // from JsonUtils throws NullPointerException, which the outer
                                // catch prints while the screen stays as it was.
                                Integer todayCount = JsonUtils.getInt(lotteryInfo, "todayCount");
                                Boolean finished = JsonUtils.getBoolean(lotteryInfo, "isFinish");
                                Long lastTime = JsonUtils.getLong(lotteryInfo, "lastTime");
                                Integer hasCount = JsonUtils.getInt(lotteryInfo, "hasCount");
                                Integer splitTime = JsonUtils.getInt(lotteryInfo, "splitTime");

                                long currTime = new Date().getTime();
                                // A wait applies only after two or more draws today, when the last
                                // draw is within splitTime seconds minus one. Example: splitTime
                                // 60 and lastTime 20000 ms ago gives 20000 <= 59000, so a 40000 ms
                                // timer starts. At 59500 ms ago the test fails and drawing is
                                // allowed at once.
                                if (todayCount >= 2 && lastTime != null && (currTime - lastTime) <= ((splitTime * 1000) - 1000)) {
                                    canDraw = false;
                                    countdownText.setVisibility(View.VISIBLE);
                                    // Cancelling the previous timer keeps two timers from both
                                    // writing the label and flipping canDraw.
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
                                    }
                                    // Duration is the rest of the wait in milliseconds, ticking
                                    // once a second.
                                    countDownTimer = new CountDownTimer((splitTime * 1000) - (currTime - lastTime), 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            // Integer division truncates, so 39600 ms remaining
                                            // shows as 39.
                                            long seconds = millisUntilFinished / 1000;
                                            countdownText.setText("下次开启时间: " + seconds + " 秒");
                                        }

                                        @Override
                                        public void onFinish() {
                                            // Finishing the countdown only sets the flag and hides
                                            // the label; it sends no new request, so the label and
                                            // draw state are not refreshed here.
                                            canDraw = true;
                                            countdownText.setVisibility(View.INVISIBLE);
                                        }
                                    };
                                    countDownTimer.start();
                                } else {
                                    canDraw = true;
                                    countdownText.setVisibility(View.INVISIBLE);
                                }
                                // A negative count from the server is shown as 0.
                                if (hasCount < 0) {
                                    hasCount = 0;
                                }
                                drawButton.setText("领 取   剩余:" + hasCount + "次");
                                // During a wait the label is still updated above, but the spin
                                // ends with just a toast: no dialog and no claim request.
                                if (!canDraw) {
                                    Toast.makeText(GameTurntableActivity.this, "请等待倒计时完成！", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // true表示今天可领取的次数已领取完
                                // false表示今天可领取的次数还有剩余
                                if (finished == null || finished) {
                                    drawButton.setBackgroundColor(Color.GRAY);
                                    Toast.makeText(GameTurntableActivity.this, "当天红包已领完，请明天再领取", Toast.LENGTH_SHORT).show();
                                } else {
                                    // The dialog and the claim request start together; reportShare
                                    // does not wait on the dialog, and a successful claim shows
                                    // nothing further.
                                    DialogUtil.showRewardDialog("领取红包", getSupportFragmentManager());
                                    reportShare();
                                }
                            } else {
                                // Any status other than "200" shows the server message, or a fixed
                                // fallback text when it is empty.
                                String message = bean.getMessage();
                                if (!JsonUtils.isNotEmpty(message)) {
                                    message = "网络异常009";
                                }
                                ToastUtil.show(activity, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.logError("GameTurntableActivity", e.toString());
                        ToastUtil.show(activity, "网络信号不稳定");
                    }
                }));
    }

    /**
     * Must run before any response or click arrives, since every handler writes these fields;
     * onCreate calls it right after setContentView.
     */
    public final void bindViews() {
        turntableView = findViewById(R.id.turntableView);
        drawButton = findViewById(R.id.drawButton);
        countdownText = findViewById(R.id.countdownText);
    }

    /**
     * The load listener stores the ad and triggers its display. The interaction listener is
     * attached to the ad only in showFullScreenAd.
     */
    public final void initAdListeners() {
        ttAdNativeListener = new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("TMediationSDK_", "InterstitialFull onError code = " + code + " msg = " + message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                Log.d("TMediationSDK_", "InterstitialFull onFullScreenVideoLoaded");
                // Stored on load but not shown; display waits for the cached callback that carries
                // the ad.
                fullScreenAd = ttFullScreenVideoAd;
            }

            @Override
            public void onFullScreenVideoCached() {
                // This no-argument variant neither stores nor shows the ad.
                Log.d("TMediationSDK_", "InterstitialFull onFullScreenVideoCached");
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                Log.d("TMediationSDK_", "InterstitialFull onFullScreenVideoCached");
                fullScreenAd = ttFullScreenVideoAd;
                // The load starts on the same tap as the spin, so the ad may open while the wheel
                // turns or after the reward dialog appears.
                showFullScreenAd(); //加载好就直接显示
            }
        };
        fullScreenVideoAdInteractionListener = new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                Log.d("TMediationSDK_", "InterstitialFull onAdShow");
            }

            @Override
            public void onAdVideoBarClick() {
                //上报视频条击
                AdEventTracker.report(adCodeId, "CP", this.getClass().getName());
                Log.d("TMediationSDK_", "InterstitialFull onAdVideoBarClick");
            }

            @Override
            public void onAdClose() {
                Log.d("TMediationSDK_", "InterstitialFull onAdClose");
            }

            @Override
            public void onVideoComplete() {
                Log.d("TMediationSDK_", "InterstitialFull onVideoComplete");
            }

            @Override
            public void onSkippedVideo() {
                Log.d("TMediationSDK_", "InterstitialFull onSkippedVideo");
            }
        };
    }

    /**
     * 加载插屏广告
     */
    public final void loadFullScreenAd() {
        //执行加载
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adCodeId)
                .setOrientation(TTAdConstant.VERTICAL)
                .build();
        // A new TTAdNative is created for every load, bound to this activity.
        TTAdNative adNative = AdSdkManager.getAdManager().createAdNative(this);
        // Must come before the load call, because loadFullScreenVideoAd receives
        // ttAdNativeListener, which is null until initAdListeners first runs.
        initAdListeners();
        adNative.loadFullScreenVideoAd(adSlot, ttAdNativeListener);
    }

    /**
     * Posts the reward claim for the same game type and channel. A "200" status gives no feedback,
     * any other shows the message, and a transport failure is only logged.
     */
    @SuppressLint("CheckResult")
    public final void reportShare() {
        JSONObject params = JsonUtils.createParams();
        try {
            params.put("liteGameType", "DZP");
            params.put("appAdChannelCode", AppChannel.channelCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody requestBody = JsonUtils.toRequestBody(params);
        NetworkApi.createService(ApiService.class).receiveLiteGameReward(requestBody)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        try {
                            if (!"200".equals(bean.getStatus())) {
                                String message = bean.getMessage();
                                if (!JsonUtils.isNotEmpty(message)) {
                                    message = "网络异常009";
                                }
                                ToastUtil.show(activity, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.logError("ShareIncomeActivity", e.toString());
                    }
                }));
    }

    @SuppressLint("CheckResult")
    public final void refreshTurntableState() {
        // Cleared first so that if params are null or the request fails, drawing stays disallowed
        // until a later response sets it.
        canDraw = false;
        JSONObject params = JsonUtils.createUserParams(activity, false);
        // A null from createUserParams means no request is sent, so the screen keeps its previous
        // text.
        if (params == null) {
            return;
        }
        try {
            params.put("liteGameType", "DZP");
            params.put("appAdChannelCode", AppChannel.channelCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody requestBody = JsonUtils.toRequestBody(params);
        NetworkApi.createService(ApiService.class).getLiteGameInfo(requestBody)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        try {
                            if ("200".equals(bean.getStatus())) {
                                JSONObject lotteryInfo = JsonUtils.getData(bean);
                                Integer todayCount = JsonUtils.getInt(lotteryInfo, "todayCount");
                                Boolean finished = JsonUtils.getBoolean(lotteryInfo, "isFinish");
                                Long lastTime = JsonUtils.getLong(lotteryInfo, "lastTime");
                                Integer hasCount = JsonUtils.getInt(lotteryInfo, "hasCount");
                                Integer splitTime = JsonUtils.getInt(lotteryInfo, "splitTime");

                                long currTime = new Date().getTime();
                                // Same wait test and timer as loadTurntableInfo; see the worked
                                // example there.
                                if (todayCount >= 2 && lastTime != null && (currTime - lastTime) <= ((splitTime * 1000) - 1000)) {
                                    canDraw = false;
                                    countdownText.setVisibility(View.VISIBLE);
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
                                    }
                                    countDownTimer = new CountDownTimer((splitTime * 1000) - (currTime - lastTime), 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            long seconds = millisUntilFinished / 1000;
                                            countdownText.setText("下次开启时间: " + seconds + " 秒");
                                        }

                                        @Override
                                        public void onFinish() {
                                            countdownText.setVisibility(View.INVISIBLE);
                                            canDraw = true;
                                        }
                                    };
                                    countDownTimer.start();
                                } else {
                                    countdownText.setVisibility(View.INVISIBLE);
                                    canDraw = true;
                                }
                                if (hasCount < 0) {
                                    hasCount = 0;
                                }
                                drawButton.setText("领 取   剩余:" + hasCount + "次");
                                // Only an explicit true disables drawing here. The gray color and
                                // canDraw change only the look and flag, because the spin button's
                                // click handler does not read canDraw.
                                if (finished != null && finished) {
                                    canDraw = false;
                                    drawButton.setBackgroundColor(Color.GRAY);
                                }
                            } else {
                                String message = bean.getMessage();
                                if (!JsonUtils.isNotEmpty(message)) {
                                    message = "网络异常009";
                                }
                                ToastUtil.show(activity, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        // Unlike loadTurntableInfo's failure path, this one does not call
                        // LogUtils.
                        e.printStackTrace();
                        ToastUtil.show(activity, "网络信号不稳定");
                    }
                }));
    }

    /**
     * The cached callback sets fullScreenAd before calling this method, so the null guard only
     * matters if it is called before any ad arrives.
     */
    public void showFullScreenAd() {
        if (fullScreenAd == null) {
            Log.d("TMediationSDK_", "请先加载广告或等待广告加载完毕后再调用show方法");
            return;
        }
        // The interaction listener is attached just before showing, so bar clicks on this ad are
        // reported through AdEventTracker.
        fullScreenAd.setFullScreenVideoAdInteractionListener(fullScreenVideoAdInteractionListener);
        fullScreenAd.showFullScreenVideoAd(this);
    }
}
