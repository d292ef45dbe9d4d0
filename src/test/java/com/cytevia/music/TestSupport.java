/*
 * Nulls the app's static singleton fields by reflection so the next test builds them again for its
 * own application.
 */
package com.cytevia.music;

import com.cytevia.music.database.DatabaseHelper;
import com.cytevia.music.database.MusicManager;

import java.lang.reflect.Field;

/** Clears the app's process-wide singletons, which outlive one Robolectric test's application. */
public final class TestSupport {

    public static void resetSingletons() {
        clear(DatabaseHelper.class, "sharedDatabase");
        clear(DatabaseHelper.class, "instance");
        clear(MusicManager.class, "instance");
    }

    /**
     * Sets a static field to null; a missing field or refused access fails the test with an
     * AssertionError rather than passing silently.
     */
    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
