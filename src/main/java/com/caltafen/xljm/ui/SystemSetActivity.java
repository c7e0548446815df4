/*
 * Settings screen: five rows open static pages, the back and close icons leave, one row checks for
 * a new version and one deletes the account. The version check compares AppChannel.versionCode
 * with UserSession.latestVersionCode and, when a newer one exists, hands a bundled JSON asset to
 * UpdateManager. Account deletion asks for confirmation, calls logoutAccount, clears the
 * UserSession fields, reports the event, moves the task to the background and starts the app's
 * launch activity again. Every click handler first shows the shared loading dialog, which
 * onDestroy dismisses.
 */
package com.caltafen.xljm.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;
import com.caltafen.xljm.R;
import com.caltafen.xljm.bean.BaseResponseBean;

import config.AppChannel;
import config.UserSession;

import api.ApiService;

import util.JsonUtils;
import util.LoadingDialog;
import util.ToastUtil;

import okhttp3.RequestBody;

import log.EventReporter;

import update.UpdateManager;

/**
 * 系统设置页
 */
public class SystemSetActivity extends BaseActivity {

    /**
     * Set to this in onCreate; callbacks use it as the context for toasts, dialogs and
     * UpdateManager.
     */
    public SystemSetActivity selfActivity;
    public LoadingDialog loader = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syssetting);

        selfActivity = this;
        loader = new LoadingDialog(selfActivity);

        // Each call wires one row to open its page; see bindButton.
        bindButton(R.id.rs_userAgreement, UserAgreementActivity.class);
        bindButton(R.id.rs_privacy, PrivacyActivity.class);
        bindButton(R.id.rs_help, HelpActivity.class);
        bindButton(R.id.rs_contact, ContactActivity.class);
        bindButton(R.id.rs_icp, IcpActivity.class);

        // 返回按钮
        ImageView backBtn = findViewById(R.id.back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.show();
                selfActivity.finish();
            }
        });

        // 版本更新按钮
        RelativeLayout updateBtn = findViewById(R.id.ss_update);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.show();
                versionUpdate(); //版本更新处理
            }
        });

        // 注销按钮
        RelativeLayout logoutBtn = findViewById(R.id.rs_logout);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.show();

                // The loader is shown before the dialog opens; only the confirm button calls
                // logout, while cancel just closes the dialog.
                new AlertDialog.Builder(selfActivity).setTitle("确定注销吗，注销后不可恢复！")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });

        // 设置版本信息
        TextView appVersionNameText = findViewById(R.id.appVersionName);
        // The version label shown comes from AppChannel.appLabel.
        appVersionNameText.setText(AppChannel.appLabel);

        // 退出按钮
        ImageView exitBtn = findViewById(R.id.close_button);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.show();
                exitApp();
            }
        });

    }


    /**
     * 销毁Activity
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(loader != null){
            loader.dismiss();
        }

    }


    public void versionUpdate() {
        try {
            // An update is offered only when the installed code is strictly lower; installed 5 and
            // latest 6 call doUpdateApp, while equal or higher codes show the already-latest
            // toast.
            if(AppChannel.versionCode < UserSession.latestVersionCode){
                doUpdateApp();
            }else{
                ToastUtil.showLong(selfActivity, "已是最新版本");
            }

        } catch (Exception e) {
            // Any exception from the comparison or from doUpdateApp shows a retry toast instead of
            // propagating.
            e.printStackTrace();
            ToastUtil.show(selfActivity, "更新失败，请稍后重试");
        }
    }

    public void doUpdateApp(){
        // The asset path is built from channel, version name and build type: channel c, version
        // name v and build type b read "update/c_v_b.json".
        String updateData = AppChannel.readAsset("update/" + AppChannel.channel + "_" + AppChannel.versionName + "_" + AppChannel.buildType + ".json");
        // The asset text is passed to UpdateManager with the settings below, including automatic
        // install of the downloaded package.
        UpdateManager
                .create(selfActivity, updateData)
                .setRetryCount(-1)
                .setScale(0.7f)
                .setAutoInstall(true)
                .update();
    }


    /**
     * 注销账号
     */
    @SuppressLint("CheckResult")
    public final void logout(){

        RequestBody requestBody = JsonUtils.toRequestBody(JsonUtils.newJsonObject());

        NetworkApi.createService(ApiService.class).logoutAccount(requestBody)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean response) {
                        // The session is cleared in the success callback: login state, token and
                        // profile fields are reset, totalSubsidy goes to 0 and the terms agreement
                        // is no longer recorded.
                        UserSession.loggedIn = false;
                        UserSession.token = null;
                        UserSession.userId = null;
                        UserSession.phoneNumber = null;
                        UserSession.nickname = null;

                        UserSession.headImgUrl = null;
                        UserSession.totalSubsidy = 0;

                        UserSession.agreedToTerms = false;

                        EventReporter.reportLogout(selfActivity); //上报注销用户

                        ToastUtil.show(selfActivity, "注销成功！");
                        // exitApp moves the task to the background before the launch intent
                        // starts; FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
                        // instance of the launch activity in the task.
                        exitApp();

                        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        // On failure the session is left unchanged and a network error toast is
                        // shown.
                        throwable.printStackTrace();
                        ToastUtil.show(selfActivity, "网络异常");
                    }
                }));
    }


    /**
     * 设置绑定按钮
     */
    public final void bindButton(@IdRes int id, Class target) {
        // Each click shows the loader, then starts the target with an explicit intent from this
        // activity.
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.show();
                startActivity(new Intent(SystemSetActivity.this, target));
            }
        });
    }

    /**
     * 退出App
     */
    public void exitApp() {
        // Passing true moves the task back even when this activity is not the task root; the
        // activity is not finished.
        moveTaskToBack(true);
    }

}
