package com.cytevia.music.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** Doubles single quotes for use inside an SQL string literal; null stays null. */
    public static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("'", "''");
    }
}
