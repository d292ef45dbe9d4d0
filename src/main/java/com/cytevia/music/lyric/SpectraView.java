/*
 * Draws an audio waveform as bars: each byte of the array passed to setWaveform becomes a bright
 * bar rising from a baseline at two-thirds of the view height, with a half-transparent mirror of
 * half that height below it and a small peak mark beyond each. Peak marks jump to just past their
 * bar, hold for two frames, then move back 40 pixels per frame. onDraw sets the bar count and
 * sizes the per-bar peak arrays once, from the first waveform and view width it sees; after that,
 * each frame reads the waveform and updates the peak arrays.
 */
package com.cytevia.music.lyric;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cytevia.music.R;

public class SpectraView extends View {

    private Paint topPaint;
    private Paint bottomPaint;

    /**
     * These static sizes are shared by all instances, and initSizes overwrites them in pixels
     * whenever a view is constructed.
     */
    private static int barSpacing = 2;
    private static int barWidth = 5;
    private static int maxBarHeight = 200;

    byte[] waveform;

    private int barCount;

    private int[] topBarY;
    /**
     * Per bar: the y of the top peak mark and the frames left before it starts falling.
     */
    private int[] topHoldFrames;

    private int[] bottomBarY;
    private int[] bottomHoldFrames;

    private static int peakHeight = 1;
    private static int peakGap = 2;

    /**
     * Computed at class load from the initial values, then recomputed by initSizes.
     */
    private static int barStride = barWidth + barSpacing;

    private int centerY;
    private int baseLineY;
    private int mirrorBaseY;

    private Rect topRect;
    private Rect bottomRect;

    private int topBarX;
    private int bottomBarX;

    private int topPeakY;
    private int bottomPeakY;

    /**
     * True until the first draw that has a waveform, when prepareBars sizes everything.
     */
    private boolean needsInit;

    public SpectraView(Context context) {
        super(context);
        topPaint = new Paint();
        bottomPaint = new Paint();
        needsInit = true;

        initSizes();
    }

    public SpectraView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SpectraView);
        typedArray.recycle();
        topPaint = new Paint();
        bottomPaint = new Paint();
        needsInit = true;

        initSizes();
    }

    public SpectraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        topPaint = new Paint();
        bottomPaint = new Paint();
        needsInit = true;

        initSizes();
    }

    /**
     * Maps a signal byte to a bar height in pixels, scaling 127 to maxBarHeight; with maxBarHeight
     * 200, a signal of 5 gives (int)(1000 / 127.0) = 7, which is tripled to 21. Zero gives 1,
     * which drawTopPeak treats as silence.
     */
    private int toBarHeight(byte signal) {

        int result;

        if (signal == 0) {
            result = 1;
        } else {
            result = (int) (maxBarHeight * signal / 127.0d);
            // make weak signals more visible
            if (signal < 10) {
                result *= 3;
            }
        }
        return result;
    }

    private int dpToPx(float dp) {
        // Adding 0.5 rounds to the nearest pixel: 2.5 dp at density 1.5 gives 3.75 + 0.5,
        // truncated to 4.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void initSizes() {
        barWidth = dpToPx(2.5f);
        peakHeight = dpToPx(1);
        barSpacing = dpToPx(1);
        peakGap = dpToPx(1.3f);
        barStride = barWidth + barSpacing;
        maxBarHeight = dpToPx(200);
    }

    /**
     * Counts down the hold frames, then moves the top peak 40 pixels down the screen each frame,
     * clamped so it rests just above the baseline.
     */
    private void updateTopPeak(int i) {

        if (topHoldFrames[i] > 0) {
            topHoldFrames[i]--;
        } else {
            // peak max speed
            topBarY[i] += 40;

            // going below minimum allowed is not allowed
            if (topBarY[i] + peakHeight > baseLineY) {
                topBarY[i] = baseLineY - peakHeight;
            }
        }
    }

    private void drawTopBar(int height, Canvas canvas) {
        canvas.drawRect(new Rect(topBarX, baseLineY - height, topBarX
                + barWidth, baseLineY), topPaint);
    }

    private void drawTopPeak(int height, Canvas canvas, int i) {

        // Top edge of the bar; the peak belongs peakGap plus peakHeight above it.
        int bar_y = baseLineY - height;
        topPeakY = topBarY[i];

        // test if need to raise our peak
        if (height != 1 && (bar_y - peakGap - peakHeight) < topPeakY) {
            topPeakY = bar_y - peakGap - peakHeight;
            topBarY[i] = topPeakY;
            topHoldFrames[i] = 2;
        }

        topRect = new Rect(topBarX, topPeakY, topBarX + barWidth,
                topPeakY + peakHeight);
        canvas.drawRect(topRect, topPaint);

        // Updating after drawing means the next frame shows the held or fallen position.
        updateTopPeak(i);
    }

    private void prepareBars() {
        // Bars that do not fit the width are dropped, and the count never exceeds the waveform
        // length, so waveform[i] stays in range for this waveform.
        barCount = getWidth() / barStride;

        if (barCount > waveform.length) {
            barCount = waveform.length;
        }

        // baseLineY and mirrorBaseY sit peakHeight/2 above and below this line.
        centerY = (int) (getHeight() * 0.6667f);
        baseLineY = centerY - peakHeight / 2;
        mirrorBaseY = centerY + peakHeight / 2;

        topPaint.setARGB(255, 255, 255, 255);
        // Alpha 127 makes the mirrored half about half transparent.
        bottomPaint.setARGB(127, 255, 255, 255);

        allocateArrays();
    }

    /**
     * Mirror of updateTopPeak: after the hold, moves the lower peak 40 pixels up each frame, never
     * above mirrorBaseY.
     */
    private void updateBottomPeak(int i) {
        if (bottomHoldFrames[i] > 0) {
            bottomHoldFrames[i]--;
        } else {
            bottomBarY[i] -= 40;
            if (bottomBarY[i] < mirrorBaseY) {
                bottomBarY[i] = mirrorBaseY;
            }
        }
    }

    private void drawBottomBar(int height, Canvas canvas) {
        canvas.drawRect(new Rect(bottomBarX, mirrorBaseY, bottomBarX
                + barWidth, mirrorBaseY + height / 2), bottomPaint);
    }

    private void drawBottomPeak(int height, Canvas canvas, int i) {

        // The mirror bar is half the height of the top bar.
        int bar_y = height / 2;
        bottomPeakY = bottomBarY[i];

        // test if need to push our peak down
        if ((bottomPeakY + peakGap) < mirrorBaseY + bar_y) {
            bottomPeakY = mirrorBaseY + bar_y + peakGap;
            bottomBarY[i] = bottomPeakY;
            bottomHoldFrames[i] = 2;
        }

        bottomRect = new Rect(bottomBarX, bottomPeakY, bottomBarX
                + barWidth, bottomPeakY + peakHeight);
        canvas.drawRect(bottomRect, bottomPaint);

        updateBottomPeak(i);
    }

    private void allocateArrays() {

        topBarY = new int[barCount];
        topHoldFrames = new int[barCount];

        bottomBarY = new int[barCount];
        bottomHoldFrames = new int[barCount];

        for (int i = 0; i < barCount; i++) {

            // Peaks start at their baselines with no hold.
            topBarY[i] = baseLineY;
            bottomBarY[i] = mirrorBaseY;

            topHoldFrames[i] = 0;
            bottomHoldFrames[i] = 0;
        }
    }

    public void setWaveform(byte[] waveform) {
        // The array is kept by reference and drawn in the frame that invalidate schedules.
        this.waveform = waveform;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (waveform != null) {

            if (needsInit) {
                prepareBars();
                needsInit = false;
            }

            for (int i = 0; i < barCount; i++) {
                // With barSpacing 2 and barWidth 5 the stride is 7, so bar 3 starts at x = 1 + 21
                // = 22.
                topBarX = barSpacing / 2 + barStride * i;
                bottomBarX = topBarX;

                int height = toBarHeight(waveform[i]);

                drawTopBar(height, canvas);
                drawBottomBar(height, canvas);

                // Bars are drawn before peaks, so the peak marks paint over them.
                drawTopPeak(height, canvas, i);
                drawBottomPeak(height, canvas, i);
            }
        }
    }
}
