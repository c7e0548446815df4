/*
 * Plays a question's audio clip on a background thread and keeps a seek bar in step with it. It
 * shows the ripple layout and title on the UI thread, creates the fragment's MediaPlayer, and
 * hands playback start and completion to PreparedListener and CompletionListener. The thread then
 * polls every 500 ms until CompletionListener sets the fragment's playbackDone flag. Any set-up
 * exception shows a load-failure toast instead.
 */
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
            SeekBar seekBar = fragment.rootView.findViewById(R.id.audio_progress_bar);
            LinearLayout rippleLayout = fragment.rootView.findViewById(R.id.voide_ripple_layout);
            TextView questionView = fragment.rootView.findViewById(R.id.audio_title_view);
            // View changes are posted to the UI thread because run() executes on the worker thread
            // that showQuestion starts.
            fragment.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rippleLayout.setVisibility(View.VISIBLE);
                    questionView.setText(question.getTitle());
                }
            });
            // Kept on the fragment so onDestroy can release it and CompletionListener can read its
            // duration.
            fragment.mediaPlayer = new MediaPlayer();
            // Media base plus the lower-cased type folder, as showQuestion builds image URLs:
            // "q1.mp3" gives base + "yp/q1.mp3".
            fragment.mediaPlayer.setDataSource(UserSession.mediaBaseUrl + "YP".toLowerCase(Locale.ROOT) + "/" + mediaPath);
            fragment.mediaPlayer.prepareAsync();
            fragment.mediaPlayer.setVolume(1, 1);
            fragment.mediaPlayer.setScreenOnWhilePlaying(true);
            fragment.mediaPlayer.setOnPreparedListener(new PreparedListener(this, seekBar));
            fragment.mediaPlayer.setOnCompletionListener(new CompletionListener(this, questionView, seekBar));
            // Positions are milliseconds, matching the max PreparedListener sets; an error in one
            // poll is printed and polling continues.
            while (!fragment.playbackDone) {
                try {
                    seekBar.setProgress(fragment.mediaPlayer.getCurrentPosition());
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
