/*
 * Shows the user's balance and the points derived from it on a withdrawal screen, loads a grid of
 * reward packs, a scrolling notice and two header texts from the server, and sends withdrawal and
 * pack-claim requests. Each request builds a JSON body through JsonUtils and calls an ApiService
 * method with NetworkApi schedulers. Its observer reads the data object only when the status is
 * "200" and otherwise toasts the server message or a fallback. UserSession is the shared state:
 * the balance and withdraw responses write UserSession.balance, and refreshPoints recomputes the
 * shown points after each write. A withdraw tap checks the points against UserSession.minWithdraw,
 * may start a full-screen ad load, then sends the withdrawal; the inner adapter lets opened,
 * unclaimed packs be claimed through takeRedPacket.
 */
package com.caltafen.xljm.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;
import com.caltafen.xljm.MyApplication;
import com.caltafen.xljm.R;
import com.caltafen.xljm.adapter.MarqueeTextView;
import com.caltafen.xljm.bean.BaseResponseBean;

import ad.AdSdkManager;

import config.UserSession;

import dialog.DialogUtil;

import java.math.BigDecimal;

import log.EventReporter;
import log.LogUtils;

import api.AdEventTracker;
import api.ApiService;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import task.TaskManager;

import util.DeviceUtil;
import util.JsonUtils;
import util.LoadingDialog;
import util.ToastUtil;

/**
 * Wires up the screen in onCreate, keeps the balance and points in step with UserSession, and owns
 * the full-screen ad objects until onDestroy.
 */
public class WithdrawActivity extends BaseActivity {

    /**
     * Holds this activity so that anonymous listeners and observers can use it as their Context
     * and fragment-manager owner without qualified this.
     */
    private WithdrawActivity activity;

    /**
     * Read once when the activity is constructed. Later changes to UserSession.fullScreenAdCodeId do
     * not reach this instance.
     */
    private String codeId= UserSession.fullScreenAdCodeId;
    /**
     * Both ad listeners are created again on every loadAd call through initListeners, so each load
     * gets new instances.
     */
    private TTAdNative.FullScreenVideoAdListener adListener;
    private TTFullScreenVideoAd.FullScreenVideoAdInteractionListener adInteractionListener;
    /**
     * Set by the load and cache callbacks. showAd reads it, and onDestroy releases its mediation
     * manager.
     */
    private TTFullScreenVideoAd adVideo;
    private Context context;
    private TextView amountView,balanceView;
    private TextView titleView,subtitleView;
    /**
     * Derived from UserSession.balance by refreshPoints and compared against the minimum on a
     * withdraw tap; it starts at zero until the first refresh.
     */
    private BigDecimal points=BigDecimal.ZERO;

    /**
     * Shown at the start of most click handlers; it is created in onCreate before any listener can
     * fire.
     */
    private LoadingDialog helper = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tx_activity_withdraw);
        activity=this;
        // The prize layout is only ever switched on here and in onResume; nothing in this class
        // hides it again.
        if (UserSession.prizeEnabled){
            this.findViewById(R.id.prizeLayout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.helpLayout).setVisibility(View.GONE);
        }

        amountView=this.findViewById(R.id.amountView);
        balanceView=this.findViewById(R.id.txPointsView);
        balanceView.setText(String.valueOf(UserSession.balance));
        titleView=this.findViewById(R.id.title);
        subtitleView=this.findViewById(R.id.subtitle);
        helper = new LoadingDialog(activity);
        // Read once. When the screen was opened with the value "WXEntryActivity", going back
        // starts HomeActivity before this activity finishes, so the user lands on the home screen.
        final String indexFlag=this.getIntent().getStringExtra("indexFlag");
        ImageView homeRet = this.findViewById(R.id.homeRet);
        homeRet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.show();
                if (indexFlag!=null&&"WXEntryActivity".equals(indexFlag)){
                    Intent intent = new Intent(WithdrawActivity.this, HomeActivity.class);
                    startActivity(intent);
                }
                activity.finish();
            }
        });
        ImageView tixianRecord = this.findViewById(R.id.tixianRecord);
        tixianRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.show();
                Intent intent=new Intent();
                intent.setClass(activity, WithdrawRecordActivity.class);
                startActivity(intent);
            }
        });
        // These loads run as independent asynchronous requests, so their responses can arrive in
        // any order. refreshPoints runs first so the points text reflects the cached balance
        // before loadBalance replies.
        refreshPoints();
        loadGoods();
        loadMessages();
        loadBalance();
        context=this.getBaseContext();
        ImageView withdraw = this.findViewById(R.id.withdrawBtn);
        withdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.show();
                // The minimum is minWithdraw divided by 100, cut to two decimals. For example,
                // minWithdraw 3000 gives 30.00, so points of 29.99 are rejected and 30.00 passes,
                // because compareTo ignores scale.
                BigDecimal minimumPoints=BigDecimal.valueOf(UserSession.minWithdraw).divide(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_DOWN);
                if (points.compareTo(minimumPoints) < 0) {
                    ToastUtil.show(activity, "积分不能小于3000，继续努力吧！");
                    return;
                }
                // The ad load is only started here, and the withdrawal below is sent at once
                // without waiting for it.
                if ("OPEN".equals(UserSession.adSwitch)){
                    loadAd();
                }
                withdraw();
            }
        });
        // 问题反馈
        ImageView feedbackView = this.findViewById(R.id.feedbackView);
        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.show();
                DialogUtil.showFeedback(activity.getSupportFragmentManager());
            }
        });
        // 联系我们
        ImageView contactView = this.findViewById(R.id.contactView);
        contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.show();
                Intent intent = new Intent(WithdrawActivity.this, ContactActivity.class);
                startActivity(intent);
            }
        });

        // 公告信息
        loadNotice();

        Button takePrizeBtn = this.findViewById(R.id.takePrizeBtn);
        takePrizeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.show();
                TaskManager.getInstance(activity).start();
            }
        });
    }
    /**
     * Builds the load listener, which stores the loaded or cached ad in adVideo, and the
     * interaction listener that showAd attaches before display. Only a bar click does more than
     * log.
     */
    private void initListeners() {
        adListener=new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("TMediationSDK_","InterstitialFull onError code = "+code+" msg = "+message);
            }
            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // The ad is kept at first load and again when cached, so adVideo points at the
                // most recent object the SDK delivered.
                adVideo = ad;
                Log.d("TMediationSDK_","InterstitialFull onFullScreenVideoLoaded");
            }
            @Override
            public void onFullScreenVideoCached() {
                Log.d("TMediationSDK_","InterstitialFull onFullScreenVideoCached");
            }
            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                adVideo=ad;
                Log.d("TMediationSDK_","InterstitialFull onFullScreenVideoCached");
            }
            };
        adInteractionListener=new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                Log.d("TMediationSDK_","InterstitialFull onAdShow");

            }
            @Override
            public void onAdVideoBarClick() {
                // Reports a click for the current codeId. Inside this anonymous listener,
                // this.getClass() is the listener's own class, so that class's name is what gets
                // sent.
                AdEventTracker.report(codeId,"CP",this.getClass().getName());
                Log.d("TMediationSDK_","InterstitialFull onAdVideoBarClick");

            }
            @Override
            public void onAdClose() {
                Log.d("TMediationSDK_","InterstitialFull onAdClose");
            }
            @Override
            public void onVideoComplete() {
                Log.d("TMediationSDK_","InterstitialFull onVideoComplete");

            }
            @Override
            public void onSkippedVideo() {
                Log.d("TMediationSDK_","InterstitialFull onSkippedVideo");
            }
            };
    }

    @Override
    protected void onResume() {
        super.onResume();
        balanceView.setText(String.valueOf(UserSession.balance));
        refreshPoints();
        if (UserSession.prizeEnabled) {
            this.findViewById(R.id.prizeLayout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.helpLayout).setVisibility(View.GONE);
        }
        // Two events are reported on each resume, not just once per screen creation.
        EventReporter.report(activity,"KKS");
        EventReporter.report(activity,"KCR");
    }

    /**
     * 刷新积分
     */
    private void refreshPoints() {
        // points = (1 / exchangeRate) × balance / 100, cut to two decimals. Example: rate 10 and
        // balance 12345 give 0.1 × 12345 = 1234.5, then 12.345, shown as 12.34. The first divide
        // has no scale, so 1/exchangeRate must be a terminating decimal such as rate 1, 2, 4, 5 or
        // 10; otherwise BigDecimal throws ArithmeticException, and a rate of zero throws as well.
        points=BigDecimal.ONE.divide(BigDecimal.valueOf(UserSession.exchangeRate)).multiply(BigDecimal.valueOf(UserSession.balance)).divide(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_DOWN);
        amountView.setText(points.toPlainString());
    }


    /**
     * 加载物品列表
     */
    @SuppressLint("CheckResult")
    private void loadGoods(){
        JSONObject json=JsonUtils.createUserParams(activity, true);
        // When no user parameters can be built, no request is sent and the grid stays empty.
        if (json==null){
            return;
        }
        RequestBody body=JsonUtils.toRequestBody(json);
        NetworkApi.createService(ApiService.class)
                .goodsList(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        if (!"200".equals(bean.getStatus())){
                            String msg = bean.getMessage();
                            if (!JsonUtils.isNotEmpty(msg)) {
                                msg = "网络异常009";
                            }
                            ToastUtil.show(activity, msg);
                            return;
                        }
                        JSONObject jo= JsonUtils.getData(bean);

                        // The grid is five columns wide and gets a new adapter on each successful
                        // response, which replaces any earlier list.
                        JSONArray list=JsonUtils.getJSONArray(jo,"list");
                        RecyclerView recyclerView = findViewById(R.id.redPacketsLayout);
                        recyclerView.setLayoutManager(new GridLayoutManager(activity, 5, GridLayoutManager.VERTICAL, false));
                        recyclerView.setAdapter(new GoodsAdapter(list));
                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("WithdrawActivity",e.toString());
                        Toast.makeText(activity, "加载数据失败", Toast.LENGTH_SHORT).show();
                    }
                }));

    }
    @SuppressLint("CheckResult")
    private void takeRedPacket(TextView view, Long goodsId) {
        // The click listener is cleared here and on the tapped icon before the request so a second
        // tap cannot send it again. It is not restored on status errors or failures, so this item
        // stays inert until the row is bound again.
        view.setOnClickListener(null);
        JSONObject json=JsonUtils.createParams();
        // A failure to add goodsId is ignored, and the request is still sent without it.
        try {
            json.put("goodsId",goodsId);
        }catch (Exception e){}
        RequestBody body=JsonUtils.toRequestBody(json);
        NetworkApi.createService(ApiService.class)
                .takePackage(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        if (!"200".equals(bean.getStatus())){
                            String msg = bean.getMessage();
                            if (!JsonUtils.isNotEmpty(msg)) {
                                msg = "网络异常009";
                            }
                            ToastUtil.show(activity, msg);
                            return;
                        }
                        JSONObject jo= JsonUtils.getData(bean);

                        // Only an explicit false means the pack was not yet taken: the id is saved
                        // in UserSession for the reward dialog, and the row is marked claimed.
                        // True or a missing flag falls through to the already-claimed toast.
                        Boolean takedPackage=JsonUtils.getBoolean(jo,"takedPackage");
                        if (takedPackage!=null&&!takedPackage){
                            UserSession.selectedGoodsId=goodsId;
                            DialogUtil.showRewardDialog("领取红包",activity.getSupportFragmentManager());

                            view.setText("已领取");
                            view.setTextColor(Color.GRAY);
                        }else{
                            Toast.makeText(activity, "奖杯红包已领取", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("WithdrawActivity",e.toString());
                        Toast.makeText(activity, "加载数据失败", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * 查询余额
     */
    @SuppressLint("CheckResult")
    private void loadBalance(){
        // Fetches the server balance. On success it is the only place here, besides withdraw, that
        // overwrites UserSession.balance.
        JSONObject json=JsonUtils.createUserParams(activity, false);
        if (json==null){
            return;
        }
        RequestBody body=JsonUtils.toRequestBody(json);
        NetworkApi.createService(ApiService.class)
                .balance(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        if (!"200".equals(bean.getStatus())){
                            String msg = bean.getMessage();
                            if (!JsonUtils.isNotEmpty(msg)) {
                                msg = "网络异常009";
                            }
                            ToastUtil.show(activity, msg);
                            return;
                        }
                        JSONObject jo= JsonUtils.getData(bean);

                        // A missing account leaves the cached balance and points untouched.
                        Integer account=JsonUtils.getInt(jo,"account");
                        if (account!=null){
                            UserSession.balance=account;
                            balanceView.setText(""+account);

                            // 更新积分
                            refreshPoints();

                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("HomeActivity",e.toString());
                        Toast.makeText(activity, "初始化数据失败", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * 请求视频广告
     */
    private void loadAd() {
        // Requests a vertical full-screen video for the codeId captured at construction. The
        // listeners are rebuilt just before the load so the callback below can store the result in
        // adVideo.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setOrientation(TTAdConstant.VERTICAL)
                .build();
        final TTAdNative ttFullVideoAdNative = AdSdkManager.getAdManager().createAdNative(this);
        initListeners();
        ttFullVideoAdNative.loadFullScreenVideoAd(adSlot, adListener);
    }
    public void showAd() {
        // Display depends on a load callback having already filled adVideo; before that, this call
        // only logs and returns.
        if (adVideo==null) {
            Log.d("TMediationSDK_","请先加载广告或等待广告加载完毕后再调用show方法");
            return;
        }
        // The interaction listener is attached before showing so that show, click and close events
        // reach it.
        adVideo.setFullScreenVideoAdInteractionListener(adInteractionListener);
        adVideo.showFullScreenVideoAd(this);
    }

    @SuppressLint("CheckResult")
    private void loadNotice() {
        JSONObject json=JsonUtils.createUserParams(activity, false);
        if (json==null){
            return;
        }
        RequestBody body=JsonUtils.toRequestBody(json);
        NetworkApi.createService(ApiService.class)
                .notice(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        if (!"200".equals(bean.getStatus())){
                            String msg = bean.getMessage();
                            if (!JsonUtils.isNotEmpty(msg)) {
                                msg = "网络异常009";
                            }
                            ToastUtil.show(activity, msg);
                            return;
                        }
                        JSONObject jo= JsonUtils.getData(bean);

                        String msg=JsonUtils.getString(jo,"msg");
                        // An empty or missing notice leaves the marquee unconfigured and not
                        // scrolling.
                        if (!TextUtils.isEmpty(msg)){
                            MarqueeTextView marqueeTextView = findViewById(R.id.noticeView);
                            marqueeTextView.setup(getWindowManager(), msg, 2.0f);
                            marqueeTextView.setText("");
                            marqueeTextView.startScroll();
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("HomeActivity",e.toString());
                        Toast.makeText(activity, "初始化数据失败", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    @SuppressLint("CheckResult")
    private void withdraw() {
        // Adds the MAC address, the fields from DeviceUtil.addDeviceInfo and, when MyApplication
        // has a location, latitude and longitude. Any exception while filling these is printed,
        // and the request still goes out with whatever fields were added before it.
        JSONObject json=JsonUtils.createParams();
        try{
            json.put("mac", DeviceUtil.getMac(activity));
            // addDeviceInfo returns the object that is sent, so its result replaces json.
            json = DeviceUtil.addDeviceInfo(json);
            Location location = MyApplication.location;
            if (location != null) {
                json.put("latitude", location.getLatitude());
                json.put("longitude", MyApplication.location.getLongitude());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // A modal progress dialog covers the request, and both callbacks dismiss it first so it
        // closes whatever the outcome.
        final ProgressDialog progressDialog= ProgressDialog.show(WithdrawActivity.this, "", "处理中", true);
        RequestBody body=JsonUtils.toRequestBody(json);
        NetworkApi.createService(ApiService.class)
                .withdraw(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        progressDialog.dismiss();
                        if (!"200".equals(bean.getStatus())){
                            String msg = bean.getMessage();
                            if (!JsonUtils.isNotEmpty(msg)) {
                                msg = "网络异常009";
                            }
                            ToastUtil.show(activity, msg);
                            return;
                        }
                        JSONObject jo= JsonUtils.getData(bean);

                        // The response's amount is taken as the new balance; a missing value sets
                        // the balance to 0 and shows 0.
                        Integer balance=JsonUtils.getInt(jo,"amount");
                        if (balance==null){
                            balance = 0;
                        }
                        UserSession.balance=balance;
                        balanceView.setText(""+balance);
                        // 更新积分
                        refreshPoints();

                        DialogUtil.showSuccess("领取成功", activity.getSupportFragmentManager());
                    }

                    @Override
                    public void onFail(Throwable e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        LogUtils.log("WithdrawActivity",e.toString());
                        Toast.makeText(activity, "加载数据失败", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    @SuppressLint("CheckResult")
    private void loadMessages(){
        JSONObject json=JsonUtils.createUserParams(activity, false);
        if (json==null){
            return;
        }
        RequestBody body=JsonUtils.toRequestBody(json);
        NetworkApi.createService(ApiService.class)
                .messages(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        // All parsing sits inside one try, so a missing msga, msgb or answerCount,
                        // or a null data object, ends in the parse-error toast and the titles stay
                        // unchanged.
                        try {
                            if (!"200".equals(bean.getStatus())) {
                                String msg = bean.getMessage();
                                if (!JsonUtils.isNotEmpty(msg)) {
                                    msg = "网络异常009";
                                }
                                ToastUtil.show(activity, msg);
                                return;
                            }
                            JSONObject jo = JsonUtils.getData(bean);

                            String msga = jo.getString("msga");
                            String msgb = jo.getString("msgb");
                            // 缺少该字段时抛出异常
                            jo.getInt("answerCount");

                            // The header texts are set only after all three fields have been read.
                            titleView.setText(msga);
                            subtitleView.setText(msgb);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "参数解析异常", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("WithdrawActivity",e.toString());
                        Toast.makeText(activity, "加载数据失败", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the mediation resources of the last loaded ad; when no ad was loaded there is
        // nothing to release.
        if (adVideo != null && adVideo.getMediationManager() != null) {
            adVideo.getMediationManager().destroy();
        }
        // The loading dialog is shown on many clicks and closes itself; here it is closed at once.
        if (helper != null) {
            helper.dismiss();
        }
    }

    /**
     * Caches the icon and name views of one pack row so that binding does not search the layout
     * again.
     */
    private class GoodsViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameView;
        Long goodsId;
        private GoodsViewHolder(@NonNull View itemView) {
            super(itemView);
            icon=itemView.findViewById(R.id.packIcon);
            nameView = itemView.findViewById(R.id.packInfo);
        }
    }

    /**
     * Binds each entry of the goods JSON array to a row. Row count is the array length.
     */
    private class GoodsAdapter extends RecyclerView.Adapter<GoodsViewHolder> {

        private JSONArray goods;

        private GoodsAdapter(JSONArray goods) {
            this.goods = goods;
        }
        @NonNull
        @Override
        public GoodsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reward_pack, parent, false);
            return new GoodsViewHolder(view);
        }
        // replace the contents of the view
        @Override
        public void onBindViewHolder(@NonNull final GoodsViewHolder holder, final int position) {
            try {
                // getLong, getString and getBoolean throw when a field is missing. The catch below
                // then skips the rest, so a recycled row keeps its old text, colour and listener.
                JSONObject jo = this.goods.getJSONObject(position);

                final Long goodsId=jo.getLong("id");
                String goodsName = jo.getString("goodsName");
                Boolean taked=jo.getBoolean("taked");
                String goodsCode=jo.getString("goodsCode");
                Boolean takedPackage= JsonUtils.getBoolean(jo,"takedPackage");

                holder.nameView.setText(goodsName);
                // A reused row first drops the earlier row's listener and red text.
                holder.icon.setOnClickListener(null);
                holder.nameView.setTextColor(getResources().getColor(R.color.dark_gray));
                if (taked!=null&&taked){
                    // The icon tier comes from a substring test. For example, "JB3" matches the
                    // first string and shows bronze, "JB7" matches the second and shows silver,
                    // and any other code shows gold.
                    if ("JB1JB2JB3JB4JB5".contains(goodsCode)) {
                        Drawable drawable= getResources().getDrawable(R.drawable.opened_bronze);
                        Glide.with(activity).load(drawable).into(holder.icon);
                    }else if("JB6JB7JB8JB9JB10".contains(goodsCode)){
                        Drawable drawable= getResources().getDrawable(R.drawable.opened_silver);
                        Glide.with(activity).load(drawable).into(holder.icon);
                    }else {
                        Drawable drawable= getResources().getDrawable(R.drawable.opened_gold);
                        Glide.with(activity).load(drawable).into(holder.icon);
                    }
                    // The click handler is attached only for opened but unclaimed items. Claimed
                    // and unopened items get none.
                    if (takedPackage!=null&&takedPackage){
                        holder.nameView.setText("已领取");
                    }else {
                        holder.nameView.setText("待领取");
                        holder.nameView.setTextColor(Color.RED);
                        holder.icon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The icon's own listener is dropped before the request so a
                                // repeated tap cannot start a second claim for this row.
                                helper.show();
                                v.setOnClickListener(null);
                                takeRedPacket(holder.nameView,goodsId);
                            }
                        });
                    }
                } else {
                    // Unopened packs get their icon cleared and no click handler.
                    Glide.with(activity).clear(holder.icon);
                }
                holder.goodsId=goodsId;
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Called by the RecyclerView to size the grid. It reads the array passed in at
            // construction, so a new list needs a new adapter, as loadGoods provides.
            return this.goods.length();
        }
    }
}
