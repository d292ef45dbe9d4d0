/*
 * Slides its parent vertically by scrolling that parent between 0 (expanded) and minus this
 * layout's height (collapsed). onLayout takes the parent as contentView, onInterceptTouchEvent
 * claims downward drags, and onTouchEvent moves the parent with the finger. On release a Scroller
 * animates to the nearer end or in the fling direction, and computeScroll applies each step and
 * reports arrival to the SlidingListener. A fresh layout with no saved state, or with any saved
 * offset other than 0, starts collapsed.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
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

public class SlidingUpLayout extends RelativeLayout {

    public SlidingUpLayout(Context context) {
        this(context, null);
    }

    public SlidingUpLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new Scroller(getContext(), interpolator);
    }

    private int lastRawX;

    private int lastRawY;

    private int touchSlop;

    private int minFlingVelocity;

    private int maxFlingVelocity;

    private boolean isDragging;

    /**
     * Direction of the last move seen in onTouchEvent: 1 when the finger moved down (toward
     * collapsed), 0 otherwise; only a fling release reads it.
     */
    private int scrollDirection = 0;

    private Scroller scroller;

    public ViewGroup contentView;

    /**
     * Stays -1 unless state is restored; it is read only while contentView is still null.
     */
    private int restoredScrollY = -1;

    /**
     * Quintic ease-out with f(0) = 0 and f(1) = 1; at x = 0.5 it gives 1 - 0.03125 = 0.96875, so
     * most of the distance is covered early.
     */
    private static float easeOutQuint(float x) {
        return (float) Math.pow(x - 1f, 5) + 1f;
    }

    private static final Interpolator interpolator = (input) -> easeOutQuint(input);

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle savedState = new Bundle();
        savedState.putParcelable("superState", super.onSaveInstanceState());
        // -1 is stored before the first layout; on restore that value is non-zero, so it also
        // leads to the collapsed position.
        savedState.putInt("savedScrollY", contentView != null ? contentView.getScrollY() : -1);
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle savedState = (Bundle) state;
            restoredScrollY = savedState.getInt("savedScrollY");
            state = savedState.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // On a layout change the parent snaps to -getHeight() unless it is known to be at 0.
            // That covers the first layout with no saved state (-1) or a non-zero saved offset,
            // and any later layout while the parent is not at 0, so a partly open panel ends up
            // fully collapsed at the new height.
            if ((contentView == null && restoredScrollY != 0)
                    || (contentView != null && contentView.getScrollY() != 0)) {
                // The parent must be a ViewGroup, or this cast throws.
                contentView = (ViewGroup) getParent();
                contentView.scrollTo(0, -getHeight());
            } else {
                contentView = (ViewGroup) getParent();
            }
        }
    }

    private SlidingListener slidingListener;

    public void setOnSlidingListener(SlidingListener slidingListener) {
        this.slidingListener = slidingListener;
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                recycleVelocityTracker();
                // A touch during an animation stops it where it is and takes the gesture at once.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    isDragging = true;
                    disallowParentIntercept();
                    return true;
                }
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Unary minus binds before >>, so this reads scrollY <= (-h) >> 1. With h 1000,
                // scrollY -500 or lower settles at -1000, and anything above settles at 0; at
                // either rest position nothing moves.
                if (contentView.getScrollY() == 0 || contentView.getScrollY() == -getHeight()) break;
                if (contentView.getScrollY() <= -getHeight() >> 1) {
                    animateToCollapsed();
                } else animateToExpanded();
                break;
            case MotionEvent.ACTION_MOVE:
                int dX = (int) event.getRawX() - lastRawX;
                int dy = (int) event.getRawY() - lastRawY;
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                if (isDragging) {
                    disallowParentIntercept();
                    return true;
                }
                // lastRawY is updated on every move, so dy here is the travel of one event. Only a
                // downward move that is more vertical than horizontal is claimed; while the child
                // can still scroll up, that single move must exceed twice the slop.
                // slidingListener must be set by this point.
                if (dy > 0 && dy > Math.abs(dX) &&
                        (!slidingListener.canChildScrollUp() || dy > touchSlop * 2)) {
                    disallowParentIntercept();
                    isDragging = true;
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    private VelocityTracker velocityTracker;

    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is created here and dropped on the next down in onInterceptTouchEvent or on
        // a release that ends a drag, so it holds only the current gesture.
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // isDragging stays as onInterceptTouchEvent left it for this touch.
                lastRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    isDragging = false;
                    // Pixels per second, capped at the platform maximum; a positive value means
                    // the finger moved down.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    final int yVelocity = (int) velocityTracker.getYVelocity();
                    recycleVelocityTracker();
                    // A slow release settles by position, as on intercept; a fling settles by the
                    // direction of the last move, whatever the position.
                    if (Math.abs(yVelocity) <= minFlingVelocity) {
                        if (contentView.getScrollY() <= -getHeight() >> 1) {
                            animateToCollapsed();
                        } else animateToExpanded();
                    } else {
                        if (scrollDirection == 1) {
                            animateToCollapsed();
                        } else if (scrollDirection == 0) {
                            animateToExpanded();
                        }
                    }
                } else {
                    // Without a drag the panel still settles to the nearer end; when it is already
                    // at 0, the zero-distance scroll still runs and computeScroll reports
                    // onExpanded.
                    if (contentView.getScrollY() <= -getHeight() >> 1) {
                        animateToCollapsed();
                    } else animateToExpanded();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final int currentRawY = (int) event.getRawY();
                int dY = currentRawY - lastRawY;
                // The drag starts after one move of more than twice the slop, and the slop is
                // taken off that first step, so with a slop of 8 and a move of 20 the panel shifts
                // 12 px.
                if (!isDragging && Math.abs(dY) > touchSlop * 2) {
                    isDragging = true;
                    if (dY > 0) {
                        dY -= touchSlop;
                    } else {
                        dY += touchSlop;
                    }
                }
                if (isDragging) {
                    disallowParentIntercept();
                    lastRawY = currentRawY;
                    // A downward finger makes scrollY more negative, toward collapsed; any value
                    // above 0 is reset to 0, so the panel cannot pass the expanded end.
                    contentView.scrollBy(0, -dY);
                    if (contentView.getScrollY() > 0) {
                        contentView.scrollTo(0, 0);
                    }
                }
                if (dY > 0) {
                    scrollDirection = 1;
                } else {
                    scrollDirection = 0;
                }
                break;
        }
        return true;
    }

    private void disallowParentIntercept() {
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Jumps to 1 first, so the collapse always starts just past the expanded end and covers
     * getHeight() + 1 pixels.
     */
    public final void collapse() {
        contentView.scrollTo(0, 1);
        animateToCollapsed();
    }

    public final void animateToExpanded() {
        final int scrollY = contentView.getScrollY();
        int duration = computeDuration(scrollY);
        // Scrolls by -scrollY so that it ends at 0.
        scroller.startScroll(0, scrollY, 0, -scrollY, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private void animateToCollapsed() {
        final int scrollY = contentView.getScrollY();
        // getHeight() + scrollY is the distance still left to -getHeight().
        final int duration = computeDuration(getHeight() + scrollY);
        scroller.startScroll(0, scrollY, 0, -getHeight() - scrollY, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Longer trips get shorter durations: 500 ms for no distance, down to 400 ms for a full
     * height. With a height of 1000, 500 px takes 450 ms and 1000 px takes 400 ms.
     */
    private int computeDuration(int dy) {
        return 500 - (int) (Math.abs(dy) * 1f / getHeight() * 100f);
    }

    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Moves the parent, not this view, to each interpolated offset.
            contentView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            ViewCompat.postInvalidateOnAnimation(this);
            // Each end reports once, when the scroller has reached it as its target, and stops the
            // scroller. -getHeight() goes to onCollapsed and 0 goes to onExpanded.
            if (contentView.getScrollY() == -getHeight() && scroller.getFinalY() == -getHeight()) {
                if (slidingListener != null) {
                    slidingListener.onCollapsed();
                }
                scroller.abortAnimation();
            } else if (contentView.getScrollY() == 0 && scroller.getFinalY() == 0) {
                if (slidingListener != null) {
                    slidingListener.onExpanded();
                }
                scroller.abortAnimation();
            }
        }
    }

    public interface SlidingListener {

        void onExpanded();

        void onCollapsed();

        /**
         * Consulted on every downward intercept move; while true, the drag needs more than twice
         * the slop in one move.
         */
        boolean canChildScrollUp();
    }
}
