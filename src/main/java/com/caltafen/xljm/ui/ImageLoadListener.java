/*
 * Decides what happens once the question image loads through Glide. A failed load goes straight to
 * showing the title, speaking it and binding the answers. A successful load does the same at once
 * when no display time is set, or else starts a Countdown that does it when time runs out.
 * Returning false in both cases leaves Glide to update the target ImageView itself.
 */
package com.caltafen.xljm.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.caltafen.xljm.bean.Question;

public class ImageLoadListener implements RequestListener<Bitmap> {
    public final QuestionDefaultFragment fragment;
    public final TextView countdownView;
    public final TextView titleView;
    public final Question question;
    public final Integer seconds;
    public final ImageView imageView;

    public ImageLoadListener(
            QuestionDefaultFragment fragment,
            TextView countdownView,
            TextView titleView,
            Question question,
            Integer seconds,
            ImageView imageView) {
        this.fragment = fragment;
        this.countdownView = countdownView;
        this.titleView = titleView;
        this.question = question;
        this.seconds = seconds;
        this.imageView = imageView;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        countdownView.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        fragment.speakText(question.getTitle());
        fragment.bindAnswers(question);
        e.printStackTrace();
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        // Null or zero seconds means no countdown; 8 seconds gives an 8000 ms timer ticking every
        // 1000 ms.
        if (seconds == null || seconds == 0) {
            titleView.setVisibility(View.VISIBLE);
            fragment.speakText(question.getTitle());
            fragment.bindAnswers(question);
        } else {
            countdownView.setVisibility(View.VISIBLE);
            // Stored on the fragment so onDestroy can cancel it.
            fragment.countDownTimer = new Countdown(this, seconds * 1000, 1000).start();
        }
        return false;
    }
}
