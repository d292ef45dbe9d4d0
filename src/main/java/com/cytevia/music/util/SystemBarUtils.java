/*
 * Sets an activity window's system bar flags. setupSystemBars makes the status bar translucent,
 * and makes the navigation bar translucent only when the saved navigation tint setting is on.
 * hideSystemUi switches the window to immersive sticky full screen. Both return early when the
 * activity is null.
 */
package com.cytevia.music.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status and navigation bar modes.
 */
public final class SystemBarUtils {

    private SystemBarUtils() {
    }

    /** Translucent status bar, and translucent navigation when navigation tint is on. */
    public static void setupSystemBars(Activity activity) {
        // The translucent bar flags exist from API 19 (KITKAT), so older devices keep their
        // default bars.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (SettingPrefs.isTintNavigation(activity)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            // Clearing the flag matters when the setting has been turned off, since it may remain
            // from an earlier call on the same window.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /** Immersive sticky mode: bars hidden until swiped in. */
    public static void hideSystemUi(Activity activity) {
        if (activity == null) {
            return;
        }
        // The LAYOUT flags keep the content laid out as if the bars were hidden, so it does not
        // shift when they appear. The sticky flag lets a swipe show the bars briefly without
        // leaving this mode.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
