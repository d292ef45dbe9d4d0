package com.cytevia.music.activity;

/**
 * The tabs of AudioEffect.
 */
enum EffectTab {
    EQUALIZER_ID,
    MEGABASS_ID,
    ENVIRONMENT_ID
}
