package com.cytevia.music.util;

import com.cytevia.music.model.Music;

import java.util.Comparator;
import java.util.Locale;

/**
 * Sort keys for names: ASCII letters and digits compare first, other characters such as CJK
 * after them.
 */
public final class SortKeyUtils {

    private static final SortKeyUtils INSTANCE = new SortKeyUtils();

    private SortKeyUtils() {
    }

    public static SortKeyUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Lower-cases the name and drops ASCII punctuation and spaces; non-ASCII characters are kept
     * and sort after ASCII letters and digits. Null gives "".
     */
    public static String getSortKey(String name) {
        if (name == null) {
            return "";
        }
        String lower = name.trim().toLowerCase(Locale.US);
        StringBuilder key = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (c >= 128 || Character.isLetterOrDigit(c)) {
                key.append(c);
            }
        }
        // A name made only of punctuation keeps its own text rather than an empty key.
        return key.length() > 0 ? key.toString() : lower;
    }

    /** Orders tracks by the sort key of "title", "artist" or "album". */
    public static final class TitleComparator implements Comparator<Music> {

        private final String field;

        public TitleComparator(String field) {
            this.field = field;
        }

        @Override
        public int compare(Music m1, Music m2) {
            return getSortKey(valueOf(m1)).compareTo(getSortKey(valueOf(m2)));
        }

        private String valueOf(Music music) {
            if ("artist".equals(field)) {
                return music.artist;
            }
            if ("album".equals(field)) {
                return music.album;
            }
            return music.title;
        }
    }
}
