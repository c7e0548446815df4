/*
 * Main screen: onCreate binds the name and balance views and wires each button to open one screen,
 * and every onResume asks the backend for the user, copies the fields into UserSession and shows
 * name and balance. Screens such as ShareActivity read those session fields, so their values come
 * from the last successful load here.
 */
package com.caltafen.xljm.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.caltafen.xljm.R;
import com.caltafen.xljm.bean.BaseResponseBean;
import com.caltafen.xljm.ui.dk.LiveListActivity;
import com.caltafen.xljm.ui.dk.OrderSellActivity;
import com.caltafen.xljm.ui.game.DdsActivity;
import com.caltafen.xljm.ui.game.GameTurntableActivity;
import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;

import org.json.JSONObject;

import api.ApiService;
import config.UserSession;
import log.LogUtils;
import util.JsonUtils;
import util.ToastUtil;

/**
 * The launcher: loads the user's account and opens each screen.
 */
public class HomeActivity extends BaseActivity {
    /**
     * Both views are set once in onCreate and rewritten by every successful loadUserInfo.
     */
    public TextView nicknameView;
    public TextView balanceView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        nicknameView = findViewById(R.id.home_nickname);
        balanceView = findViewById(R.id.home_balance);
        // Each id must exist in activity_home, or findViewById returns null and setting the
        // listener throws.
        setNavigation(R.id.home_question, QuestionActivity.class);
        setNavigation(R.id.home_my, MyActivity.class);
        setNavigation(R.id.home_withdraw, WithdrawActivity.class);
        setNavigation(R.id.home_jackpot, JackpotActivity.class);
        setNavigation(R.id.home_subsidy, SubsidyActivity.class);
        setNavigation(R.id.home_share_income, ShareIncomeActivity.class);
        setNavigation(R.id.home_collect, QuestionCollectActivity.class);
        setNavigation(R.id.home_turntable, GameTurntableActivity.class);
        setNavigation(R.id.home_dds, DdsActivity.class);
        setNavigation(R.id.home_live_list, LiveListActivity.class);
        setNavigation(R.id.home_order_sell, OrderSellActivity.class);
    }

    /** The user is loaded again each time home comes to the front, so the balance is current. */
    @Override
    protected void onResume() {
        super.onResume();
        loadUserInfo();
    }

    /**
     * target is final so the anonymous listener can capture it; every click starts a new explicit
     * Intent for that class.
     */
    public final void setNavigation(@IdRes int id, final Class target) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, target));
            }
        });
    }

    /**
     * The value compose returns is dropped, so the lint check for unused results is silenced.
     */
    @SuppressLint("CheckResult")
    public final void loadUserInfo() {
        NetworkApi.createService(ApiService.class)
                .userInfo(JsonUtils.toRequestBody(JsonUtils.createParams()))
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        // getStatus gives the numeric status as text or null; only exactly "200"
                        // passes, so a null status or 500 shows the toast and leaves the session
                        // untouched.
                        if (!"200".equals(bean.getStatus())) {
                            String msg = bean.getMessage();
                            // The server's message is preferred; an empty one falls back to the
                            // fixed text.
                            ToastUtil.show(HomeActivity.this, JsonUtils.isNotEmpty(msg) ? msg : "网络异常009");
                            return;
                        }
                        JSONObject user = JsonUtils.getData(bean);
                        UserSession.loggedIn = true;
                        UserSession.userId = JsonUtils.getLong(user, "userId");
                        UserSession.nickname = JsonUtils.getString(user, "nickname");
                        UserSession.headImgUrl = JsonUtils.getString(user, "headImgUrl");
                        UserSession.inviteCode = JsonUtils.getString(user, "inviteCode");
                        UserSession.qrCodeUrl = JsonUtils.getString(user, "qrCodeUrl");
                        // A null result from getBoolean becomes false instead of failing on
                        // unboxing.
                        UserSession.inviteBound = Boolean.TRUE.equals(JsonUtils.getBoolean(user, "inviteBound"));
                        UserSession.commissionTips = JsonUtils.getString(user, "commissionTips");
                        // optInt and optBoolean give 0 or false when a key is absent or not usable
                        // as that type, so a reply without balance shows "0 个积分".
                        UserSession.balance = user.optInt("balance");
                        UserSession.energy = user.optInt("energy");
                        UserSession.targetCount = user.optInt("targetCount");
                        UserSession.targetStatus = user.optInt("targetStatus");
                        UserSession.doneCount = user.optInt("doneCount");
                        UserSession.prizeEnabled = user.optBoolean("prizeEnabled");
                        UserSession.latestVersionCode = user.optInt("latestVersionCode");
                        UserSession.mediaBaseUrl = JsonUtils.getString(user, "mediaBaseUrl");
                        // The views are set only after the session fields, so their text matches
                        // UserSession.
                        nicknameView.setText(UserSession.nickname);
                        balanceView.setText(UserSession.balance + " 个积分");
                    }

                    @Override
                    public void onFail(Throwable e) {
                        // On failure the session keeps its previous values and the views keep
                        // their old text.
                        LogUtils.log("HomeActivity", e.toString());
                        ToastUtil.show(HomeActivity.this, "初始化数据失败");
                    }
                }));
    }
}
