package com.cytevia.music.util;

import java.util.Locale;

/**
 * Formats play times.
 */
public final class DurationFormat {

    private DurationFormat() {
    }

    /** Milliseconds as "mm:ss"; minutes are not wrapped into hours. */
    public static String formatDuration(int ms) {
        int totalSeconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
