/*
 * Shows a subsidy screen filled from a server response, lets the user claim each qualifying month,
 * and plays a full-screen video ad after a successful claim. onCreate binds the views and calls
 * loadSubsidyInfo, which fills the totals, three rule texts and up to three rows. A row whose
 * target is met and not yet taken gets a listener that calls claimSubsidy with that row's year and
 * month. A successful claim adds the returned amount to UserSession.totalSubsidy, relabels the row
 * and calls loadFullScreenAd, whose load listener shows the ad once it is cached. onDestroy
 * releases the ad and dismisses the loading dialog.
 */
package com.caltafen.xljm.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import util.JsonUtils;
import util.LoadingDialog;
import util.ToastUtil;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 补助页
 */
public class SubsidyActivity extends BaseActivity {

    /**
     * Set to this in onCreate so the anonymous network callbacks can pass the activity to
     * ToastUtil.
     */
    public SubsidyActivity hostActivity;
    public Context baseContext;
    /**
     * Null until onCreate creates it; the back button and every claim click show it, and onDestroy
     * dismisses it when set.
     */
    public LoadingDialog loader = null;

    /**
     * The second and third row containers are made visible only when the list has an item at index
     * 1 or 2.
     */
    public LinearLayout secondRowLayout, thirdRowLayout;
    public TextView firstRowDate, firstRowSubsidy, firstRowAmount, firstRowClaimButton;
    public TextView secondRowDate, secondRowSubsidy, secondRowAmount, secondRowClaimButton;
    public TextView thirdRowDate, thirdRowSubsidy, thirdRowAmount, thirdRowClaimButton;
    public TextView totalAmountText, dayAmountText;
    public TextView rule1Text, rule2Text, rule3Text;


    /**
     * Read once when the activity object is created, so later changes to
     * UserSession.fullScreenAdCodeId do not reach this screen.
     */
    public String adCodeId = UserSession.fullScreenAdCodeId;
    /**
     * Filled by either load callback and stays null until the SDK delivers an ad, which is why
     * showFullScreenAd and onDestroy check it before use.
     */
    public TTFullScreenVideoAd fullScreenAd; //全屏视频广告对象
    public TTAdNative.FullScreenVideoAdListener fullScreenAdLoadListener; //全屏视频广告的监听
    public TTFullScreenVideoAd.FullScreenVideoAdInteractionListener fullScreenAdInteractionListener; //全屏视频广告的交互监听

    /**
     * Builds fresh load and interaction listener objects and stores them in fields;
     * loadFullScreenAd calls this before each request so that the load listener field it hands to
     * the SDK is set.
     */
    public final void initAdListeners() {
        // 加载 全屏视频 广告的监听
        fullScreenAdLoadListener = new TTAdNative.FullScreenVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                // 加载失败
                Log.d("TMediationSDK_", "InterstitialFull onError code = " + code + " msg = " + message);
            }

            @Override
            public void onFullScreenVideoCached() {
                // 已经缓存成功的回调
                Log.d("TMediationSDK_", "InterstitialFull onFullScreenVideoCached");
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // 持有此对象，控制缓存完成的视频展示
                Log.d("TMediationSDK_", "InterstitialFull onFullScreenVideoLoaded");
                // Keeps the ad but does not show it; showing waits for the cached callback that
                // receives the ad.
                fullScreenAd = ad;
            }

            // This overload, which receives the ad, both stores it and shows it, so the ad plays
            // only after its video is cached; the no-argument overload above only logs.
            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                Log.d("TMediationSDK_", "InterstitialFull onFullScreenVideoCached");
                fullScreenAd = ad;
                showFullScreenAd();
            }

        };


        // Attached by showFullScreenAd just before the ad plays; of its callbacks only the bar
        // click does more than log.
        fullScreenAdInteractionListener = new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

            @Override
            public void onAdShow() {
                // 视频广告展示
                Log.d("TMediationSDK_", "InterstitialFull onAdShow");
            }

            // Reports the click with the current adCodeId and type "CP"; inside this anonymous
            // listener this refers to the listener, so the reported class name is the listener's,
            // not the activity's.
            @Override
            public void onAdVideoBarClick() {
                // 视频广告底部尾条区域的点击回调
                AdEventTracker.report(adCodeId, "CP", this.getClass().getName()); //打广告点击
                Log.d("TMediationSDK_", "InterstitialFull onAdVideoBarClick");
            }

            @Override
            public void onAdClose() {
                // 广告关闭回调
                Log.d("TMediationSDK_", "InterstitialFull onAdClose");
            }

            @Override
            public void onVideoComplete() {
                // 视频播放完成
                Log.d("TMediationSDK_", "InterstitialFull onVideoComplete");
            }

            @Override
            public void onSkippedVideo() {
                Log.d("TMediationSDK_", "InterstitialFull onSkippedVideo");
            }
        };

    }


    /**
     * Posts an empty JSON body to fetchSubsidyList; the callback runs through
     * NetworkApi.applySchedulers and fills the screen only when the status is "200".
     */
    @SuppressLint("CheckResult")
    public void loadSubsidyInfo(){

        RequestBody requestBody = JsonUtils.toRequestBody(JsonUtils.newJsonObject());

        NetworkApi.createService(ApiService.class).fetchSubsidyList(requestBody)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean baseResponseBean) {
                        // The status is compared as a string; any other value, including null,
                        // goes to the message branch below.
                        if ("200".equals(baseResponseBean.getStatus())) {

                            JSONObject respJson = JsonUtils.getData(baseResponseBean);

                            JSONArray list = JsonUtils.getJSONArray(respJson, "list");
                            Integer dayAmount = JsonUtils.getInt(respJson, "dayAmount");
                            Integer allAmount = JsonUtils.getInt(respJson, "allAmount");
                            totalAmountText.setText(allAmount + "");
                            dayAmountText.setText(dayAmount + "");

                            // 获取并设置规则文本
                            String rule1 = JsonUtils.getString(respJson, "rule1");
                            String rule2 = JsonUtils.getString(respJson, "rule2");
                            String rule3 = JsonUtils.getString(respJson, "rule3");
                            rule1Text.setText(rule1);
                            rule2Text.setText(rule2);
                            rule3Text.setText(rule3);

                            // With no list the three rows keep what the layout gives them; only
                            // the totals and rule texts are updated.
                            if (list != null) {

                                try {
                                    // Only indexes 0 to 2 are rendered; further items are read but
                                    // match no branch. An exception while reading an item ends the
                                    // loop and leaves the later rows as they were.
                                    for (int i = 0; i < list.length(); i++) {
                                        JSONObject item = list.getJSONObject(i);
                                        String subsidy = JsonUtils.getString(item, "subsidy");
                                        String target = JsonUtils.getString(item, "target");
                                        boolean targetStatus = JsonUtils.getBoolean(item, "targetStatus");
                                        int hasTake = JsonUtils.getInt(item, "hasTake");
                                        int year = JsonUtils.getInt(item, "year");
                                        int month = JsonUtils.getInt(item, "month");
                                        String amount = JsonUtils.getString(item, "amount");

                                        // Row text is year, dash, month, then the target in
                                        // parentheses; year Y, month 3 and target T give "Y-3(T)",
                                        // as numbers are not zero-padded.
                                        if (i == 0) {
                                            firstRowDate.setText(year + "-" + month + "(" + target + ")");
                                            firstRowSubsidy.setText(subsidy);
                                            firstRowAmount.setText(amount);
                                            // Three button states: target met with hasTake 0 gives
                                            // a claim button with a listener, target met with any
                                            // other hasTake shows the taken text, and target not
                                            // met shows "-" with no listener.
                                            if (targetStatus) {
                                                if (hasTake == 0) {
                                                    firstRowClaimButton.setText("领取");
                                                    firstRowClaimButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            loader.show();
                                                            // year and month are locals of this iteration
                                                            // captured by the listener, so each row claims its
                                                            // own period; the button is passed so claimSubsidy
                                                            // can relabel it.
                                                            claimSubsidy(year, month, firstRowClaimButton); //领取补助
                                                        }
                                                    });
                                                } else {
                                                    firstRowClaimButton.setText("已领取");
                                                }
                                            } else {
                                                firstRowClaimButton.setText("-");
                                            }
                                        } else if (i == 1) {
                                            secondRowDate.setText(year + "-" + month + "(" + target + ")");
                                            secondRowSubsidy.setText(subsidy);
                                            secondRowAmount.setText(amount);

                                            if (targetStatus) {
                                                if (hasTake == 0) {
                                                    secondRowClaimButton.setText("领取");
                                                    secondRowClaimButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            loader.show();
                                                            claimSubsidy(year, month, secondRowClaimButton); //领取补助
                                                        }
                                                    });
                                                } else {
                                                    secondRowClaimButton.setText("已领取");
                                                }
                                            } else {
                                                secondRowClaimButton.setText("-");
                                            }

                                            // The row becomes visible only after its fields are
                                            // filled.
                                            secondRowLayout.setVisibility(View.VISIBLE);
                                        } else if (i == 2) {
                                            thirdRowDate.setText(year + "-" + month + "(" + target + ")");
                                            thirdRowSubsidy.setText(subsidy);
                                            thirdRowAmount.setText(amount);

                                            if (targetStatus) {
                                                if (hasTake == 0) {
                                                    thirdRowClaimButton.setText("领取");
                                                    thirdRowClaimButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            loader.show();
                                                            claimSubsidy(year, month, thirdRowClaimButton); //领取补助
                                                        }
                                                    });
                                                } else {
                                                    thirdRowClaimButton.setText("已领取");
                                                }
                                            } else {
                                                thirdRowClaimButton.setText("-");
                                            }

                                            thirdRowLayout.setVisibility(View.VISIBLE);
                                        }

                                    }
                                } catch (Exception e) {
                                }


                            }

                        } else {
                            // A non-200 status shows the server message, or a fixed fallback text
                            // when JsonUtils.isNotEmpty rejects the message.
                            String msg = baseResponseBean.getMessage();
                            if(!JsonUtils.isNotEmpty(msg)){
                                msg = "网络异常009";
                            }

                            ToastUtil.show(hostActivity, msg);

                        }
                    }

                    // A transport or parse failure prints the stack trace and shows a generic
                    // error toast; the screen keeps whatever it already showed.
                    @Override
                    public void onFail(Throwable throwable) {
                        throwable.printStackTrace();
                        ToastUtil.show(hostActivity, "初始化异常");
                    }
                }));

    }



    /**
     * Requests a vertical full-screen video ad for adCodeId through a TTAdNative created from this
     * activity; the result arrives in fullScreenAdLoadListener, which shows it when cached. Only
     * the success path of claimSubsidy calls this.
     */
    public final void loadFullScreenAd() {
        //step2:创建全屏视频广告的AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adCodeId)
                .setOrientation(TTAdConstant.VERTICAL)
                .build();

        //step3:创建TTAdNative对象，用于调用广告请求接口
        TTAdNative ttAdNative = AdSdkManager.getAdManager().createAdNative(this);
        //step4:创建全屏视频广告请求，加载广告
        initAdListeners();
        ttAdNative.loadFullScreenVideoAd(adSlot, fullScreenAdLoadListener);
    }


    //展示广告
    public void showFullScreenAd() {
        // Guards calls made before any load callback has stored an ad.
        if (fullScreenAd == null) {
            Log.d("TMediationSDK_", "请先加载广告或等待广告加载完毕后再调用show方法");
            return;
        }
        //设置广告状态监听
        fullScreenAd.setFullScreenVideoAdInteractionListener(fullScreenAdInteractionListener);
        // The interaction listener is attached just before this call so callbacks from the playing
        // ad, such as the bar click report, reach it.
        fullScreenAd.showFullScreenVideoAd(this);
    }





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_subsidy);

        hostActivity = this;
        baseContext = getBaseContext();

        loader = new LoadingDialog(hostActivity);

        // 返回按钮
        ImageView backBtn = findViewById(R.id.back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog is shown while the activity finishes; onDestroy dismisses it.
                loader.show();
                hostActivity.finish();
            }
        });


        // All views are bound before loadSubsidyInfo is called, because its callback writes to
        // them.
        secondRowLayout = findViewById(R.id.second_row_layout);
        thirdRowLayout = findViewById(R.id.third_row_layout);
        firstRowDate = findViewById(R.id.first_row_date);
        firstRowSubsidy = findViewById(R.id.first_row_subsidy);
        firstRowAmount = findViewById(R.id.first_row_amount);
        firstRowClaimButton = findViewById(R.id.first_row_claim_button);

        secondRowDate = findViewById(R.id.second_row_date);
        secondRowSubsidy = findViewById(R.id.second_row_subsidy);
        secondRowAmount = findViewById(R.id.second_row_amount);
        secondRowClaimButton = findViewById(R.id.second_row_claim_button);

        thirdRowDate = findViewById(R.id.third_row_date);
        thirdRowSubsidy = findViewById(R.id.third_row_subsidy);
        thirdRowAmount = findViewById(R.id.third_row_amount);
        thirdRowClaimButton = findViewById(R.id.third_row_claim_button);

        totalAmountText = findViewById(R.id.total_amount_text);
        dayAmountText = findViewById(R.id.day_amount_text);

        rule1Text = findViewById(R.id.rule1);
        rule2Text = findViewById(R.id.rule2);
        rule3Text = findViewById(R.id.rule3);

        //加载补助目标列表
        loadSubsidyInfo();
    }

    //领取补助
    @SuppressLint("CheckResult")
    public final void claimSubsidy(int year, int month, TextView textView) {

        // The body carries the clicked row's period, for example {"year":Y,"month":3}.
        JSONObject jsonObject = JsonUtils.newJsonObject();
        try {
            jsonObject.put("year", year);
            jsonObject.put("month", month);
        } catch (Exception e) {
        }

        RequestBody requestBody = JsonUtils.toRequestBody(jsonObject);

        NetworkApi.createService(ApiService.class).takeSubsidy(requestBody)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean baseResponseBean) {
                        if ("200".equals(baseResponseBean.getStatus())) {
                            JSONObject respJson = JsonUtils.getData(baseResponseBean);

                            Integer takeAmount = JsonUtils.getInt(respJson, "takeAmount");
                            // The returned takeAmount is added to the session's running total, so
                            // a total of 50 and a takeAmount of 10 give 60; the list is not
                            // reloaded, only this row's button text changes.
                            UserSession.totalSubsidy = UserSession.totalSubsidy + takeAmount;

                            textView.setText("已领取");

                            ToastUtil.show(hostActivity, "补贴领取成功！");

                            // The ad is requested only after a successful claim; a rejected or
                            // failed claim shows a toast and no ad.
                            loadFullScreenAd();

                        } else {
                            // Same fallback rule as in loadSubsidyInfo.
                            String msg = baseResponseBean.getMessage();
                            if(!JsonUtils.isNotEmpty(msg)){
                                msg = "网络异常009";
                            }

                            ToastUtil.show(hostActivity, msg);

                        }
                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        throwable.printStackTrace();
                        ToastUtil.show(hostActivity, "初始化异常");
                    }
                }));

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The mediation manager is destroyed only when an ad was delivered and the SDK exposes a
        // manager for it.
        if (fullScreenAd != null) {
            if (fullScreenAd.getMediationManager() != null) {
                fullScreenAd.getMediationManager().destroy(); //销毁广告
            }
        }

        // Guards against onDestroy running before onCreate assigned the dialog.
        if (loader != null) {
            loader.dismiss();
        }
    }



}
