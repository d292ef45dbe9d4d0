package com.cytevia.music.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Navigation bar measurements.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Sizes the navigation bar placeholder view: the navigation bar height when navigation tint
     * is on, 0 otherwise. Null-safe.
     */
    public static void applyNavBarPadding(Context context, View navigationBar) {
        if (context == null || navigationBar == null) {
            return;
        }
        int height = 0;
        if (SettingPrefs.isTintNavigation(context)) {
            height = Math.max(getNavBarSize(context).y, 0);
        }
        ViewGroup.LayoutParams params = navigationBar.getLayoutParams();
        if (params != null) {
            params.height = height;
            navigationBar.setLayoutParams(params);
        } else {
            navigationBar.setPadding(0, 0, 0, height);
        }
    }

    /**
     * The space the navigation bar takes: real display size minus usable size. y is the
     * navigation bar height, 0 or less when there is none.
     */
    public static Point getNavBarSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return new Point();
        }
        Display display = windowManager.getDefaultDisplay();
        Point usable = new Point();
        Point real = new Point();
        display.getSize(usable);
        display.getRealSize(real);
        return new Point(real.x - usable.x, real.y - usable.y);
    }
}
