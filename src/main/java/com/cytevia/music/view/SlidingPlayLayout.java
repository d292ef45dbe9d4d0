/*
 * A panel that slides up and down by scrolling its parent view: parent scrollY 0 is open, and
 * -height is closed with the content pushed down out of sight. onLayout records the size and snaps
 * to closed. onInterceptTouchEvent claims downward drags and any touch during an animation.
 * onTouchEvent moves the parent with the finger and, on release, picks open or closed from the
 * fling direction or the halfway point. A Scroller then drives the parent through computeScroll,
 * which tells the listener when the panel reaches either end.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * 自定义滚动组
 */
public class SlidingPlayLayout extends RelativeLayout {

    /**
     * Shared by all instances; it has no state of its own.
     */
    private static final Interpolator scrollInterpolator = new PanelInterpolator();

    /**
     * Touch slop and fling limits come from ViewConfiguration, scaled to the screen density.
     */
    private int touchSlop;
    private int maxFlingVelocity;
    private int minFlingVelocity;

    private int width;
    private int height;

    /**
     * Raw screen coordinates, so the parent's own scrolling does not shift them. downY is moved on
     * each drag step and ends up holding the last finger position, not the down point.
     */
    private int downX;
    private int downY;

    /**
     * 1 when the last move went down toward closed, 0 otherwise; on a fast release it picks the
     * direction.
     */
    private int state = 0;
    private boolean isDragging;
    /**
     * Set in onLayout, so openPanel, closePanel and touch handling need the first layout to have
     * happened.
     */
    private ViewGroup parentView;
    private OnPanelStateListener stateListener;

    private Scroller scroller;
    private VelocityTracker velocityTracker;

    public SlidingPlayLayout(Context context) {
        this(context, null);
    }

    public SlidingPlayLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingPlayLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 计算滚动时间
     */
    private int computeDuration(int delta) {
        // Shortens the base 500 ms by up to 100 ms in proportion to the distance: with height
        // 1000, delta 500 gives 450 ms and delta 1000 gives 400 ms.
        return 500 - (int) (Math.abs(delta) * 1f / height * 100);
    }

    private void trackVelocity(MotionEvent event) {
        // Obtained lazily on the first touch event and released on the next ACTION_DOWN or after a
        // drag is released.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void requestDisallowIntercept(boolean disallowIntercept) {
        // Once a drag starts, this stops ancestors from taking the rest of the gesture.
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    private void init() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        scroller = new Scroller(getContext(), scrollInterpolator);
    }

    private void animateOpen() {
        // Animates from the current scrollY to 0; for example, -600 scrolls by +600.
        int scrollY = parentView.getScrollY();
        int duration = computeDuration(scrollY);
        scroller.startScroll(0, scrollY, 0, -scrollY, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private void animateClose() {
        // Animates to -height. With height 1000 and scrollY -300, it scrolls by -700 over 500 - 70
        // = 430 ms.
        int scrollY = parentView.getScrollY();
        int duration = computeDuration(height + scrollY);
        scroller.startScroll(0, scrollY, 0, (-height) - scrollY, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public void openPanel() {
        // Jumps to one pixel short of closed before animating, so the panel always slides over
        // almost its whole height, even if already open: with height 1000 it starts at -999 and
        // moves +999.
        parentView.scrollTo(0, -height + 1);
        animateOpen();
    }

    public void setStateListener(OnPanelStateListener listener) {
        this.stateListener = listener;
    }

    public void closePanel() {
        animateClose();
    }

    @Override
    public void computeScroll() {
        // Each frame applies the scroller's position and asks for another frame while it runs. The
        // listener fires on any frame whose position equals an end, which includes the final frame
        // of an animation ending there.
        if (scroller.computeScrollOffset()) {
            parentView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            ViewCompat.postInvalidateOnAnimation(this);
            if (parentView.getScrollY() == -height) {
                if (stateListener != null) {
                    stateListener.onPanelClosed();
                }
            } else if (parentView.getScrollY() == 0) {
                if (stateListener != null) {
                    stateListener.onPanelOpened();
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts with a fresh velocity tracker.
                releaseVelocityTracker();
                // A touch during an animation stops it, and the drag takes over from wherever the
                // panel is: the whole gesture comes to onTouchEvent, whose release settles it.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    isDragging = true;
                    intercepted = true;
                }
                downX = (int) ev.getRawX();
                downY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // dy is measured from the previous event, since downY is overwritten here. The
                // slop is therefore compared with one step, not the total drag: with slop 16, a
                // single 20 px step down is intercepted, while a slow drag of 5 px steps is not.
                int dy = (int) ev.getRawY() - downY;
                downY = (int) ev.getRawY();
                if (isDragging) {
                    requestDisallowIntercept(true);
                    intercepted = true;
                } else {
                    if (Math.abs(dy) > touchSlop) {
                        // Only downward steps start a drag here, so upward moves stay with the
                        // children.
                        if (dy > 0) {
                            requestDisallowIntercept(true);
                            intercepted = true;
                            isDragging = true;
                        }
                    }
                }
                break;
            default:
                break;
        }
        if (!intercepted) {
            // Falls back to the RelativeLayout default when this layout has not claimed the
            // gesture.
            intercepted = super.onInterceptTouchEvent(ev);
        }
        return intercepted;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs on any change in size or position. The parent must be a ViewGroup, and every layout
        // change snaps the panel closed. Scrolling the parent shifts all of its children, not only
        // this panel.
        if (changed) {
            parentView = (ViewGroup) getParent();
            width = getWidth();
            height = getHeight();
            parentView.scrollTo(0, -height);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event goes into the tracker, so the release velocity covers the whole gesture.
        trackVelocity(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // isDragging stays as onInterceptTouchEvent left it for this touch.
                downY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int y = (int) ev.getRawY();
                int dy = y - downY;
                // When the drag was not yet claimed, the total distance since down must pass the
                // slop. The slop is then taken off so the panel does not jump: with slop 16, dy 30
                // moves it by 14.
                if (!isDragging && Math.abs(dy) > touchSlop) {
                    isDragging = true;
                    if (dy > 0) {
                        dy -= touchSlop;
                    } else {
                        dy += touchSlop;
                    }
                }
                if (isDragging) {
                    requestDisallowIntercept(true);
                    int value = dy;
                    downY = y;
                    // A finger moving down by dy lowers scrollY by dy, moving the panel toward
                    // closed.
                    parentView.scrollBy(0, -value);
                    // Clamps at 0 so the panel cannot pass fully open.
                    if (parentView.getScrollY() > 0) {
                        parentView.scrollTo(0, 0);
                    }
                }
                // Recorded even when not dragging; it is read only on the release of a drag.
                if (dy > 0) {
                    state = 1;
                } else {
                    state = 0;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a drag gets a settling animation; a plain tap leaves the panel where it is.
                if (isDragging) {
                    isDragging = false;

                    //obtain how fast this action is
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    // Pixels per second, capped at the maximum fling velocity. Only its size is
                    // used; state supplies the direction.
                    int velocityY = (int) velocityTracker.getYVelocity();
                    //release the velocity tracker
                    releaseVelocityTracker();
                    if (Math.abs(velocityY) > minFlingVelocity) {
                        if (state == 1) {
                            animateClose();
                        } else if (state == 0) {
                            animateOpen();
                        }
                    } else {
                        // A slow release settles to the nearer end: with height 1000, scrollY -500
                        // or lower closes and -499 opens.
                        if (parentView.getScrollY() <= -height / 2) {
                            animateClose();
                        } else {
                            animateOpen();
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Ease-out quint: fast at first, slowing as the panel reaches its end.
     */
    static final class PanelInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float input) {
            // Input 0.5 gives (-0.5)^5 + 1 = 0.96875, so about 97% of the distance is covered in
            // half the time.
            return (float) Math.pow(input - 1f, 5) + 1f;
        }
    }

    /**
     * Told when the panel comes to rest closed or open.
     */
    public interface OnPanelStateListener {

        /**
         * Called from computeScroll when an animation puts the parent's scrollY at -height.
         */
        void onPanelClosed();

        /**
         * Called from computeScroll when an animation puts the parent's scrollY at 0.
         */
        void onPanelOpened();
    }
}
