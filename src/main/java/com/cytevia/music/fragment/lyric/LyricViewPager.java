package com.cytevia.music.fragment.lyric;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;

public class LyricViewPager extends ViewPager {
    public LyricViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures();
    }

    private void initGestures() {
        // Touches go through LyricPagerTouchListener, which gets this pager and a GestureDetector
        // driven by LyricPagerGestureListener.
        OnTouchListener onTouch = new LyricPagerTouchListener(this, new GestureDetector(getContext(),
                new LyricPagerGestureListener(this)));

        setOnTouchListener(onTouch);
    }
}
