/*
 * Exercises touch, scrolling and drawing of custom views in Robolectric: lyric and horizontal
 * colour pickers, the spectrum view, two sliding layouts, the media control view and the tab
 * strip. touch feeds synthetic MotionEvents, and inFrame places the sliding layouts in a 100 x 400
 * frame whose scrollY the tests read. Animations move forward by idling the main looper for a set
 * time and then calling computeScroll by hand. Drawing tests use native graphics, draw into a
 * bitmap and check single pixels.
 */
package com.cytevia.music.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cytevia.music.R;
import com.cytevia.music.service.ServiceClient;
import com.cytevia.music.util.SettingPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TouchViewsTest {

    /**
     * Application context for the views that need no activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sends one event at (x, y) with down time and event time both set to now and no meta state.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Lays the view out as the only child of a 100 x 400 frame, which it then scrolls. */
    private FrameLayout inFrame(View view) {
        FrameLayout frame = new FrameLayout(context);
        frame.addView(view);
        frame.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 100, 400);
        return frame;
    }

    @Test
    public void highlightColourPickedBeforeAnyLyricLineIsSaved() {
        DesktopLyricView view = new DesktopLyricView(context, new ServiceClient(context));
        View picker = view.findViewById(R.id.first_colorPickerView);
        // Gives the picker an 80 x 20 size so the touch position maps to a colour; x 0, the left
        // edge, must give red.
        picker.layout(0, 0, 80, 20);
        touch(picker, MotionEvent.ACTION_DOWN, 0, 10);
        // No lyric line has been shown yet, but the picked colour must already be stored as the
        // highlight colour.
        assertEquals(Color.RED, SettingPrefs.getHighLineColor(context));
    }

    @Test
    public void colourPickerGivesRedJustLeftOfItsEdge() {
        HorizontalSquareColorPicker picker = new HorizontalSquareColorPicker(context);
        picker.layout(0, 0, 80, 20);
        int[] color = {0};
        picker.setOnColorChangedListener(c -> color[0] = c);
        // A move at x -3, just left of the 80-wide picker, must still report red.
        touch(picker, MotionEvent.ACTION_MOVE, -3, 10);
        assertEquals(Color.RED, color[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void spectrumSizedBeforeItsDataDrawsBarsOnceDataComes() {
        SpectraView view = new SpectraView(context);
        // Laid out at 700 x 300 before any data arrives; the bars must still be sized when data
        // comes later.
        view.layout(0, 0, 700, 300);
        byte[] data = new byte[64];
        // 64 bytes all 127, the largest positive byte value, so every bar is at its highest.
        java.util.Arrays.fill(data, (byte) 127);
        view.setSpectrumData(data);
        Bitmap bitmap = Bitmap.createBitmap(700, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The centre pixel 350,150 must be covered by a white bar.
        assertEquals(Color.WHITE, bitmap.getPixel(350, 150));
    }

    @Test
    public void tapDuringPanelAnimationStillSettlesThePanel() {
        SlidingPlayLayout panel = new SlidingPlayLayout(context);
        FrameLayout frame = inFrame(panel);
        panel.openPanel();
        // Advances 100 ms and one scroll step so the tap below lands while the opening is still
        // animating.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        panel.computeScroll();
        touch(panel, MotionEvent.ACTION_DOWN, 50, 200);
        touch(panel, MotionEvent.ACTION_UP, 50, 200);
        // After 600 more ms the panel must have settled with the frame at scrollY 0.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        panel.computeScroll();
        assertEquals(0, frame.getScrollY());
    }

    @Test
    public void animateToExpandedFromTheOtherEndMovesTheContentBack() {
        SlidingUpLayout layout = new SlidingUpLayout(context);
        FrameLayout frame = inFrame(layout);
        // Starts collapsed: the frame is scrolled by minus its full 400 height, putting the
        // content below the visible area.
        assertEquals(-400, frame.getScrollY());
        layout.animateToExpanded();
        layout.computeScroll(); // the first frame comes at the start time
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // After 600 ms the scroll must be back at 0, the expanded position.
        layout.computeScroll();
        assertEquals(0, frame.getScrollY());
    }

    @Test
    public void slowDragAcrossMediaControlsIsNoClick() {
        MediaControlView view = new MediaControlView(context);
        // Gives the view a target for its touch dispatch; an empty View is enough here.
        view.setDispatchTouchEventView(new View(context));
        boolean[] clicked = {false};
        view.setOnClickListener(v -> clicked[0] = true);
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // Moves right in 4-pixel steps from x 10 to 50; each step is small, but the 40-pixel drag
        // in total must not count as a click.
        for (int x = 14; x <= 50; x += 4) {
            touch(view, MotionEvent.ACTION_MOVE, x, 10);
        }
        touch(view, MotionEvent.ACTION_UP, 50, 10);
        assertFalse(clicked[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabIndicatorIsOnePageWideWhenPagesAreOffscreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Four pages in a 400-wide pager, so each tab and page is 100 pixels wide.
                return 4;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Empty page; the pager builds only pages near the current one, so the later pages
                // stay offscreen.
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        });
        TabStripView strip = new TabStripView(activity);
        strip.setViewPager(pager);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Strip is 400 x 4, stacked above a 400 x 300 pager.
        root.addView(strip, 400, 4);
        root.addView(pager, 400, 300);
        activity.setContentView(root);
        // Lets layout and pager setup run before the strip is drawn.
        ShadowLooper.idleMainLooper();
        Bitmap bitmap = Bitmap.createBitmap(400, 4, Bitmap.Config.ARGB_8888);
        strip.draw(new Canvas(bitmap));
        // Indicator under the first tab: white at x 90 and transparent at x 110, so it spans one
        // 100-pixel page.
        assertEquals(Color.WHITE, bitmap.getPixel(90, 2));
        assertEquals(0, bitmap.getPixel(110, 2));
    }
}
