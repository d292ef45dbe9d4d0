package com.cytevia.music.util;

import android.content.Context;

import com.cytevia.music.activity.EffectStateCallback;

/**
 * Loads the saved effect state, the levels stored by SettingPrefs.saveEqualizer.
 */
public final class EffectStateLoader {

    public static void load(Context context, EffectStateCallback callback) {
        callback.onStateLoaded(SettingPrefs.getEqualizer(context));
    }
}
