package com.caltafen.xljm.ui.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Random;

/**
 * Prize wheel drawn with Canvas: six coloured sectors with their prize texts and a pointer at
 * the top. spin() turns it to a random sector and then reports that sector.
 */
public class BigTurntableView extends View {
    // every draw grants a red packet, whichever sector stops under the pointer
    private static final String[] TEXTS = {"红包", "红包", "红包", "红包", "红包", "红包"};
    private static final int[] COLORS = {0xFFE53935, 0xFFFB8C00, 0xFFF9A825, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA};
    private static final float SWEEP = 360f / TEXTS.length;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path pointer = new Path();
    private final Random random = new Random();
    private float rotation; // angle of sector 0's start, clockwise from 3 o'clock
    private boolean useTouch = true;
    private boolean spinning;

    public interface OnResultListener {
        void onResult(int lot, String[] textArray);
    }

    public BigTurntableView(Context context) {
        super(context);
    }

    public BigTurntableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUseTouchEvent(boolean useTouch) {
        this.useTouch = useTouch;
    }

    /** Turns several full turns and stops with a random sector under the pointer. */
    public void spin(final OnResultListener listener) {
        if (spinning) {
            return;
        }
        spinning = true;
        final int lot = random.nextInt(TEXTS.length);
        // sector lot's middle ends at 270 degrees (the top)
        float stop = 270 - SWEEP * lot - SWEEP / 2;
        float delta = ((stop - rotation) % 360 + 360) % 360;
        ValueAnimator animator = ValueAnimator.ofFloat(rotation, rotation + 5 * 360 + delta);
        animator.setDuration(3000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                rotation = (float) a.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rotation %= 360;
                spinning = false;
                if (listener != null) {
                    listener.onResult(lot, TEXTS);
                }
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return useTouch && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy) * 0.9f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r / 7);
        for (int i = 0; i < TEXTS.length; i++) {
            float start = rotation + i * SWEEP;
            paint.setColor(COLORS[i]);
            canvas.drawArc(oval, start, SWEEP, true, paint);
            // turn the canvas so the sector's middle points up, then write its text there
            canvas.save();
            canvas.rotate(start + SWEEP / 2 + 90, cx, cy);
            paint.setColor(Color.WHITE);
            canvas.drawText(TEXTS[i], cx, cy - r * 0.6f, paint);
            canvas.restore();
        }
        // pointer at the top
        pointer.reset();
        pointer.moveTo(cx, cy - r * 0.8f);
        pointer.lineTo(cx - r / 12, cy - r - r / 12);
        pointer.lineTo(cx + r / 12, cy - r - r / 12);
        pointer.close();
        paint.setColor(Color.DKGRAY);
        canvas.drawPath(pointer, paint);
    }
}
