package com.cytevia.music.activity;

import com.cytevia.music.util.LogUtil;

/**
 * Receives the saved effect state for AudioEffect.
 */
public final class EffectStateCallback {
    private final AudioEffect activity;

    EffectStateCallback(AudioEffect activity) {
        this.activity = activity;
    }

    /**
     * @param levels the saved equalizer levels, "" when none were saved
     */
    public void onStateLoaded(String levels) {
        LogUtil.log(activity.getLocalClassName() + " effect state: " + levels);
    }
}
