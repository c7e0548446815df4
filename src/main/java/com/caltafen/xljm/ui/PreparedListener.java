/*
 * Starts audio once asynchronous preparation finishes and sets the seek bar's maximum to the clip
 * length in milliseconds, the scale AudioPlayTask polls in.
 */
package com.caltafen.xljm.ui;

import android.media.MediaPlayer;
import android.widget.SeekBar;

public class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final AudioPlayTask task;
    public final SeekBar seekBar;

    public PreparedListener(AudioPlayTask task, SeekBar seekBar) {
        this.task = task;
        this.seekBar = seekBar;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        seekBar.setMax(mp.getDuration());
    }
}
