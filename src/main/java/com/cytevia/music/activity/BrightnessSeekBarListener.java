package com.cytevia.music.activity;

import android.widget.SeekBar;

/**
 * The brightness bar of ColorSelectActivity: shows the hue picked on the ring at the new
 * brightness. Nothing happens before a hue is picked.
 */
final class BrightnessSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private final ColorSelectActivity activity;

    BrightnessSeekBarListener(ColorSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Object picked = activity.colorPicker.getTag();
        if (picked != null) {
            activity.titleBar.setBackgroundColor(ColorSelectPickListener.withBrightness((Integer) picked,
                    progress / (float) seekBar.getMax()));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
