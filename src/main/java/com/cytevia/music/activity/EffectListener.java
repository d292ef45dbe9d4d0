package com.cytevia.music.activity;

import android.content.Context;

/**
 * Told by EffectChangedReciver of the "effect_id" it received.
 */
public interface EffectListener {
    void onEffectChanged(Context context, int effectId);
}
