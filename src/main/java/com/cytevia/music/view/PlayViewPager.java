/*
 * A ViewPager that also runs every touch through a GestureDetector and passes double taps and long
 * presses to an optional DoubleTapListener. The constructor installs the touch listener, and
 * onTouch returns the detector's result, so an event the detector reports as handled skips the
 * pager's own onTouchEvent.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 处理双击事件的 ViewPager
 */
public class PlayViewPager extends ViewPager {

    public PlayViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new GestureTouchListener(
                new GestureDetector(getContext(), new PagerGestureListener())));
    }

    /**
     * Sends double taps and long presses to the DoubleTapListener.
     */
    public class PagerGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // With no listener this falls back to the default, which returns false.
            if (doubleTapListener != null) {
                doubleTapListener.onDoubleTap();
                // Returning true marks the double tap as handled, so onTouch returns true for it.
                return true;
            }
            return super.onDoubleTap(e);
        }

        public void onLongPress(MotionEvent e) {
            if (doubleTapListener != null) {
                doubleTapListener.onLongPress();
            }
        }
    }

    private DoubleTapListener doubleTapListener;

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        this.doubleTapListener = doubleTapListener;
    }

    public interface DoubleTapListener {

        void onDoubleTap();

        void onLongPress();
    }

    public final class GestureTouchListener implements View.OnTouchListener {

        GestureDetector gestureDetector;

        public GestureTouchListener(GestureDetector gestureDetector) {
            this.gestureDetector = gestureDetector;
        }

        /**
         * Returns whatever the detector returns for the event.
         */
        public final boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    }
}
