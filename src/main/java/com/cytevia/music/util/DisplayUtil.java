package com.cytevia.music.util;

import android.content.Context;

/**
 * Screen metrics for one context.
 */
public final class DisplayUtil {

    private final Context context;

    public DisplayUtil(Context context) {
        this.context = context;
    }

    /** The current screen width in pixels. */
    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
