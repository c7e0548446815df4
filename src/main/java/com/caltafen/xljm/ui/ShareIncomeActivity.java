/*
 * Shows the signed-in user's invite earnings and invited users, and lets them bind someone else's
 * invite code, copy their own code, or open the share and income-record screens. onCreate binds
 * the views and fills the nickname, code, QR image and tips from UserSession. It then starts two
 * independent requests: loadIncomeStats for the six counters and loadShareUsers for the
 * invited-user list. A successful bindInviteCode swaps the input layout for the bound layout and
 * sets UserSession.inviteBound. It then calls loadIncomeStats and loadAccount to refresh the
 * counters and the stored balance. Each reply handler treats any status other than the string
 * "200" as an error and shows the server message or a fixed fallback text.
 */
package com.caltafen.xljm.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;
import com.caltafen.xljm.R;
import com.caltafen.xljm.bean.BaseResponseBean;

import config.UserSession;

import api.ApiService;

import util.JsonUtils;
import util.LoadingDialog;
import util.ToastUtil;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import log.LogUtils;

/*邀请分享、邀请收益*/

public class ShareIncomeActivity extends BaseActivity {

    public ImageView backButton;      //返回按钮
    public ImageView submitButton;    //绑定邀请码按钮
    public TextView inviteCodeLabel;
    public ImageView shareButton;     //分享按钮
    public ImageView copyButton;      //复制按钮，邀请码
    public TextView directEarnView;
    public TextView shareEarnView;
    public EditText inviteCodeInput;
    /**
     * Shown while no invite code is bound; onCreate (for an already-bound user) and a successful
     * bind hide it and show boundLayout in its place.
     */
    public LinearLayout bindLayout;
    public LinearLayout boundLayout;
    public ImageView qrCodeImage;
    public TextView todayDirectEarnView;
    public TextView todayShareEarnView;
    public TextView todayShareUserView;
    public TextView allShareUserView;
    public TextView nicknameView;

    /**
     * Reference to this Activity, used as the Context inside the anonymous listeners and network
     * callbacks, where a bare this would name the inner object. It is set before any listener or
     * request is created, so none of them sees it null.
     */
    public ShareIncomeActivity activity;

    /**
     * Created in onCreate, dismissed at the start of each click handler and released in onDestroy.
     */
    public LoadingDialog loadingDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls below, or they would return
        // null.
        setContentView(R.layout.activity_share_income);

        activity = this;

        loadingDialog = new LoadingDialog(this);

        // 返回按钮
        backButton = findViewById(R.id.back_btn);

        // 今日直接收益，今日分享收益
        todayDirectEarnView = findViewById(R.id.today_direct_earn_value);
        todayShareEarnView = findViewById(R.id.today_share_earn_value);

        // 直接收益，分享收益
        directEarnView = findViewById(R.id.direct_earn_value);
        shareEarnView = findViewById(R.id.share_earn_value);

        // 邀请码输入框
        inviteCodeInput = findViewById(R.id.invite_code_input);

        // 绑定邀请码按钮、分享按钮
        submitButton = findViewById(R.id.submit_invite_btn);
        shareButton = findViewById(R.id.share_btn);

        // 展示邀请码
        inviteCodeLabel = findViewById(R.id.user_invite_code_label);

        // 绑定成功前后，不同的视图
        bindLayout = findViewById(R.id.input_invite_layout);
        boundLayout = findViewById(R.id.invite_code_layout);

        // 今日分享用户
        todayShareUserView = findViewById(R.id.today_share_user_value);
        allShareUserView = findViewById(R.id.all_share_user_value);

        // 复制按钮，二维码组件
        copyButton = findViewById(R.id.copy_invite_btn);
        qrCodeImage = findViewById(R.id.qrcode_image);

        nicknameView = findViewById(R.id.nickname);

        //加载累积收益（包含今日的收益）
        loadIncomeStats();

        //加载邀请分享用户列表
        loadShareUsers();

        // 跳转至分享界面
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click handler first dismisses the shared loading dialog, then acts.
                ShareIncomeActivity.this.loadingDialog.dismiss();
                Intent intent = new Intent(ShareIncomeActivity.this, ShareActivity.class);
                startActivity(intent);
            }
        });

        // 返回
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareIncomeActivity.this.loadingDialog.dismiss();
                // finish closes only this screen, returning to whatever Activity is below it on
                // the back stack.
                activity.finish();
            }
        });

        // Opens the income-record list; the button is a local variable because nothing else refers
        // to it.
        ImageView  homeOrderBtn = findViewById(R.id.orderbtn);
        homeOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareIncomeActivity.this.loadingDialog.dismiss();
                Intent intent = new Intent(ShareIncomeActivity.this, ShareIncomeOrderActivity.class);
                startActivity(intent);
            }
        });

        // 显示昵称、二维码、邀请码
        if (JsonUtils.isNotEmpty(UserSession.nickname)) {
            nicknameView.setText(UserSession.nickname);
        }
        // The label is the fixed prefix followed by the code, so a code ABC123 reads 邀请码:ABC123.
        inviteCodeLabel.setText("邀请码:" + UserSession.inviteCode);

        // 二维码地址存在时加载显示
        if (UserSession.qrCodeUrl != null) {
            // Glide loads the image into qrCodeImage asynchronously; with no address the image set
            // in the layout file stays.
            Glide.with(activity).load(UserSession.qrCodeUrl).into(qrCodeImage);
        }

        // 是否绑定过邀请码
        if (UserSession.inviteBound) {
            // Only the bound case changes visibility here; for an unbound user both layouts keep
            // the visibility from the layout file until bindInviteCode succeeds.
            bindLayout.setVisibility(View.GONE);
            boundLayout.setVisibility(View.VISIBLE);
        }

        // 提交邀请码
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareIncomeActivity.this.loadingDialog.dismiss();
                String inviteCode = inviteCodeInput.getText().toString();
                // The empty check runs first, so an empty field gets its own message rather than
                // the length error.
                if (!JsonUtils.isNotEmpty(inviteCode)) {
                    ToastUtil.show(activity, "邀请码不能为空");
                    return;
                }

                // Accepted lengths are 4 to 15 characters inclusive: a 3- or 16-character code is
                // refused, an 8-character one goes on to bindInviteCode. The text is not trimmed,
                // so spaces count toward the length.
                if (inviteCode.length() > 15 || inviteCode.length() < 4) {
                    ToastUtil.show(activity, "邀请码错误");
                    return;
                }

                bindInviteCode(inviteCode);
            }
        });

        // 复制邀请码
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareIncomeActivity.this.loadingDialog.dismiss();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip carries UserSession.inviteCode as read at click time, not the label's
                // text; the label string is not part of the copied value.
                ClipData clip = ClipData.newPlainText("Label", UserSession.inviteCode);
                clipboard.setPrimaryClip(clip);
                ToastUtil.show(activity, "复制成功");
            }
        });

        //返佣提示信息
        TextView commissionTips = findViewById(R.id.fandyongtips);
        // With no tips text the view is hidden entirely instead of being left blank.
        if (JsonUtils.isNotEmpty(UserSession.commissionTips)) {
            commissionTips.setText( UserSession.commissionTips);
        }else{
            commissionTips.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released only if onCreate got as far as creating it.
        if (loadingDialog != null) loadingDialog.release();
    }

    //绑定邀请码
    @SuppressLint("CheckResult")
    public final void bindInviteCode(String inviteCode) {

        JSONObject jsonObject = JsonUtils.createParams();
        // JSONObject.put declares the checked JSONException, hence the catch; the request is still
        // sent if the put fails.
        try {
            jsonObject.put("inviteCode", inviteCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = JsonUtils.toRequestBody(jsonObject);
        // onSuccess receives replies whatever their status and checks the status itself; onFail
        // handles errors thrown while calling or converting.
        NetworkApi.createService(ApiService.class).bindInviteCode(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean baseResponseBean) {

                        // The status is compared as a string with the constant first, so a null
                        // status or a value such as "500" takes this path. The toast shows the
                        // server message, or the fallback text when that message is empty.
                        if (!"200".equals(baseResponseBean.getStatus())) {
                            String error = baseResponseBean.getMessage();
                            if (!JsonUtils.isNotEmpty(error)) {
                                error = "网络异常009";
                            }
                            ToastUtil.show(activity, error);
                            return;
                        }

                        // The layouts and UserSession.inviteBound change before the reply data is
                        // parsed. This means the bound state stands even if the parsing below
                        // throws and the exception is ignored.
                        bindLayout.setVisibility(View.GONE);
                        boundLayout.setVisibility(View.VISIBLE);
                        UserSession.inviteBound = true;

                        try {

                            JSONObject resultObj = JsonUtils.getData(baseResponseBean);
                            String msg = JsonUtils.getString(resultObj, "msg");
                            String levelInfo = JsonUtils.getString(resultObj, "levelInfo");

                            // levelInfo is stored only when a message comes back; with an empty
                            // msg the generic success toast shows and UserSession.levelInfo keeps
                            // its old value.
                            if (TextUtils.isEmpty(msg)) {
                                ToastUtil.show(activity, "绑定成功");
                            } else {
                                ToastUtil.show(activity, msg);
                                UserSession.levelInfo = levelInfo;
                            }

                            // Both refreshes run only if parsing reached this point; they are
                            // separate requests, and their replies may arrive in either order.
                            loadIncomeStats();
                            loadAccount();

                        } catch (Exception ignored) {

                        }

                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        // On a network or conversion error the screen keeps its current layouts
                        // and values.
                        throwable.printStackTrace();
                        LogUtils.log("ShareIncomeActivity", throwable.toString());
                        ToastUtil.show(activity, "初始化数据失败");
                    }

                }));
    }

    //加载累积数据
    @SuppressLint("CheckResult")
    public final void loadIncomeStats() {
        // The stats request carries only the common params from JsonUtils.createParams.
        RequestBody body = JsonUtils.toRequestBody(JsonUtils.createParams());
        NetworkApi.createService(ApiService.class).getIncomeStats(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean baseResponseBean) {
                        // The whole handler sits inside try, so an exception at any step is
                        // printed and the counters keep what they showed.
                        try {

                            if (!"200".equals(baseResponseBean.getStatus())) {
                                String error = baseResponseBean.getMessage();
                                if (!JsonUtils.isNotEmpty(error)) {
                                    error = "网络异常009";
                                }
                                ToastUtil.show(activity, error);
                                return;
                            }

                            JSONObject resultObj = JsonUtils.getData(baseResponseBean);

                            // JSONObject.getString throws when a key is missing, which jumps to
                            // the catch before any counter is set. A null resultObj likewise ends
                            // in the catch.
                            String todayDirectEarn = resultObj.getString("todayDirectEarn");
                            String todayShareEarn = resultObj.getString("todayShareEarn");
                            String directEarn = resultObj.getString("directEarn");
                            String shareEarn = resultObj.getString("shareEarn");
                            String todayShareUser = resultObj.getString("todayShareUser");
                            String allShareUser = resultObj.getString("allShareUser");

                            // Each counter is replaced only by a non-empty value; otherwise it
                            // keeps its previous text.
                            if (JsonUtils.isNotEmpty(todayDirectEarn)) {
                                todayDirectEarnView.setText(todayDirectEarn);
                            }

                            if (JsonUtils.isNotEmpty(todayShareEarn)) {
                                todayShareEarnView.setText(todayShareEarn);
                            }

                            if (JsonUtils.isNotEmpty(directEarn)) {
                                directEarnView.setText(directEarn);
                            }

                            if (JsonUtils.isNotEmpty(shareEarn)) {
                                shareEarnView.setText(shareEarn);
                            }

                            if (JsonUtils.isNotEmpty(todayShareUser)) {
                                todayShareUserView.setText(todayShareUser);
                            }

                            if (JsonUtils.isNotEmpty(allShareUser)) {
                                allShareUserView.setText(allShareUser);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        throwable.printStackTrace();
                        LogUtils.log("ShareIncomeActivity", throwable.toString());
                        ToastUtil.show(activity, "初始化数据失败");
                    }

                }));
    }

    //加载邀请分享用户列表
    @SuppressLint("CheckResult")
    public final void loadShareUsers() {

        RequestBody body = JsonUtils.toRequestBody(JsonUtils.createParams());
        NetworkApi.createService(ApiService.class).getShareUsers(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean baseResponseBean) {

                        if (!"200".equals(baseResponseBean.getStatus())) {
                            String error = baseResponseBean.getMessage();
                            if (!JsonUtils.isNotEmpty(error)) {
                                error = "网络异常009";
                            }
                            ToastUtil.show(activity, error);
                            return;
                        }

                        // The array is checked for null, so an absent list ends the handler just
                        // like an empty one.
                        JSONObject resultObj = JsonUtils.getData(baseResponseBean);
                        JSONArray jsonArray = JsonUtils.getJSONArray(resultObj, "list");

                        // With no invited users the RecyclerView is left with no layout manager
                        // and no adapter.
                        if (jsonArray == null || jsonArray.length() == 0) {
                            return;
                        }

                        // The layout manager and adapter are built here from the whole list in
                        // this reply; rows are not appended later.
                        RecyclerView recyclerView = findViewById(R.id.share_user_list_view);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity.getApplicationContext());
                        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
                        recyclerView.setLayoutManager(linearLayoutManager);

                        ShareUserAdapter shareUserAdapter = new ShareUserAdapter(jsonArray);
                        recyclerView.setAdapter(shareUserAdapter);

                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        throwable.printStackTrace();
                        LogUtils.log("ShareIncomeActivity", throwable.toString());
                        ToastUtil.show(activity, "初始化数据失败");
                    }

                }));

    }

    //加载账户信息
    @SuppressLint("CheckResult")
    public final void loadAccount() {

        RequestBody body = JsonUtils.toRequestBody(JsonUtils.createParams());

        NetworkApi.createService(ApiService.class).balance(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean baseResponseBean) {

                        if (!"200".equals(baseResponseBean.getStatus())) {
                            String error = baseResponseBean.getMessage();
                            if (!JsonUtils.isNotEmpty(error)) {
                                error = "网络异常009";
                            }
                            ToastUtil.show(activity, error);
                            return;
                        }

                        JSONObject resultObj = JsonUtils.getData(baseResponseBean);
                        // The balance goes only into UserSession.balance; no view on this screen
                        // shows it. A missing account value leaves the stored balance unchanged.
                        Integer account = JsonUtils.getInt(resultObj, "account");

                        if (account != null) {
                            UserSession.balance = account;
                        }

                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        throwable.printStackTrace();
                        LogUtils.log("HomeActivity", throwable.toString());
                        Toast.makeText(activity, "初始化数据失败", Toast.LENGTH_SHORT).show();
                    }

                }));

    }

    /**
     * Adapter over the JSONArray from loadShareUsers, one row per element. The array is kept by
     * reference, so the row count is its current length.
     */
    public class ShareUserAdapter extends RecyclerView.Adapter<ShareUserViewHolder> {

        public JSONArray items;

        public ShareUserAdapter(JSONArray items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return this.items.length();
        }

        @NonNull
        @Override
        public ShareUserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView attaches the row view itself.
            View mView = mInflater.inflate(R.layout.share_user_item, parent, false);
            return new ShareUserViewHolder(mView);
        }

        @Override
        public void onBindViewHolder(@NonNull ShareUserViewHolder holder, int position) {
            try {

                // A JSON error for a position is caught and printed, and that holder keeps
                // whatever it showed before.
                JSONObject item = this.items.getJSONObject(position);

                // A missing key reads as empty, so a recycled holder shows nothing of the previous
                // row.
                String nickname = item.optString("nickname");
                String headUrl = item.optString("headUrl");
                String date = item.optString("date");

                holder.nicknameView.setText(nickname);

                // With no avatar address, no image is loaded and the ImageView is cleared.
                if (JsonUtils.isNotEmpty(headUrl)) {
                    Glide.with(activity).load(headUrl).into(holder.avatarView);
                } else {
                    Glide.with(activity).clear(holder.avatarView);
                }

                // A value longer than 10 characters is cut to its first 10: a 19-character value
                // keeps characters 0 to 9. A shorter value is shown as it is.
                if (date != null && date.length() > 10) {
                    date = date.substring(0, 10);
                }
                holder.dateView.setText(date);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the three row views, looked up once per inflated row so that binding does not search
     * the tree again.
     */
    public class ShareUserViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatarView;
        public TextView nicknameView;
        public TextView dateView;

        public ShareUserViewHolder(@NonNull View view) {
            super(view);
            this.avatarView = view.findViewById(R.id.userHead);
            this.nicknameView = view.findViewById(R.id.nickname);
            this.dateView = view.findViewById(R.id.time);
        }

    }

}
