package com.cytevia.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.cytevia.music.R;
import com.cytevia.music.lyric2.LyricParser;
import com.cytevia.music.lyric2.LyricSearcher;
import com.cytevia.music.model.Margins;
import com.cytevia.music.model.Sentence;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.DurationFormat;

import java.util.List;

/**
 * 歌词 Viewer
 */
public class LyricView extends View {

    /**
     * Draws every line except the current one; onDraw changes its alpha for each line it draws.
     */
    private Paint normalPaint;
    // 高亮正在播放的歌词的画笔
    private Paint highlightPaint;
    // 拖动时指示线的画笔
    private Paint indicatorPaint;

    /**
     * Reused by drawSentence for each measurement; it only holds valid bounds right after
     * getTextBounds.
     */
    private Rect textBounds;
    /**
     * Shared by the indicator line and the time label box, so onDraw must draw the line before
     * getTextBounds overwrites it.
     */
    private Rect indicatorRect;

    // 当前和播放正在播放的句子Index
    private int currentIndex = -1;
    // 上次滚动中被聚焦的句子
    public int focusIndex = -1;
    // 歌词换行时扣除的水平留白
    private int padding = AppUtils.dpToPx(getContext(), 10);
    private int indicatorOffset;
    /**
     * Black at alpha 160 of 255, about 63% opaque, behind the time label.
     */
    private int backgroundColor = Color.argb(160, 0, 0, 0);
    // 是否处于拖动歌词模式,默认值为false
    private boolean isDragging;

    /**
     * May be null; isNotReady covers that case before any access.
     */
    public List<Sentence> lyricSentences;
    public LyricSearcher positioner;

    private LyricListener listener;

    public LyricView(Context context) {
        this(context, null);
    }

    public LyricView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LyricView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface typeface = null;
        // Restricted contexts skip font loading, so typeface stays null and the paints keep the
        // default typeface.
        if (!context.isRestricted()) {
            typeface = ResourcesCompat.getFont(context, R.font.google_font);
        }
        normalPaint = new Paint();
        normalPaint.setAntiAlias(true);
        normalPaint.setColor(normalColor);
        // normalTextSize and highlightTextSize are still 0 here because nothing sets them until
        // setLyricFont, so text has no size until then.
        normalPaint.setTextSize(normalTextSize);
        normalPaint.setTypeface(typeface);
        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(highlightColor);
        highlightPaint.setTextSize(highlightTextSize);
        highlightPaint.setTypeface(typeface);
        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
        int indicatorTextSize = AppUtils.spToPx(getContext(), 20);
        indicatorPaint.setTextSize(indicatorTextSize);
        indicatorPaint.setTypeface(typeface);
        textBounds = new Rect();
        indicatorRect = new Rect();
        indicatorOffset = AppUtils.dpToPx(getContext(), 20);
        positioner = new LyricSearcher();
        // Leaves currentIndex at -1, so nothing is drawn and touches are ignored until
        // setCurrentLine picks a line.
        reset();
        setOnTouchListener(new GestureTouchListener(
                new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Returning true lets the detector report the tap as consumed, so
                        // onTouchEvent does not get that event.
                        if (listener != null) {
                            listener.onDoubleTap3();
                            return true;
                        }
                        return super.onDoubleTap(e);
                    }

                    public void onLongPress(MotionEvent e) {
                        if (listener != null) {
                            listener.onLongPress3();
                        }
                    }
                })
        ));
    }

    /**
     * After this, isNotReady is true until setCurrentLine sets a valid index.
     */
    private void reset() {
        ViewCompat.postInvalidateOnAnimation(this);
        positioner.reset();
        scrollTo(0, 0);
        currentIndex = -1;
        focusIndex = -1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (!isNotReady()) {
            // 0 makes onDraw recompute the indicator position for the new height.
            indicatorY = 0;
            LyricParser.splitLongLines(lyricSentences, getWidth() - padding, highlightPaint);
            positioner.search(lyricSentences, focusIndex);
            // Forced because the centre offset depends on height, even when the hit line has not
            // changed.
            setCurrentLine(positioner.hitPos, true);
        }
    }

    /**
     * Field initializers run after super(), so getContext() is already available here.
     */
    private int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private float lastX;
    private float lastY;
    private float dragAccumulator;

    public boolean onTouchEvent(MotionEvent event) {
        // Before a line is current, touches get default handling and no drag can start.
        if (isNotReady()) return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float currentRawY = event.getY();
                float dY = currentRawY - lastY;
                float dX = event.getX() - lastX;
                // A drag starts only on a mostly vertical move longer than twice the slop.
                if (!isDragging && Math.abs(dX) < Math.abs(dY) && Math.abs(dY) > touchSlop * 2) {
                    isDragging = true;
                    // One slop is removed so the content does not jump by the whole threshold.
                    // With slop 8 and dY 30, it scrolls 22.
                    if (dY > 0) {
                        dY -= touchSlop;
                    } else {
                        dY += touchSlop;
                    }
                }
                if (isDragging) {
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    scrollBy(getScrollX(), (int) -dY);
                    lastX = (int) event.getX();
                    lastY = currentRawY;
                    // A positive total means the finger moved up, which shows later lines. Each
                    // lineHeight of travel moves currentIndex by one and resets the total,
                    // dropping any remainder. With lineHeight 60, moves of 25 and 40 advance one
                    // line and drop 5. While lineHeight is 0, every move changes the line.
                    float currentDragAccumulator = dragAccumulator -= dY;
                    if (Math.abs(currentDragAccumulator) >= lineHeight && currentDragAccumulator > 0) {
                        final Paint.FontMetrics fontMetrics = normalPaint.getFontMetrics();
                        // This is the baseline that centres one text line vertically. With height
                        // 1000, top -40 and bottom 10, it is (1000 - 50) / 2 + 40 = 515.
                        centerOffset = (getMeasuredHeight() - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
                        targetScrollY = centerOffset + getScrollY();
                        currentIndex++;
                        // Clamped at the last line, and no redraw happens when clamped.
                        if (currentIndex > lyricSentences.size() - 1) {
                            currentIndex = lyricSentences.size() - 1;
                        } else {
                            postInvalidate();
                        }
                        dragAccumulator = 0;
                    }
                    if (Math.abs(currentDragAccumulator) >= lineHeight && currentDragAccumulator < 0) {
                        final Paint.FontMetrics fontMetrics = normalPaint.getFontMetrics();
                        centerOffset = (getMeasuredHeight() - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
                        targetScrollY = centerOffset + getScrollY();
                        currentIndex--;
                        if (currentIndex < 0) {
                            currentIndex = 0;
                        } else {
                            postInvalidate();
                        }
                        dragAccumulator = 0;
                    }
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    isDragging = false;
                    postInvalidate();
                    // Seeks to the line under the indicator.
                    if (listener != null) listener.onSentenceClick(lyricSentences.get(currentIndex).startTime);
                }
                break;
        }
        return true;
    }

    private float drawY;
    private Scroller scroller = new Scroller(getContext(), new DecelerateInterpolator(1.2f));
    private float targetScrollY;
    private float centerOffset;

    public final void setCurrentLine(int hitPos, boolean force) {
        // Playback updates are ignored while the finger is dragging. force recentres even when the
        // line is unchanged.
        if ((currentIndex == hitPos && !force) || isDragging) return;
        if (!scroller.isFinished()) scroller.abortAnimation();
        int toScrollY = (hitPos - currentIndex) * lineHeight;
        final Paint.FontMetrics fontMetrics = highlightPaint.getFontMetrics();
        centerOffset = (getMeasuredHeight() - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
        // This is the final baseline of the new line in content coordinates. onDraw draws there at
        // once, and the scroll animation moves the view onto it.
        targetScrollY = centerOffset + getScrollY() + toScrollY;
        currentIndex = hitPos;
        // The view is recentred on the line, so travel left over from a drag no longer counts.
        dragAccumulator = 0;
        scroller.abortAnimation();
        animateScrollBy(toScrollY);
    }

    private void animateScrollBy(int dy) {
        // The duration is fixed no matter how many lines are crossed.
        final int duration = 420;
        scroller.startScroll(0, getScrollY(), 0, dy, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isNotReady()) return;
        // Lines are positioned from targetScrollY, not the live scroll, so they sit at their end
        // position during the animation.
        drawY = targetScrollY;
        for (int i = currentIndex; i >= 0; i--) {
            if (i == currentIndex) {
                drawSentence(lyricSentences.get(i), highlightPaint, canvas);
            } else {
                // Alpha fades by 25 per line away from the current line: 230 one line up, 5 ten
                // lines up, 0 beyond that.
                final int alpha = Math.max(255 - (currentIndex - i) * 25, 0);
                normalPaint.setAlpha(alpha);
                drawSentence(lyricSentences.get(i), normalPaint, canvas);
            }
            drawY -= lineHeight;
        }
        drawY = targetScrollY;
        for (int i = currentIndex + 1; i < lyricSentences.size(); i++) {
            if (i > lyricSentences.size() - 1) break;
            drawY += lineHeight;
            // The first line below stays at 255, the next is 230, and so on.
            final int alpha = Math.max(255 - (i - currentIndex - 1) * 25, 0);
            normalPaint.setAlpha(alpha);
            drawSentence(lyricSentences.get(i), normalPaint, canvas);
        }
        // 绘制拖动歌词时的指示线
        if (isDragging) {
            // Shows the start time that release will seek to.
            Sentence sentence = lyricSentences.get(currentIndex);
            String timeStr = DurationFormat.formatDuration(sentence.startTime);
            final int width = getMeasuredWidth();
            final int height = getMeasuredHeight();
            // Computed once and cached; onSizeChanged clears it.
            if (indicatorY == 0) {
                final Paint.FontMetrics fontMetrics = indicatorPaint.getFontMetrics();
                indicatorY = (height - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
            }
            // Adding the scroll keeps the line at the view's centre while the content moves under
            // it.
            final float lineY = getScrollY() + (int) indicatorY;

            indicatorPaint.setColor(Color.YELLOW);
            indicatorRect.set(0, (int) lineY - 1, width, (int) lineY + 1);
            canvas.drawRect(indicatorRect, indicatorPaint);

            indicatorPaint.setColor(backgroundColor);

            indicatorPaint.getTextBounds(timeStr, 0, timeStr.length(), indicatorRect);
            // The box sits just above the line. It is the text size plus indicatorOffset in each
            // dimension.
            indicatorRect.set(0, (int) lineY - indicatorRect.height() - indicatorOffset,
                    indicatorRect.width() + indicatorOffset, (int) lineY - 1);
            canvas.drawRect(indicatorRect, indicatorPaint);

            indicatorPaint.setColor(Color.YELLOW);
            // The text is inset by half of indicatorOffset from the box's left and bottom.
            canvas.drawText(timeStr, indicatorOffset >> 1, lineY - (indicatorOffset >> 1) - 1, indicatorPaint);
        }
    }

    private void drawSentence(Sentence sentence, Paint paint, Canvas canvas) {
        String lyric = sentence.lyric;
        paint.getTextBounds(lyric, 0, lyric.length(), textBounds);
        // Centred horizontally using the measured text width; drawY is the baseline.
        canvas.drawText(lyric, (getWidth() - textBounds.width()) >> 1, drawY, paint);
    }

    private boolean isNotReady() {
        // The last check also covers a list that is shorter than currentIndex.
        return currentIndex == -1 ||
                lyricSentences == null ||
                currentIndex > lyricSentences.size() - 1;
    }

    public void setOnLyricListener(LyricListener listener) {
        this.listener = listener;
    }

    public interface LyricListener {

        void onSentenceClick(int startTime);

        void onDoubleTap3();

        void onLongPress3();
    }

    public List<Sentence> getLyricSentences() {
        return lyricSentences;
    }

    /**
     * Because reset clears currentIndex, nothing shows until setCurrentLine is called.
     */
    public void setLyricSentences(List<Sentence> lyricSentences) {
        this.lyricSentences = lyricSentences;
        LyricParser.splitLongLines(this.lyricSentences, getWidth() - padding, highlightPaint);
        reset();
    }

    /**
     * Margins fields are read as: textSize and lineHeight in sp, and highlightColor.
     * The highlight text is 1 sp larger than normal.
     */
    public void setLyricFont(Margins lyricFont) {
        boolean invalidate = false;
        if (lyricFont.textSize != normalTextSize || AppUtils.spToPx(getContext(), lyricFont.lineHeight) != lineHeight) {
            normalTextSize = lyricFont.textSize;
            normalPaint.setTextSize(AppUtils.spToPx(getContext(), normalTextSize));
            highlightPaint.setTextSize(AppUtils.spToPx(getContext(), normalTextSize + 1));
            lineHeight = AppUtils.spToPx(getContext(), lyricFont.lineHeight);
            invalidate = true;
        }
        if (lyricFont.highlightColor != highlightColor) {
            highlightColor = lyricFont.highlightColor;
            highlightPaint.setColor(highlightColor);
            invalidate = true;
        }
        if (invalidate) {
            invalidate();
        }
    }

    private int normalTextSize;
    private int highlightTextSize;
    /**
     * -1 is opaque white.
     */
    private int normalColor = -1;
    /**
     * Stays 0, fully transparent, until setLyricFont sets it.
     */
    private int highlightColor;
    private int lineHeight;

    @Override
    public float getBottomFadingEdgeStrength() {
        // Full fade at both edges, which applies only when vertical fading edges are enabled.
        return 1f;
    }

    @Override
    public float getTopFadingEdgeStrength() {
        return 1f;
    }

    /**
     * Touches go through the detector first. When it reports the event handled, onTouchEvent is
     * skipped.
     */
    final class GestureTouchListener implements View.OnTouchListener {

        GestureDetector gestureDetector;

        GestureTouchListener(GestureDetector gestureDetector) {
            this.gestureDetector = gestureDetector;
        }

        public final boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * 0 means not yet computed.
     */
    private float indicatorY;
}
