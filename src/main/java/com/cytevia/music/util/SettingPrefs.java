/*
 * Gives typed getters over one private SharedPreferences file, each with a fixed key and default,
 * plus generic savers that take the key from the caller. A saved setting reaches its getter only
 * when the caller passes exactly the key that getter reads, such as "musicOrderName" for
 * getMusicOrderName. Saves use apply(), which updates the in-memory values at once and writes to
 * disk in the background, so a getter called right after a save sees the new value.
 */
package com.cytevia.music.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app settings, all kept in the "setting" preferences file.
 */
public final class SettingPrefs {

    private static final String PREFS_NAME = "setting";

    /**
     * Getters return these default colours until a colour is saved under the matching key.
     */
    private static final int DEFAULT_THEME_COLOR = 0xFF00ACC1;
    private static final int DEFAULT_HIGH_LINE_COLOR = 0xFF00ACC1;
    private static final int DEFAULT_NEXT_LINE_COLOR = 0xFFFFFFFF;

    private SettingPrefs() {
    }

    /**
     * getSharedPreferences returns the same instance for a name within the process, so fetching it
     * on each call does not reread the file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 0 follows the system language. */
    public static int getLanguageCode(Context context) {
        return prefs(context).getInt("language_code", 0);
    }

    /** 0 turns shake-to-skip off. */
    public static int getShakeLevel(Context context) {
        return prefs(context).getInt("shake_level", 0);
    }

    public static boolean isTintNavigation(Context context) {
        // ScreenUtils and SystemBarUtils read this setting to size the navigation bar placeholder
        // and to set translucent navigation.
        return prefs(context).getBoolean("tint_navigation", false);
    }

    /** 0 is the big notification. */
    public static int getNotificationSize(Context context) {
        // These key strings must stay exactly as written, because stored values are found only
        // under these names.
        return prefs(context).getInt("notication_size", 0);
    }

    public static int getNotificationTextColor(Context context) {
        return prefs(context).getInt("notication_textcolor", 0);
    }

    public static int getThemeColor(Context context) {
        return prefs(context).getInt("theme_color", DEFAULT_THEME_COLOR);
    }

    /** Never null: an asset under assets/skin, a file name, or an ARGB colour in decimal. */
    public static String getSkinName(Context context) {
        return prefs(context).getString("skin_checked_name", "background1.jpg");
    }

    /**
     * SortKeyUtils.TitleComparator sorts on "artist" or "album" and falls back to the title for
     * any other value.
     */
    public static String getMusicOrderName(Context context) {
        return prefs(context).getString("musicOrderName", "title");
    }

    public static int getHighLineColor(Context context) {
        return prefs(context).getInt("high_line_color", DEFAULT_HIGH_LINE_COLOR);
    }

    public static int getNextLineColor(Context context) {
        return prefs(context).getInt("next_line_color", DEFAULT_NEXT_LINE_COLOR);
    }

    /** A size step from 0 to 8. */
    public static int getLyricFontSize(Context context) {
        return prefs(context).getInt("lyric_font_size", 4);
    }

    /** 0 off, 1 on, 2 locked. */
    public static int getDesktopLyricToggle(Context context) {
        return prefs(context).getInt("desktop_lyric_toggle", 0);
    }

    /** True skips files under 100 KB when scanning. */
    public static boolean isScanSmallMusic(Context context) {
        return prefs(context).getBoolean("scanSmallMusic", true);
    }

    public static boolean isNotificationVisible(Context context) {
        return prefs(context).getBoolean("notification_visible", true);
    }

    public static boolean isMediaSessionEnabled(Context context) {
        return prefs(context).getBoolean("media_session_enabled", true);
    }

    public static String getBaiduCookie(Context context) {
        // Returns "" when nothing has been saved under this key.
        return prefs(context).getString("baidu_cookie", "");
    }

    public static boolean isStatusImmersive(Context context) {
        return prefs(context).getBoolean("status_immersive", false);
    }

    /**
     * The savers accept any key. A key that no getter reads is still stored, but nothing in this
     * class reads it back.
     */
    public static void saveInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Stores the comma-separated equalizer band levels. "equalizer_band_levels" is not used here:
     * it holds the SD-card tree Uri.
     */
    public static void saveEqualizer(Context context, String levels) {
        saveString(context, "equalizer_levels", levels);
    }

    public static String getEqualizer(Context context) {
        // Returns "" when no levels have been saved. EffectStateLoader passes this string
        // unchanged to its callback.
        return prefs(context).getString("equalizer_levels", "");
    }
}
