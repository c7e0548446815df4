package com.caltafen.xljm.ui;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltafen.xljm.R;
import com.caltafen.xljm.bean.Question;

import config.UserSession;

import java.util.Locale;

import util.ToastUtil;

public class AudioPlayTask implements Runnable {
    public final QuestionDefaultFragment fragment;
    public final Question question;
    public final String mediaPath;

    public AudioPlayTask(QuestionDefaultFragment fragment, Question question, String mediaPath) {
        this.fragment = fragment;
        this.question = question;
        this.mediaPath = mediaPath;
    }

    @Override
    public void run() {
        try {
            SeekBar seekBar = QuestionDefaultFragment.getRootView(fragment).findViewById(R.id.audio_progress_bar);
            LinearLayout rippleLayout = QuestionDefaultFragment.getRootView(fragment).findViewById(R.id.voide_ripple_layout);
            TextView questionView = QuestionDefaultFragment.getRootView(fragment).findViewById(R.id.audio_title_view);
            fragment.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rippleLayout.setVisibility(View.VISIBLE);
                    questionView.setText(question.getTitle());
                }
            });
            QuestionDefaultFragment.assignMediaPlayer(fragment, new MediaPlayer());
            QuestionDefaultFragment.getMediaPlayer(fragment).setDataSource(UserSession.mediaBaseUrl + "YP".toLowerCase(Locale.ROOT) + "/" + mediaPath);
            QuestionDefaultFragment.getMediaPlayer(fragment).prepareAsync();
            QuestionDefaultFragment.getMediaPlayer(fragment).setVolume(1, 1);
            QuestionDefaultFragment.getMediaPlayer(fragment).setScreenOnWhilePlaying(true);
            QuestionDefaultFragment.getMediaPlayer(fragment).setOnPreparedListener(new PreparedListener(this, seekBar));
            QuestionDefaultFragment.getMediaPlayer(fragment).setOnCompletionListener(new CompletionListener(this, questionView, seekBar));
            while (!fragment.playbackDone) {
                try {
                    seekBar.setProgress(QuestionDefaultFragment.getMediaPlayer(fragment).getCurrentPosition());
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fragment.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(fragment.activity, "加载信息失败!");
                }
            });
        }
    }
}
