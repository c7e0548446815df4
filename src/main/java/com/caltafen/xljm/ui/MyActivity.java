/*
 * Profile and settings screen. onCreate binds the views and sets the music and sound checkboxes
 * from UserSession flags. Each checkbox click reports an event and writes the new flag back. It
 * wires four navigation buttons through setNavigation and shows the nickname line, invite code,
 * avatar and points balance. The copy button puts the invite code on the clipboard.
 */
package com.caltafen.xljm.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.bumptech.glide.Glide;
import com.caltafen.xljm.R;

import config.AppChannel;
import config.UserSession;

import util.LoadingDialog;
import util.JsonUtils;
import util.ToastUtil;

import log.EventReporter;

public class MyActivity extends BaseActivity {

    public MyActivity activity;
    public ImageView backButton;
    public ImageView avatarView;
    public TextView nicknameView;
    public TextView inviteCodeView;
    public ImageView copyButton;
    public TextView pointsView;
    public CheckBox musicCheckBox;
    public CheckBox soundCheckBox;
    /**
     * Created in onCreate for click sounds and released in onDestroy.
     */
    public LoadingDialog helper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        this.activity = this;
        helper = new LoadingDialog(this.activity);

        this.backButton = findViewById(R.id.back_btn);
        this.avatarView = findViewById(R.id.my_user_avatar);
        this.nicknameView = findViewById(R.id.nickname);
        this.inviteCodeView = findViewById(R.id.my_invite_code);
        this.copyButton = findViewById(R.id.my_copy);
        this.pointsView = findViewById(R.id.my_point_amount);
        this.musicCheckBox = findViewById(R.id.my_background_music_btn);
        this.soundCheckBox = findViewById(R.id.my_sound_switch_btn);

        // Each checkbox starts out mirroring its session flag.
        if (UserSession.backgroundMusic) {
            musicCheckBox.setChecked(true);
        }else {
            musicCheckBox.setChecked(false);
        }

        if (UserSession.gameSound) {
            soundCheckBox.setChecked(true);
        }else {
            soundCheckBox.setChecked(false);
        }

        musicCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.playClick();
                //检查是否选中
                if (musicCheckBox.isChecked()) {
                    EventReporter.report(activity,"background_music","Y");
                    // Only the session flag and an event are updated; nothing in this class starts
                    // or stops music.
                    UserSession.backgroundMusic = true;
                } else {
                    EventReporter.report(activity,"background_music","N");
                    UserSession.backgroundMusic = false;
                }
            }
        });

        soundCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.playClick();
                //检查是否选中
                if (soundCheckBox.isChecked()) {
                    EventReporter.report(activity,"game_sound","Y");
                    UserSession.gameSound = true;
                } else {
                    EventReporter.report(activity,"game_sound","N");
                    UserSession.gameSound = false;
                }
            }
        });

        // Each call wires one button to open one screen.
        setNavigation(R.id.my_nav_settings, SystemSetActivity.class);
        setNavigation(R.id.my_nav_withdraw, WithdrawActivity.class);
        setNavigation(R.id.my_nav_share,ShareActivity.class);
        setNavigation(R.id.my_nav_privacy,PrivacyActivity.class);

        // Built only when the nickname is non-empty: the channel loses its "XLJM_" part and keeps
        // its first character. For example nickname "abc", userId 42 and channel "XLJM_A1" give
        // "abc  42.A".
        if (JsonUtils.isNotEmpty(UserSession.nickname)) {
            nicknameView.setText(UserSession.nickname +"  "+ UserSession.userId+"."+ AppChannel.channel.replace("XLJM_","").substring(0, 1));
        }

        inviteCodeView.setText("邀请码:" + UserSession.inviteCode);

        // The avatar loads only when a URL is set.
        if (UserSession.headImgUrl != null) {

            Glide.with(activity)
                    .load(UserSession.headImgUrl)
                    .into(avatarView);
        }

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.playClick();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // "Label" is only the clip's description; the copied text is the invite code.
                ClipData clip = ClipData.newPlainText("Label", UserSession.inviteCode);
                clipboard.setPrimaryClip(clip);
                ToastUtil.show(activity,"复制成功");
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.playClick();
                activity.finish();
            }
        });

        // The balance is read once, at creation.
        showPoints();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (helper != null) {
            helper.release();
        }
    }

    public final void showPoints() {
        // Shows UserSession.balance followed by the points suffix.
        pointsView.setText(UserSession.balance +" 个积分");
    }

    /**
     * Finds the view by id; each click plays the sound and starts the target captured for that
     * call.
     */
    public final void setNavigation(@IdRes int id, final Class target) {
        View btn = findViewById(id);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.playClick();
                Intent intent = new Intent(MyActivity.this, target);
                startActivity(intent);
            }
        });
    }
}
