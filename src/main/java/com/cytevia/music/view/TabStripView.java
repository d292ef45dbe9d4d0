/*
 * Draws a filled white rectangle one tab wide that slides under a ViewPager's tabs. setViewPager
 * registers a PageListener; each scroll callback stores the page and fraction and redraws, and
 * onSizeChanged splits the width by the page count. Page events are also passed on to the optional
 * pageListener.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.cytevia.music.R;

public class TabStripView extends View {

    private Paint paint = new Paint();
    private ViewPager viewPager;
    private int currentPosition;
    private int tabWidth;
    /**
     * Optional outside listener; each PageListener callback is forwarded to it after the strip's
     * own update.
     */
    public ViewPager.OnPageChangeListener pageListener;
    private float tabOffset;

    public TabStripView(Context context) {
        this(context, null);
    }

    public TabStripView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TabStripView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Tab width is this view's width split by the pager's page count. If the pager is set
        // after sizing, or has no pages, tabWidth stays at its previous value, initially 0.
        if (viewPager != null && viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 0) {
            tabWidth = getWidth() / viewPager.getAdapter().getCount();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager != null) {
            // Example: width 900 and 3 pages give tabWidth 300; scrolling at position 1 with
            // offset 0.5 puts left at 300 + 150 = 450.
            float left = currentPosition * tabWidth + tabOffset;
            canvas.drawRect(left, 0, left + tabWidth, getHeight(), paint);
        }
    }

    /**
     * tabWidth is computed only in onSizeChanged, so calling this after sizing leaves it at 0
     * until the next size change.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(new PageListener());
        invalidate();
    }

    final class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public final void onPageSelected(int position) {
            if (pageListener != null) pageListener.onPageSelected(position);
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            tabOffset = tabWidth * positionOffset;
            invalidate();
            if (pageListener != null) {
                pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            if (pageListener != null) {
                pageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
