package com.caltafen.xljm.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A notice line that scrolls left: setup() keeps the text, the speed (px a frame) and the window
 * width; startScroll() starts it at the window's right edge, and it comes back from the right
 * once it has left on the left.
 */
public class MarqueeTextView extends TextView {
    private String text = "";
    private float speed;
    private float x;
    private boolean scrolling;

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("deprecation")
    public void setup(WindowManager wm, String text, float speed) {
        this.text = text;
        this.speed = speed;
        x = wm.getDefaultDisplay().getWidth();
    }

    public void startScroll() {
        scrolling = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!scrolling) {
            return;
        }
        Paint paint = getPaint();
        Paint.FontMetrics fm = paint.getFontMetrics();
        float y = (getHeight() - fm.ascent - fm.descent) / 2;
        canvas.drawText(text, x, y, paint);
        x -= speed;
        if (x + paint.measureText(text) < 0) {
            x = getWidth();
        }
        postInvalidateOnAnimation();
    }
}
