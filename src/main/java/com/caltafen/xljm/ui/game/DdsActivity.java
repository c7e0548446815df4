/*
 * Runs a nine-hole whack-a-mole game on a Handler loop, and ties its score to a server-side reward
 * claim and an occasional full-screen video ad. The start button starts, pauses or restarts the
 * gameTick chain. While running is true, each tick reschedules itself, spawns a mole at a random
 * hole every spawnInterval ticks, drains and caps life, levels up by shortening the tick delay,
 * and redraws the text bars. The nine hole listeners and the tick share score, gauge,
 * levelProgress, activeHole and moleActive. Once score reaches 100, the draw button fetches the
 * reward state, starts a cooldown countdown when one is due, and only then asks the server to
 * grant the reward; loadGameState does the same fetch at startup to set the button label and
 * cooldown.
 */
package com.caltafen.xljm.ui.game;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;
import com.caltafen.xljm.R;
import com.caltafen.xljm.bean.BaseResponseBean;
import com.caltafen.xljm.ui.BaseActivity;

import ad.AdSdkManager;

import config.AppChannel;
import config.UserSession;

import dialog.DialogUtil;

import java.util.Date;
import java.util.Random;

import api.AdEventTracker;
import api.ApiService;

import okhttp3.RequestBody;

import org.json.JSONObject;

import log.EventReporter;

import util.JsonUtils;
import util.LoadingDialog;
import util.ToastUtil;

/**
 * Game state lives in plain fields that the tap listeners write and gameTick reads. The handler
 * and the listeners are created with the activity on the main thread, so they never run at the
 * same time and no locking is used.
 */
public class DdsActivity extends BaseActivity {

    /**
     * Holds this activity so that anonymous listeners and network callbacks can use it as a
     * Context.
     */
    DdsActivity activity;
    private long elapsedTicks = 0; // 经过的滴答次数

    private TextView scoreText;
    private TextView mistakeText;
    private TextView lifeText;
    private TextView expText;
    private TextView levelText;
    private Button gameButton;
    private Button drawButton;
    private TTFullScreenVideoAd fullScreenAd;
    private TTAdNative.FullScreenVideoAdListener adLoadListener;
    private TTFullScreenVideoAd.FullScreenVideoAdInteractionListener adInteractionListener;
    /**
     * Read once from UserSession when the activity is constructed; both the ad slot and the click
     * report use this copy.
     */
    private String adCodeId = UserSession.fullScreenAdCodeId;

    /**
     * Text shown after the experience and life labels. gameTick rebuilds both on every running
     * tick, so these start values appear only if the labels are refreshed before that.
     */
    private String expBar = "0%";
    private String lifeBar = "////////////////////100%";
    /**
     * Scratch buffer for the slash bars, cleared before each bar is built.
     */
    private String barBuffer = "";
    /**
     * Read only by the start button. It starts true, so the first press takes the resume branch,
     * because gauge starts at 100.
     */
    private boolean paused = true;

    /**
     * True from a spawn until the mole is hit or the next spawn. gameTick uses it to charge a
     * penalty for a mole left unhit.
     */
    private boolean moleActive = false;
    /**
     * Gates whether gameTick reschedules itself and advances the game; the labels refresh either
     * way.
     */
    private boolean running = false;


    /**
     * Number of ticks between spawns; only a restart writes it.
     */
    private int spawnInterval = 8;
    /**
     * Counts ticks since the last spawn and is reset to 0 at each spawn.
     */
    private int tickCounter = 0;
    /**
     * Delay between ticks in milliseconds, cut to two thirds at each level-up.
     */
    private int tickDelayMs = 200;
    /**
     * Bound to the main thread's looper, so gameTick runs on the same thread as the click
     * listeners.
     */
    private Handler handler = new Handler();

    /**
     * Score can go negative, because misses and unhit moles each subtract 5.
     */
    private int score = 0;
    private int mistakes = 0;
    private int levelProgress = 0;
    /**
     * Life value. Each running tick caps it at 100, but a hit can push it above 100 until then,
     * and misses can push it below 0.
     */
    private int gauge = 100;
    /**
     * The level also divides levelProgress when the experience bar is drawn.
     */
    private int level = 1;
    /**
     * Loop index shared by both bar loops in gameTick.
     */
    private int barIndex = 0;

    private LoadingDialog gameHelper = null;

    /**
     * Only one countdown is kept; requestRedPacket cancels the old one before replacing it, and
     * onDestroy cancels it.
     */
    private CountDownTimer cooldownTimer = null;
    private TextView countdownText;
    // 冷却时间倒计时结束标志
    private boolean cooldownDone = false;

    private ImageView mole1;
    private ImageView mole2;
    private ImageView mole3;
    private ImageView mole4;
    private ImageView mole5;
    private ImageView mole6;
    private ImageView mole7;
    private ImageView mole8;
    private ImageView mole9;
    /**
     * 0 means no live hole, which is the start value and the value after a restart; 1 to 9 pick
     * mole1 to mole9.
     */
    private int activeHole;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The reward fetch below runs before any view here is looked up. It sets cooldownDone
        // false first and sends nothing if createUserParams yields null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dds);
        activity = this;
        AdEventTracker.register(activity);
        // 加载游戏奖励状态
        loadGameState();
        // 禁止页面休眠（常亮）
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        gameHelper = new LoadingDialog(activity);

        // 查看抽屉按钮
        drawButton = findViewById(R.id.button);
        // 倒计时文本
        countdownText = findViewById(R.id.countdown_text);
        // The score gate is checked on this device; only at 100 or more, for example ten hits with
        // no misses, does the server reward check run.
        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gameHelper.playClick();
                if (score >= 100) {
                    requestRedPacket();
                } else {
                    Toast.makeText(activity, "得分需要达到100分！", Toast.LENGTH_SHORT).show();
                }
                // The ad roll runs on every press, whether or not the reward check ran. The switch
                // is tested first, so Random is used only when it matches; with adChance 4,
                // nextInt(4) returns 0 about one press in four. adChance must be positive, or
                // nextInt throws.
                if ("OPEN".equals(UserSession.adSwitch) && new Random().nextInt(UserSession.adChance) == 0) {
                    loadFullScreenAd();
                }
            }
        });

        // 返回按钮事件
        ImageView backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameHelper.playClick();
                // 停止游戏循环
                try {
                    // Stops the loop before finishing so that no queued tick writes to views after
                    // the screen closes; onDestroy repeats the same steps.
                    running = false;
                    if(handler != null){
                        handler.removeCallbacks(gameTick);
                    }
                } catch (Exception ignored) { }
                DdsActivity.this.finish();
            }
        });

        // 初始化界面组件
        mole1 = findViewById(R.id.mole1);
        mole2 = findViewById(R.id.mole2);
        mole3 = findViewById(R.id.mole3);
        mole4 = findViewById(R.id.mole4);
        mole5 = findViewById(R.id.mole5);
        mole6 = findViewById(R.id.mole6);
        mole7 = findViewById(R.id.mole7);
        mole8 = findViewById(R.id.mole8);
        mole9 = findViewById(R.id.mole9);
        gameButton = findViewById(R.id.game_button);
        scoreText = findViewById(R.id.score_text);
        mistakeText = findViewById(R.id.mistake_text);
        lifeText = findViewById(R.id.life_text);
        expText = findViewById(R.id.exp_text);
        levelText = findViewById(R.id.level_text);

        // 设置开始游戏按钮点击事件
        gameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameHelper.playClick();
                // Gauge is checked before paused. After a game over, paused is still false, so the
                // next press restarts instead of pausing.
                if (gauge <= 0 ) {
                    // 如果生命值小于等于0, 重新开始游戏
                    activeHole = 0;
                    // These reset values match the field initializers, so a restart plays the same
                    // as a first game.
                    spawnInterval = 8;
                    tickCounter = 0;
                    tickDelayMs = 200;
                    score = 0;
                    mistakes = 0;
                    elapsedTicks = 0;
                    levelProgress = 0;
                    gauge = 100;
                    level = 1;
                    // updateMoleImages is called with activeHole 0 and moleActive false, so every
                    // hole shows shu2 and no mole is live until the first spawn.
                    paused = true;
                    moleActive = false;

                    updateMoleImages();

                    // 设置继续游戏
                    paused = false;
                    running = true;
                    // The first tick runs 500 ms after the press; each tick then reschedules
                    // itself. A tick still queued from the last game is dropped first, so only
                    // one chain runs.
                    handler.removeCallbacks(gameTick);
                    handler.postDelayed(gameTick, 500);
                    gameButton.setText("暂停游戏");

                } else if(paused) {
                    // 设置继续游戏
                    paused = false;
                    running = true;
                    handler.removeCallbacks(gameTick);
                    handler.postDelayed(gameTick, 500);
                    gameButton.setText("暂停游戏");
                } else {
                    // 设置暂停游戏
                    paused = true;
                    running = false;
                    // With running false, this single post only refreshes the labels. The already
                    // queued tick sees running false and does not reschedule, which ends the
                    // chain; a resume before it runs removes it.
                    handler.post(gameTick);
                    gameButton.setText("开始游戏");
                }
            }
        });

        // 设置打地鼠图片的点击事件
        mole1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameHelper.playClick();
                // The same rules apply to all nine holes. A tap on the live hole adds 10 to score,
                // life and progress once; further taps on it do nothing until the next spawn. At
                // life 0 or below it adds nothing, so a tap cannot undo game over. A tap on any
                // other hole costs 5 score and 5 life and adds a mistake. Taps count whether or
                // not the loop is running, so with activeHole 0 every tap is a miss.
                if (activeHole == 1 ) {
                    if (moleActive && gauge > 0) {
                        score += 10;
                        moleActive = false;
                        // Example: with gauge 95, a hit raises it to 105 here, and the next
                        // running tick caps it back to 100.
                        gauge += 10;
                        levelProgress += 10;
                        mole1.setImageDrawable(getDrawable(R.drawable.botton));
                    }
                } else {
                    score -= 5;
                    mistakes += 1;
                    // Example: with gauge 3, a miss leaves -2. The next running tick sees gauge at
                    // or below 0 and ends the game.
                    gauge -= 5;
                }
            }
        });
        mole2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameHelper.playClick();
                if (activeHole == 2 ) {
                    if (moleActive && gauge > 0) {
                        score += 10;
                        moleActive = false;
                        gauge += 10;
                        levelProgress += 10;
                        mole2.setImageDrawable(getDrawable(R.drawable.botton));
                    }
                } else {
                    score -= 5;
                    mistakes += 1;
                    gauge -= 5;
                }
            }
        });
        mole3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameHelper.playClick();
                if (activeHole == 3 ) {
                    if (moleActive && gauge > 0) {
                        score += 10;
                        moleActive = false;
                        gauge += 10;
                        levelProgress += 10;
                        mole3.setImageDrawable(getDrawable(R.drawable.botton));
                    }
                } else {
                    score -= 5;
                    mistakes += 1;
                    gauge -= 5;
                }
            }
        });
        mole4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameHelper.playClick();
                if (activeHole == 4 ) {
                    if (moleActive && gauge > 0) {
                        score += 10;
                        moleActive = false;
                        gauge += 10;
                        levelProgress += 10;
                        mole4.setImageDrawable(getDrawable(R.drawable.botton));
                    }
                } else {
                    score -= 5;
                    mistakes += 1;
                    gauge -= 5;
                }
            }
        });
        mole5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameHelper.playClick();
                if (activeHole == 5 ) {
                    if (moleActive && gauge > 0) {
                        score += 10;
                        moleActive = false;
                        gauge += 10;
                        levelProgress += 10;
                        mole5.setImageDrawable(getDrawable(R.drawable.botton));
                    }
                } else {
                    score -= 5;
                    mistakes += 1;
                    gauge -= 5;
                }
            }
        });
        mole6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameHelper.playClick();
                if (activeHole == 6 ) {
                    if (moleActive && gauge > 0) {
                        score += 10;
                        moleActive = false;
                        gauge += 10;
                        levelProgress += 10;
                        mole6.setImageDrawable(getDrawable(R.drawable.botton));
                    }
                } else {
                    score -= 5;
                    mistakes += 1;
                    gauge -= 5;
                }
            }
        });
        mole7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameHelper.playClick();
                if (activeHole == 7 ) {
                    if (moleActive && gauge > 0) {
                        score += 10;
                        moleActive = false;
                        gauge += 10;
                        levelProgress += 10;
                        mole7.setImageDrawable(getDrawable(R.drawable.botton));
                    }
                } else {
                    score -= 5;
                    mistakes += 1;
                    gauge -= 5;
                }
            }
        });
        mole8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameHelper.playClick();
                if (activeHole == 8 ) {
                    if (moleActive && gauge > 0) {
                        score += 10;
                        moleActive = false;
                        gauge += 10;
                        levelProgress += 10;
                        mole8.setImageDrawable(getDrawable(R.drawable.botton));
                    }
                } else {
                    score -= 5;
                    mistakes += 1;
                    gauge -= 5;
                }
            }
        });
        mole9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameHelper.playClick();
                if (activeHole == 9 ) {
                    if (moleActive && gauge > 0) {
                        score += 10;
                        moleActive = false;
                        gauge += 10;
                        levelProgress += 10;
                        mole9.setImageDrawable(getDrawable(R.drawable.botton));
                    }
                } else {
                    score -= 5;
                    mistakes += 1;
                    gauge -= 5;
                }
            }
        });
        // Reported once per onCreate, with this class's name.
        EventReporter.report(activity, "KCR", this.getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 销毁广告对象
        if (fullScreenAd != null && fullScreenAd.getMediationManager() != null) {
            fullScreenAd.getMediationManager().destroy();
        }
        if (gameHelper != null) {
            gameHelper.release();
        }
        // 取消倒计时对象
        if (cooldownTimer != null) {
            // Cancelling stops onTick and onFinish from writing to countdownText after the screen
            // is gone.
            cooldownTimer.cancel();
        }
        // 游戏循环销毁
        try{
            running = false;
            if(handler != null){
                handler.removeCallbacks(gameTick);
            }
        }catch(Exception ignored){}
    }

    /**
     * Sends the same info request as loadGameState, then decides locally. It rebuilds the cooldown
     * and the remaining-count label, rejects the draw while a countdown runs or when the day is
     * finished, and otherwise shows the reward dialog and calls claimRedPacket.
     */
    @SuppressLint("CheckResult")
    private void requestRedPacket() {
        // 获取基础参数
        JSONObject json = JsonUtils.createParams();
        // A failed put is only logged, and the request is still sent with whatever createParams
        // produced.
        try {
            json.put("liteGameType", "DDS");
            json.put("appAdChannelCode", AppChannel.channelCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody params = JsonUtils.toRequestBody(json);
        // 发起网络请求
        ApiService service = NetworkApi.createService(ApiService.class);
        service.getLiteGameInfo(params)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        try {
                            // The status is compared as a string. Any value other than 200,
                            // including null, shows the server message or a fallback and ends the
                            // handler.
                            if (!"200".equals(bean.getStatus())) {
                                String message = bean.getMessage();
                                message = JsonUtils.isNotEmpty(message) ? message : "网络异常009";
                                ToastUtil.show(activity, message);
                                return;
                            }
                            JSONObject json = JsonUtils.getData(bean);
                            // todayCount, splitTime and hasCount are unboxed below, so a null
                            // field throws there; the catch at the end then stops the handler with
                            // only a stack trace.
                            Integer todayCount = JsonUtils.getInt(json, "todayCount");
                            Boolean isFinish = JsonUtils.getBoolean(json, "isFinish");
                            Long lastTime = JsonUtils.getLong(json, "lastTime");
                            Integer hasCount = JsonUtils.getInt(json, "hasCount");
                            Integer splitTime = JsonUtils.getInt(json, "splitTime");
                            // 当日领取次数到达2次后，开启倒计时到下次可领时间点
                            if (todayCount >= 2 && lastTime != null) {
                                // 计算距上次领取经过的时间
                                long currentTimeMillis = new Date().getTime();
                                // Subtracting from the current epoch milliseconds means lastTime
                                // is treated as epoch milliseconds, while splitTime is treated as
                                // seconds.
                                long elapsedTime = currentTimeMillis - lastTime;
                                // 时间小于间隔-1秒则进行提示
                                if (elapsedTime <= (splitTime*1000-1000) ) {
                                    cooldownDone = false;
                                    countdownText.setVisibility(View.VISIBLE);
                                    // 取消旧的倒计时，避免多个计时器同时运行
                                    if (cooldownTimer != null) {
                                        cooldownTimer.cancel();
                                    }
                                    // Ticks every 1000 ms. onTick floors the remaining time to
                                    // whole seconds, so 39800 ms shows as 39.
                                    cooldownTimer = new CountDownTimer(splitTime*1000 - elapsedTime, 1000) {
                                        @SuppressLint("SetTextI18n")
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            long seconds = millisUntilFinished / 1000;
                                            countdownText.setText("下次开启时间: " + seconds + " 秒");
                                        }

                                        @Override
                                        public void onFinish() {
                                            // Only onFinish sets cooldownDone true here. A press
                                            // during the countdown is rejected below and starts a
                                            // fresh fetch and countdown.
                                            cooldownDone = true;
                                            countdownText.setVisibility(View.INVISIBLE);
                                        }
                                    }.start();
                                } else {
                                    cooldownDone = true;
                                    countdownText.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                cooldownDone = true;
                                countdownText.setVisibility(View.INVISIBLE);
                            }
                            // A negative count is shown as 0; for example, -1 becomes "0".
                            if (hasCount < 0) {
                                hasCount = 0;
                            }
                            // 更新抽奖按钮文本
                            drawButton.setText("抽 取   剩余:" + hasCount + "次");
                            // This check comes after the label update, so a rejected press still
                            // refreshes the remaining count.
                            if(!cooldownDone) {
                                Toast.makeText(DdsActivity.this,"请等待倒计时完成！",Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // 判断领完红包
                            if (isFinish == null || isFinish ) {
                                // 当天红包已领完，置灰按钮并提示
                                drawButton.setBackgroundColor(Color.GRAY);
                                Toast.makeText(DdsActivity.this,"当天红包已领完，请明天再领取",Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // 红包未领完，显示对话框并领取红包
                            DialogUtil.showRewardDialog("领取红包",getSupportFragmentManager());
                            // Reached only with status 200, the cooldown done and isFinish false.
                            // A null isFinish counts as finished in this method, while
                            // loadGameState greys the button only when the value is true. The
                            // dialog opens before claimRedPacket's result is known.
                            claimRedPacket(); // 触发领取红包的逻辑
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        ToastUtil.show(activity,"网络信号不稳定");
                    }
                }));
    }

    /**
     * Draws the board from activeHole. The live hole gets shu1 and sets moleActive true; every
     * other hole gets shu2, which also replaces the botton image left by a hit. With activeHole 0,
     * all nine show shu2 and moleActive keeps its old value, which is why the restart path clears
     * it before calling this.
     */
    void updateMoleImages() {
        if (activeHole == 0 ) {
            mole1.setImageDrawable(getDrawable(R.drawable.shu2));
            mole2.setImageDrawable(getDrawable(R.drawable.shu2));
            mole3.setImageDrawable(getDrawable(R.drawable.shu2));
            mole4.setImageDrawable(getDrawable(R.drawable.shu2));
            mole5.setImageDrawable(getDrawable(R.drawable.shu2));
            mole6.setImageDrawable(getDrawable(R.drawable.shu2));
            mole7.setImageDrawable(getDrawable(R.drawable.shu2));
            mole8.setImageDrawable(getDrawable(R.drawable.shu2));
            mole9.setImageDrawable(getDrawable(R.drawable.shu2));
        }
        if (activeHole == 1 ) {
            mole1.setImageDrawable(getDrawable(R.drawable.shu1));
            moleActive = true;
        } else {
            mole1.setImageDrawable(getDrawable(R.drawable.shu2));
        }
        if (activeHole == 2 ) {
            mole2.setImageDrawable(getDrawable(R.drawable.shu1));
            moleActive = true;
        } else {
            mole2.setImageDrawable(getDrawable(R.drawable.shu2));
        }
        if (activeHole == 3 ) {
            mole3.setImageDrawable(getDrawable(R.drawable.shu1));
            moleActive = true;
        } else {
            mole3.setImageDrawable(getDrawable(R.drawable.shu2));
        }
        if (activeHole == 4 ) {
            mole4.setImageDrawable(getDrawable(R.drawable.shu1));
            moleActive = true;
        } else {
            mole4.setImageDrawable(getDrawable(R.drawable.shu2));
        }
        if (activeHole == 5 ) {
            mole5.setImageDrawable(getDrawable(R.drawable.shu1));
            moleActive = true;
        } else {
            mole5.setImageDrawable(getDrawable(R.drawable.shu2));
        }
        if (activeHole == 6 ) {
            mole6.setImageDrawable(getDrawable(R.drawable.shu1));
            moleActive = true;
        } else {
            mole6.setImageDrawable(getDrawable(R.drawable.shu2));
        }
        if (activeHole == 7 ) {
            mole7.setImageDrawable(getDrawable(R.drawable.shu1));
            moleActive = true;
        } else {
            mole7.setImageDrawable(getDrawable(R.drawable.shu2));
        }
        if (activeHole == 8 ) {
            mole8.setImageDrawable(getDrawable(R.drawable.shu1));
            moleActive = true;
        } else {
            mole8.setImageDrawable(getDrawable(R.drawable.shu2));
        }
        if (activeHole == 9 ) {
            mole9.setImageDrawable(getDrawable(R.drawable.shu1));
            moleActive = true;
        } else {
            mole9.setImageDrawable(getDrawable(R.drawable.shu2));
        }
    }

    // 全屏视频广告监听回调
    private void initAdListeners() {
        // 广告加载监听
        adLoadListener = new TTAdNative.FullScreenVideoAdListener() {
            // A load error is only logged. There is no retry, and fullScreenAd keeps any ad loaded
            // earlier.
            @Override
            public void onError(int code, String message) {
                Log.d("TMediationSDK_", "InterstitialFull onError code = " + code + " msg = " + message);
            }

            // Only stores the ad; it is shown from the cached callback below.
            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                Log.d("TMediationSDK_", "InterstitialFull onFullScreenVideoLoaded");
                fullScreenAd = ad; // 保存已加载的广告对象
            }

            @Override
            public void onFullScreenVideoCached() {
                Log.d("TMediationSDK_", "InterstitialFull onFullScreenVideoCached");
            }

            // Showing here means that each ad cached through this load is displayed as soon as it
            // is ready, with no further tap.
            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                Log.d("TMediationSDK_", "InterstitialFull onFullScreenVideoCached");
                fullScreenAd = ad; // 广告缓存后赋值，确保 fullScreenAd 不为空
                showFullScreenAd();
            }
        };
        // 广告交互监听
        adInteractionListener = new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdClose() {
                Log.d("TMediationSDK_", "InterstitialFull onAdClose");
            }

            @Override
            public void onAdShow() {
                Log.d("TMediationSDK_", "InterstitialFull onAdShow");
            }

            // Only bar clicks are reported, with the activity's adCodeId. Inside this listener,
            // this.getClass() is the anonymous listener class, not DdsActivity.
            @Override
            public void onAdVideoBarClick() {
                //点击事件上报
                AdEventTracker.report(DdsActivity.this.adCodeId, "CP", this.getClass().getName());
                Log.d("TMediationSDK_", "InterstitialFull onAdVideoBarClick");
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

    // 全屏视频广告加载
    private void loadFullScreenAd() {
        // 创建广告加载对象
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(this.adCodeId)
                .setOrientation(TTAdConstant.VERTICAL)
                .build();

        // Listeners are rebuilt on every load, so each request gets new listener objects that
        // write to the same fullScreenAd field. The slot asks for a vertical video for adCodeId.
        TTAdNative adNative = AdSdkManager.getAdManager().createAdNative(this);

        // 初始化广告监听器
        initAdListeners();

        // 广告加载
        adNative.loadFullScreenVideoAd(adSlot, adLoadListener);
    }

    // 全屏视频广告展示
    private void showFullScreenAd() {
        // Guards against a call before any ad has loaded; nothing is shown and no retry is made.
        if (fullScreenAd == null) {
            Log.d("TMediationSDK_", "请先加载广告或等待广告加载完毕后再调用show方法");
            return;
        }
        // 设置广告交互监听器
        fullScreenAd.setFullScreenVideoAdInteractionListener(adInteractionListener);
        // The interaction listener is attached just before showing, so its callbacks cover this
        // display.
        fullScreenAd.showFullScreenVideoAd(DdsActivity.this);
    }

    // 领取红包
    @SuppressLint("CheckResult")
    private void claimRedPacket() {
        // 获取基础参数
        JSONObject json = JsonUtils.createParams();
        // Same parameters as the info request; a failed put is only logged and the claim is still
        // sent.
        try {
            json.put("liteGameType", "DDS");
            json.put("appAdChannelCode", AppChannel.channelCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody params = JsonUtils.toRequestBody(json);
        // 发起网络请求
        ApiService service = NetworkApi.createService(ApiService.class);
        service.receiveLiteGameReward(params)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        try {
                            // On status 200 nothing else happens here; the remaining count on the
                            // button updates only on the next info fetch.
                            if (!"200".equals(bean.getStatus())) {
                                String message = bean.getMessage();
                                message = JsonUtils.isNotEmpty(message) ? message : "网络异常009";
                                ToastUtil.show(activity,  message);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        // Unlike the two info requests, a failed claim shows no toast and is only
                        // logged.
                        e.printStackTrace();
                    }
                }));
    }

    // 加载游戏奖励状态
    @SuppressLint("CheckResult")
    private void loadGameState() {
        // Marks the cooldown as pending until a response says otherwise; if no request is sent
        // below, it stays false.
        cooldownDone = false;
        JSONObject json = JsonUtils.createUserParams(activity, false);
        if(json == null) {
            return;
        }
        try {
            json.put("liteGameType", "DDS");
            json.put("appAdChannelCode", AppChannel.channelCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody params = JsonUtils.toRequestBody(json);
        ApiService service = NetworkApi.createService(ApiService.class);
        service.getLiteGameInfo(params)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        try {
                            if (!"200".equals(bean.getStatus())) {
                                String message = bean.getMessage();
                                message = JsonUtils.isNotEmpty(message) ? message : "网络异常009";
                                ToastUtil.show(activity,  message);
                                return;
                            }
                            JSONObject json = JsonUtils.getData(bean);
                            Integer todayCount = JsonUtils.getInt(json, "todayCount");
                            Boolean isFinish = JsonUtils.getBoolean(json, "isFinish");
                            Long lastTime = JsonUtils.getLong(json, "lastTime");
                            Integer hasCount = JsonUtils.getInt(json, "hasCount");
                            Integer splitTime = JsonUtils.getInt(json, "splitTime");
                            // 当日领取次数到达2次后，开启倒计时到下次可领时间点
                            if (todayCount >= 2 && lastTime != null) {
                                // 计算距上次领取经过的时间
                                long currentTimeMillis = new Date().getTime();
                                long elapsedTime = currentTimeMillis - lastTime;
                                // 时间小于间隔-1秒则进行提示
                                if (elapsedTime <= (splitTime*1000-1000) ) {
                                    cooldownDone = false;
                                    countdownText.setVisibility(View.VISIBLE);
                                    // No earlier timer is cancelled here, because this method runs
                                    // only from onCreate, when cooldownTimer is still null.
                                    cooldownTimer = new CountDownTimer(splitTime*1000 - elapsedTime, 1000) {
                                        @SuppressLint("SetTextI18n")
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            long seconds = millisUntilFinished / 1000;
                                            countdownText.setText("下次开启时间: " + seconds + " 秒");
                                        }

                                        @Override
                                        public void onFinish() {
                                            countdownText.setVisibility(View.INVISIBLE);
                                            cooldownDone = true;
                                        }
                                    }.start();
                                } else {
                                    countdownText.setVisibility(View.INVISIBLE);
                                    cooldownDone = true;
                                }
                            } else {
                                countdownText.setVisibility(View.INVISIBLE);
                                cooldownDone = true;
                            }
                            // Same clamp as in requestRedPacket, so a negative count is shown as
                            // 0.
                            if (hasCount < 0) {
                                hasCount = 0;
                            }
                            // 更新抽奖按钮文本
                            drawButton.setText("抽 取   剩余:" + hasCount + "次");
                            // 判断领取完毕
                            if (isFinish != null && isFinish) {
                                // A finished day greys the button and sets cooldownDone false
                                // again, even when no countdown is due. A null isFinish leaves the
                                // button unchanged.
                                cooldownDone = false;
                                drawButton.setBackgroundColor(Color.GRAY);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        ToastUtil.show(activity,"网络信号不稳定");
                    }
                }));
    }

    /**
     * Returns true without adding items, so the menu holds nothing from this class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return  true;
    }
    /**
     * Every item is reported as handled, so no selection reaches the parent's handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * One step of the game loop. While running, it reschedules itself, ends the game at zero life,
     * spawns and charges moles, caps life, rebuilds both bars and checks for a level-up. The
     * labels refresh on every run, which is why a single post with running false serves as a
     * refresh.
     */
    Runnable gameTick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                // Rescheduling comes first, so the next tick is queued with the current delay even
                // if this run ends the game or levels up; a new delay applies from the tick after
                // that.
                handler.postDelayed(this, tickDelayMs);
                elapsedTicks++;
                // 生命值耗尽，游戏结束
                if (gauge <= 0) {
                    // The rest of this run still executes, so a spawn on the same tick can lower
                    // life and score further. The post refreshes the labels, and the tick queued
                    // above sees running false and stops the chain.
                    running = false;
                    handler.post(gameTick);
                    gameButton.setText("开始游戏");
                    Toast.makeText(DdsActivity.this, "打地鼠失败，请重新开始！", Toast.LENGTH_SHORT).show();
                }
                // tickCounter starts at 0 and increments after this check. The first spawn
                // therefore lands on the ninth tick, and later spawns every 8 ticks, which is 1.6
                // s at the 200 ms start delay.
                if (tickCounter == spawnInterval) {
                    // Math.random() is in [0, 1), so the cast gives 0 to 8 and the hole is 1 to 9.
                    // Example: 0.95 * 9 = 8.55, which gives hole 9. The same hole can come up
                    // twice in a row.
                    activeHole = (int) (Math.random() * 9.0) + 1;
                    tickCounter = 0;
                    // 超时未点击，扣分
                    if (moleActive) {
                        score -= 5;
                        mistakes += 1;
                        gauge -= 10;
                    }
                    updateMoleImages();
                    // Each spawn drains 5 life. Example: from 100, missing three moles in a row
                    // gives 100 - 5 - 15 - 15 = 65 by the third spawn.
                    gauge -= 5;
                }
                tickCounter++;
                // Capping after the spawn means a hit at 100 is clipped back to 100 on the next
                // running tick.
                if (gauge >= 100) {
                    gauge = 100;
                }
                // 更新生命值进度条
                barBuffer = "";
                // One slash per 3 points of life, using integer division. Example: gauge 100 gives
                // 33 slashes and "100%"; gauge 50 gives 16 slashes and "50%".
                for (barIndex = 0; barIndex < gauge / 3; barIndex++) {
                    barBuffer += "/";
                }
                lifeBar = barBuffer + gauge + "%";
                // 更新经验条
                barBuffer = "";
                // Progress is scaled by the level, so the bar reads as a percent of the level *
                // 100 needed. Example: level 2 with progress 100 gives 100 / 2 = 50, which is 16
                // slashes and "50%".
                for (barIndex = 0; barIndex < levelProgress / level / 3; barIndex++) {
                    barBuffer += "/";
                }
                expBar = barBuffer + levelProgress / level + "%";
                // 升级检查
                if (levelProgress >= level * 100) {
                    tickDelayMs = tickDelayMs * 2 / 3;
                    level++;
                    levelProgress = 0;
                    gauge = 100;
                }
            }
            // Runs whether or not running is true, so the pause path and the game-over post both
            // refresh the labels.
            scoreText.setText("得分: " + score);
            mistakeText.setText("失误:" + mistakes);
            levelText.setText("等级：" + level);
            lifeText.setText("生命值："+ lifeBar );
            expText.setText("经验值："+ expBar );

        }
    };
}
