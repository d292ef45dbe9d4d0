package com.cytevia.music.activity;

import android.support.v4.view.ViewPager;

/**
 * Selects the tab of the page shown: page 0 is the equalizer, page 1 the megabass.
 */
final class EffectPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final AudioEffect activity;

    EffectPageChangeListener(AudioEffect activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.selectTab(position == 0 ? EffectTab.EQUALIZER_ID : EffectTab.MEGABASS_ID);
    }
}
