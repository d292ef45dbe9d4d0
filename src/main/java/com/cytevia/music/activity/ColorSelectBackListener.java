package com.cytevia.music.activity;

import android.view.View;

/**
 * The title of ColorSelectActivity: closes the screen without saving.
 */
final class ColorSelectBackListener implements View.OnClickListener {

    private final ColorSelectActivity activity;

    ColorSelectBackListener(ColorSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
