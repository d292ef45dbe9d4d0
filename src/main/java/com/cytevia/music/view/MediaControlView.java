/*
 * A RelativeLayout that forwards touches to a view given through setDispatchTouchEventView, which
 * must be set before any touch reaches onTouchEvent. onInterceptTouchEvent records the down point
 * and takes the gesture from child views on the first move past the touch slop. onTouchEvent then
 * forwards down, move and cancel events and tracks whether a click is still pending. A lift while
 * the click is still pending becomes performClick and is not forwarded.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.RelativeLayout;

/**
 * 将触摸事件转发给指定视图，未超过滑动阈值的抬起视为点击
 */
public class MediaControlView extends RelativeLayout {

    private View dispatchView;
    private int downX, downY;
    private int touchSlop;
    /**
     * Set on a down handled here; cleared once movement passes the slop or the gesture ends.
     */
    private boolean isClickPending;

    public MediaControlView(Context context) {
        this(context, null);
    }

    public MediaControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int dX = (int) ev.getX() - downX;
                int dy = (int) ev.getY() - downY;
                // Movement past the slop on either axis is enough. The down point moves to the
                // current position, so later movement is measured from where the intercept
                // happened.
                if (Math.abs(dy) > touchSlop || Math.abs(dX) > touchSlop) {
                    downX = (int) ev.getX();
                    downY = (int) ev.getY();
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewParent parent = getParent();
        if (parent != null) {
            // Stops ancestors from intercepting for the rest of the gesture.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                isClickPending = true;
                // The down is forwarded as well, so the target sees the gesture begin.
                dispatchView.dispatchTouchEvent(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // If the gesture never moved past the slop, a lift becomes performClick and is not
                // forwarded; a cancel is forwarded and clicks nothing.
                if (isClickPending && event.getAction() == MotionEvent.ACTION_UP) {
                    isClickPending = false;
                    performClick();
                } else {
                    isClickPending = false;
                    dispatchView.dispatchTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement is measured from the down point until it passes the slop, so a slow
                // drag ends the pending click too.
                int dX = (int) event.getX() - downX;
                int dy = (int) event.getY() - downY;
                if (Math.abs(dy) > touchSlop || Math.abs(dX) > touchSlop) {
                    isClickPending = false;
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                }
                // Every move is forwarded, whether or not a click is still pending.
                dispatchView.dispatchTouchEvent(event);
                break;
        }
        return true;
    }

    public void setDispatchTouchEventView(View dispatchView) {
        this.dispatchView = dispatchView;
    }
}
