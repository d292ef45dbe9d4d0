package com.cytevia.music.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.ThemeUtils;

/**
 * The confirm button of ColorSelectActivity: saves the colour shown on the title bar as the theme
 * colour, tells every screen and closes. Without a picked hue it only closes.
 */
final class ColorSelectConfirmListener implements View.OnClickListener {

    private final ColorSelectActivity activity;

    ColorSelectConfirmListener(ColorSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Drawable background = activity.titleBar.getBackground();
        if (activity.colorPicker.getTag() != null && background instanceof ColorDrawable) {
            ThemeUtils.resetCache();
            SettingPrefs.saveInt(activity, "theme_color", ((ColorDrawable) background).getColor());
            activity.sendBroadcast(new Intent("com.cytevia.music.THEME_CHANGE"));
        }
        activity.finish();
    }
}
