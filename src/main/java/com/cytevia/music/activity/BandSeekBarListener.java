/*
 * Sends one equalizer band's level to CustomEffect's shared equalizer whenever its bar moves. The
 * bar's progress is offset so that the middle of the bar is flat.
 */
package com.cytevia.music.activity;

import android.widget.SeekBar;

/**
 * Sets one equalizer band to its bar's progress less 1500.
 */
final class BandSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final CustomEffect activity;
    private final short band;

    BandSeekBarListener(CustomEffect activity, short band) {
        this.activity = activity;
        this.band = band;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The level is in millibels, as Equalizer.setBandLevel takes it. For example, progress
        // 1500 gives 0 (flat), 0 gives -1500 and 3000 gives +1500; fromUser is ignored, so a
        // setProgress call from code also sets the band.
        activity.equalizer.setBandLevel(band, (short) (progress - 1500));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
