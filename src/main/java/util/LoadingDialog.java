/*
 * Shows a loading dialog that closes on its own one second after each show, and plays short tones
 * for clicks, ticks, rewards and wrong answers. Both share the main-thread handler and the context
 * given at construction. The tone generator is created on first use and kept until release() frees
 * it together with the dialog.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import config.UserSession;

import log.LogUtils;

/**
 * A screen's loading dialog, and the short tones its clicks, ticks, rewards and mistakes play
 * while game sound is on.
 */
public class LoadingDialog {
    /**
     * How long the dialog stays up after the most recent show(), in milliseconds.
     */
    private static final long SHOW_MS = 1000;
    private final Context context;
    private ProgressDialog dialog;
    private ToneGenerator toneGenerator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted with a delay on the main looper, so the close runs on the UI thread whichever thread
     * called show().
     */
    private final Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public LoadingDialog(Context context) {
        this.context = context;
    }

    /** Shows the dialog as a tap's feedback: it closes itself after a short moment. */
    public void show() {
        // The dialog is created once and reused; it can be dismissed by back or an outside tap.
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setMessage("加载中...");
            dialog.setCancelable(true);
        }
        dialog.show();
        // The pending close is removed before a new one is posted, so a second show restarts the
        // wait: shows at 0 ms and at 500 ms close the dialog at 1500 ms.
        handler.removeCallbacks(autoDismiss);
        handler.postDelayed(autoDismiss, SHOW_MS);
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Also closes the dialog; a later play() makes a new tone generator, since the field is
     * cleared.
     */
    public void release() {
        dismiss();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    public void playClick() {
        play(ToneGenerator.TONE_PROP_BEEP, 50);
    }

    public void playTick() {
        play(ToneGenerator.TONE_PROP_ACK, 80);
    }

    public void playReward() {
        play(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 300);
    }

    public void playWrong() {
        play(ToneGenerator.TONE_PROP_NACK, 200);
    }

    private void play(int tone, int durationMs) {
        // The setting is read on every call, so turning game sound off takes effect at once.
        if (!UserSession.gameSound) {
            return;
        }
        try {
            if (toneGenerator == null) {
                // Uses the music stream at volume 80 of 100; the constructor can throw when audio
                // is unavailable, which is caught below and only logged.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            }
            toneGenerator.startTone(tone, durationMs);
        } catch (RuntimeException e) {
            LogUtils.log("LoadingDialog", e.toString());
        }
    }
}
