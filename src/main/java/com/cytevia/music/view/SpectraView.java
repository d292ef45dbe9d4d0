/*
 * Draws an audio spectrum as vertical bars from a byte array: white bars grow up from a line two
 * thirds down the view and dimmed half-height mirrors grow down from it. Each bar has a small peak
 * marker on both sides that jumps to the bar's tip, holds for a few frames and then drifts back
 * toward the centre line. setSpectrumData stores the bytes and triggers a redraw; onSizeChanged
 * works out bar count, centring offset and the peak arrays that onDraw reads and updates.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cytevia.music.R;
import com.cytevia.music.util.AppUtils;

public class SpectraView extends View {

    /**
     * Defaults only; the constructor replaces these with density-scaled pixel values.
     */
    private static int barWidth = 5;
    private static int barHeight = 1;
    private static int barGap = 2;
    private static int maxBarHeight = 200;
    private static int peakGap = 2;
    private static int barStride = barWidth + barGap;

    private int leftOffset;// 居中偏移
    private int centerY; // 中线, 视图的 2/3 处
    private int topBaseY; // 顶部基准线
    private int bottomBaseY; // 底部基准线
    private int barX;
    private int topPeak;
    private int bottomPeak;
    private int barCount;
    private int currentBarX;
    /**
     * Per-bar peak marker positions in pixels; the hold arrays count the frames left before each
     * marker starts moving back.
     */
    private int[] topPeakY;
    private int[] bottomPeakY;
    private int[] topPeakHold;
    private int[] bottomPeakHold;

    private Paint whitePaint = new Paint();
    private Paint dimPaint = new Paint();

    /**
     * Signed amplitude per bar; its magnitude sets bar height and its length caps how many bars
     * are drawn.
     */
    byte[] spectrumData;
    private Rect topPeakRect;
    private Rect bottomPeakRect;
    private Rect topBarRect;
    private Rect bottomBarRect;

    public SpectraView(Context context) {
        this(context, null);
    }

    public SpectraView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SpectraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpectraView);
        a.recycle();

        topPeakRect = new Rect();
        bottomPeakRect = new Rect();
        topBarRect = new Rect();
        bottomBarRect = new Rect();

        barWidth = AppUtils.dpToPx(getContext(), 2.5F);
        barHeight = AppUtils.dpToPx(getContext(), 1.0F);
        barGap = AppUtils.dpToPx(getContext(), 1.0F);
        peakGap = AppUtils.dpToPx(getContext(), 1.3F);
        barStride = barWidth + barGap;
        maxBarHeight = AppUtils.dpToPx(getContext(), 200.0F);
    }

    public final void setSpectrumData(byte[] spectrumData) {
        boolean sizedWithoutData = this.spectrumData == null && getWidth() > 0;
        this.spectrumData = spectrumData;
        // A view sized before its first data lays out its bars now.
        if (sizedWithoutData) onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        this.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The length of spectrumData caps the bar count, so without data setSpectrumData does this
        // later. Example: width 700 px with a stride of 7 gives 100 bars; with 64 bytes the offset
        // is (36*7)/2 = 126 px and only 64 bars are drawn.
        if (spectrumData == null) return;
        barCount = getWidth() / barStride;
        if (barCount > spectrumData.length) {
            leftOffset = ((barCount - spectrumData.length) * barStride) / 2;
            barCount = spectrumData.length;
        } else {
            leftOffset = 0;
        }

        centerY = (int) (getHeight() * 0.6667f);
        // barHeight doubles as the thickness of the centre gap: top bars end half of it above
        // centerY and bottom bars start half of it below.
        int half = barHeight >> 1;
        topBaseY = centerY - half;
        bottomBaseY = centerY + half;

        whitePaint.setARGB(255, 255, 255, 255);
        dimPaint.setARGB((int) (255 * 0.5f), 255, 255, 255);

        topPeakY = new int[barCount];
        topPeakHold = new int[barCount];
        bottomPeakY = new int[barCount];
        bottomPeakHold = new int[barCount];
        int i = 0;
        while (i < barCount) {
            topPeakY[i] = topBaseY;
            bottomPeakY[i] = bottomBaseY;
            topPeakHold[i] = 0;
            bottomPeakHold[i] = 0;
            i++;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (spectrumData == null) return;
        for (int i = 0; i < barCount; i++) {
            // Half the gap is added so each bar sits centred within its stride.
            currentBarX = barX = leftOffset + i * barStride + (barGap >> 1);

            int currentBarHeight;
            // A zero byte draws a bar of the minimum height. Otherwise the magnitude is scaled
            // against 127, e.g. -64 with maxBarHeight 200 px gives 64*200/127 = 100 px.
            if (spectrumData[i] == 0)
                currentBarHeight = barHeight;
            else {
                int b = spectrumData[i];
                if (b < 0) b = -b;
                //noinspection NumericCastThatLosesPrecision
                currentBarHeight = (int) (b * maxBarHeight / 127.0);
            }

            topBarRect.set(currentBarX, topBaseY - currentBarHeight, currentBarX + barWidth, topBaseY);
            canvas.drawRect(topBarRect, whitePaint);
            bottomBarRect.set(barX, bottomBaseY, barX + barWidth, bottomBaseY + (currentBarHeight >> 1));
            canvas.drawRect(bottomBarRect, dimPaint);

            // The top marker only jumps upward: when the bar tip plus peakGap and one marker
            // height lies above the stored marker, the marker moves there and its hold is set to
            // 2. Minimum-height bars never move it.
            topPeak = topPeakY[i];
            if (currentBarHeight != barHeight) {
                if (topBaseY - currentBarHeight - peakGap - barHeight < topPeakY[i]) {
                    topPeakY[i] = topBaseY - currentBarHeight - peakGap - barHeight;
                    topPeak = topBaseY - currentBarHeight - peakGap - barHeight;
                    topPeakHold[i] = 2;
                }
            }

            topPeakRect.set(currentBarX, topPeak, currentBarX + barWidth, topPeak + barHeight);
            canvas.drawRect(topPeakRect, whitePaint);
            // A raised marker is drawn in place for three frames (hold 2, 1, then 0 and the move)
            // and after that falls 40 px per frame, clamped one marker height above topBaseY.
            if (topPeakHold[i] > 0) topPeakHold[i]--;
            else {
                topPeakY[i] += 40;
                if (topPeakY[i] + barHeight > topBaseY) topPeakY[i] = topBaseY - barHeight;
            }

            bottomPeak = bottomPeakY[i];
            // The bottom marker mirrors this against the half-height dimmed bar: it is pushed down
            // to peakGap beyond the bar's end, even for a minimum-height bar, and then rises 40 px
            // per frame back to bottomBaseY.
            if (bottomPeak + peakGap < bottomBaseY + (currentBarHeight >> 1)) {
                bottomPeak = bottomBaseY + (currentBarHeight >> 1) + peakGap;
                bottomPeakY[i] = bottomPeak;
                bottomPeakHold[i] = 2;
            }

            bottomPeakRect.set(barX, bottomPeak, barX + barWidth, bottomPeak + barHeight);
            canvas.drawRect(bottomPeakRect, dimPaint);
            if (bottomPeakHold[i] > 0) bottomPeakHold[i]--;
            else {
                bottomPeakY[i] -= 40;
                if (bottomPeakY[i] < bottomBaseY) bottomPeakY[i] = bottomBaseY;
            }
        }
    }
}
