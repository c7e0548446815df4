/*
 * Finishes an audio question once playback ends: it stops the AudioPlayTask polling loop, shows
 * and speaks the title, fills the seek bar and reveals the answer choices.
 */
package com.caltafen.xljm.ui;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final AudioPlayTask task;
    public final TextView titleView;
    public final SeekBar seekBar;

    public CompletionListener(AudioPlayTask task, TextView titleView, SeekBar seekBar) {
        this.task = task;
        this.titleView = titleView;
        this.seekBar = seekBar;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        QuestionDefaultFragment fragment = task.fragment;
        // The flag makes the reveal run once; setting it true also ends the polling loop in
        // AudioPlayTask.
        if (fragment.playbackDone) {
            return;
        }
        try {
            fragment.playbackDone = true;
            Thread.sleep(200);
        } catch (Exception e) {
        }
        titleView.setVisibility(View.VISIBLE);
        fragment.speakText(task.question.getTitle());
        // Filling to the full duration completes the bar even if the last poll read an earlier
        // position.
        seekBar.setProgress(fragment.mediaPlayer.getDuration());
        fragment.bindAnswers(task.question);
    }
}
