/*
 * Fills the screen from UserSession fields that HomeActivity.loadUserInfo sets: it loads the QR
 * image with Glide, writes the invite code, and its send button shares a text with that code
 * through the system chooser.
 */
package com.caltafen.xljm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caltafen.xljm.R;

import config.UserSession;

/**
 * Shows the invite QR code and code, and shares the code.
 */
public class ShareActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ImageView qrCodeView = findViewById(R.id.share_qrcode);
        // With no URL the load is skipped and the image view keeps its layout content.
        if (UserSession.qrCodeUrl != null) {
            Glide.with(this).load(UserSession.qrCodeUrl).into(qrCodeView);
        }
        TextView codeView = findViewById(R.id.share_invite_code);
        // A null inviteCode would show as the text "null" after the label.
        codeView.setText("邀请码:" + UserSession.inviteCode);
        findViewById(R.id.share_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "一起来答题领红包，我的邀请码:" + UserSession.inviteCode);
                // createChooser makes the system ask for a target app on each share.
                startActivity(Intent.createChooser(intent, "分享到"));
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
