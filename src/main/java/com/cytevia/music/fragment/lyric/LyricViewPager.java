/*
 * View pager that installs its own touch listener right after construction, so touch events reach
 * a gesture detector; only the constructor used for layout inflation is provided.
 */
package com.cytevia.music.fragment.lyric;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;

import com.cytevia.music.view.PlayViewPager;

public class LyricViewPager extends PlayViewPager {
    public LyricViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures();
    }

    private void initGestures() {
        // Touches go through GestureTouchListener, which gets a GestureDetector driven by
        // PagerGestureListener.
        OnTouchListener onTouch = new GestureTouchListener(new GestureDetector(getContext(),
                new PagerGestureListener()));

        // A view keeps a single touch listener, so any listener set on it later replaces this one.
        setOnTouchListener(onTouch);
    }
}
