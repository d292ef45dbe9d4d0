package com.cytevia.music.util;

import java.util.Locale;

/**
 * String.format with a fixed locale, so digits and case do not depend on the device language.
 */
public final class LocaleFormatter {

    private LocaleFormatter() {
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
