package com.cytevia.music.activity;

import android.graphics.Color;

import com.cytevia.music.view.ColorPickerView;

/**
 * The colour ring of ColorSelectActivity: keeps the picked hue on the ring (as its tag) and shows
 * it on the title bar at the brightness the bar is set to.
 */
final class ColorSelectPickListener implements ColorPickerView.OnColorChangedListener {

    private final ColorSelectActivity activity;

    ColorSelectPickListener(ColorSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorChanged(int color) {
        activity.colorPicker.setTag(color);
        activity.titleBar.setBackgroundColor(withBrightness(color,
                activity.seekBar.getProgress() / (float) activity.seekBar.getMax()));
    }

    /** The colour with its HSV value set to brightness (0..1). */
    static int withBrightness(int color, float brightness) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = brightness;
        return Color.HSVToColor(hsv);
    }
}
