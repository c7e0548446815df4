/*
 * Counts down an image question's display time at the interval given (one second from
 * ImageLoadListener), showing remaining seconds with a tick sound, then hides the countdown, shows
 * and speaks the title, binds the answers and swaps the image for a background drawable.
 */
package com.caltafen.xljm.ui;

import android.os.CountDownTimer;
import android.view.View;

import com.caltafen.xljm.R;

public class Countdown extends CountDownTimer {
    public final ImageLoadListener listener;

    public Countdown(ImageLoadListener listener, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
    }

    @Override
    public void onFinish() {
        listener.countdownView.setVisibility(View.GONE);
        listener.titleView.setVisibility(View.VISIBLE);
        listener.fragment.speakText(listener.question.getTitle());
        listener.fragment.bindAnswers(listener.question);
        listener.imageView.setImageResource(R.drawable.audio_background);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 3999 ms left shows as 3.
        long remainedSecs = millisUntilFinished / 1000;
        listener.countdownView.setText("倒计时:" + remainedSecs);
        listener.fragment.soundHelper.playTick();
    }
}
