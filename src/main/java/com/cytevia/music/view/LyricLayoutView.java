/*
 * Shows timed lyric lines in a vertical column, highlights the playing line, and lets the user
 * drag through the lines to pick a new position. setLyricView builds a frame holding the line
 * container and an overlay, with a half-height spacer before the first line. highlightLine
 * restyles the playing line and scrolls the container so that line's top sits at the vertical
 * middle. A drag scrolls the container rather than this ScrollView, moves the highlight one line
 * at a time, and on release hands the picked line's time to the scroll-finish listener;
 * highlightLine does nothing while a drag is in progress.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cytevia.music.activity.MainActivity;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.DurationFormat;
import com.cytevia.music.lyric.model.LyricLine;

import java.util.ArrayList;
import java.util.List;

public class LyricLayoutView extends ScrollView {

    /**
     * Set by onSizeChanged and 0 before the first layout; until then the spacer gets no height and
     * highlightLine scrolls a line's top to 0.
     */
    int viewHeight;
    int viewWidth;

    /**
     * Formatted time of the line picked by the current drag.
     */
    String currentTime;

    private FrameLayout contentFrame;
    private LinearLayout lyricContainer;
    /**
     * One TextView per lyric, in the same order as lyricLines, so an index means the same line in
     * both lists; the spacer sits in the container but not in this list.
     */
    private List lineViews;
    private List lyricLines;
    private LyricOverlayView overlayView;

    /**
     * Drag distance in pixels since the highlight last changed, positive when the finger moves up.
     */
    private int scrollOffset = 0;
    private int deltaY = 0;
    private int currentRawY;
    private int lastRawY;
    /**
     * currentLineIndex is the line picked by a drag and activeLineIndex is the playing line; -1
     * means none.
     */
    private int currentLineIndex = -1;
    private int activeLineIndex = -1;

    private GestureDetector gestureDetector;
    private int touchSlop;
    /**
     * Set once a move passes touchSlop and cleared by any event other than a move.
     */
    private boolean isDragging = false;

    private LyricScrollFinishListener scrollFinishListener;

    private float normalTextSize;
    private float highlightTextSize;

    public void setOnLyricScrollFinishListener(LyricScrollFinishListener lyricScrollFinishListener) {
        scrollFinishListener = lyricScrollFinishListener;
    }

    public LyricLayoutView(final Context context) {
        super(context);
        initViews();
    }

    public LyricLayoutView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LyricLayoutView(final Context context, final AttributeSet attrs,
                           final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        lineViews = new ArrayList();

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        contentFrame = new FrameLayout(getContext());
        lyricContainer = new LinearLayout(getContext());
        overlayView = new LyricOverlayView(this,
                getContext());

        contentFrame.setLayoutParams(frameLayoutParams);
        overlayView.setLayoutParams(frameLayoutParams);

        lyricContainer.setLayoutParams(linearLayoutParams);
        lyricContainer.setOrientation(LinearLayout.VERTICAL);

        // Sizes are in sp; the highlighted line is 2 sp larger.
        normalTextSize = 16f;
        highlightTextSize = 18f;

        touchSlop = ((int) ViewConfiguration.get(getContext())
                .getScaledTouchSlop());
        gestureDetector = new GestureDetector(getContext(),
                new LyricGestureListener(this));

        setOnClickListener(new LyricClickListener(this));
    }

    /**
     * All lines share one layout params object with a 10 dp bottom margin, and all start in the
     * normal white style.
     */
    private void addLyricLines(final List list) {

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int h = AppUtils.dpToPx(getContext(), 10f);

        linearLayoutParams.setMargins(0, 0, 0, h);

        int count = list.size();

        for (int i = 0; i < count; i++) {
            LyricLineView lineView = new LyricLineView(this,
                    getContext());

            lineView.setText(((LyricLine) list.get(i)).getText());
            lineView.setGravity(Gravity.CENTER);
            lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    normalTextSize);
            lineView.setTextColor(Color.WHITE);
            lineView.setLayoutParams(linearLayoutParams);

            lineViews.add(lineView);
            lyricContainer.addView(lineView);
        }
    }

    /**
     * Resetting activeLineIndex stops highlightLine from restyling a line of the old list, and
     * removeAllViews detaches contentFrame so setLyricView can add it again.
     */
    private void clearLyrics() {
        lineViews.clear();
        contentFrame.removeAllViews();
        lyricContainer.removeAllViews();
        lyricContainer.scrollTo(0, 0);
        removeAllViews();
        activeLineIndex = -1;
    }

    /**
     * Half the view height lets the first line scroll to the vertical middle.
     */
    private View createSpacer() {
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, viewHeight / 2);

        View view = new View(getContext());
        view.setLayoutParams(frameLayoutParams);

        return view;
    }

    /**
     * Marks the playing line: the previous highlight goes back to white at normal size, and the
     * new line turns yellow and larger. Positions beyond the last line, repeats of the active line
     * and calls made during a drag are ignored.
     */
    public void highlightLine(int position) {
        if ((lineViews.size() - 1 >= position) && (!isDragging) && (position != activeLineIndex)) {
            if (activeLineIndex == -1) {
                if (lineViews.size() < position)
                    return;
                ((TextView) lineViews.get(position)).setTextColor(Color.YELLOW);
                ((TextView) lineViews.get(position)).setTextSize(
                        TypedValue.COMPLEX_UNIT_SP, highlightTextSize);
            } else {

                TextView view = (TextView) lineViews
                        .get(activeLineIndex);

                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalTextSize);

                view.setTextColor(Color.WHITE);

                view = (TextView) lineViews.get(position);
                view.setTextColor(Color.YELLOW);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, highlightTextSize);

            }

            activeLineIndex = position;

            // With a line top at 900 and viewHeight 800 the container scrolls to 500, leaving the
            // line top 400 pixels down, at the middle of the view.
            int offsetY = ((TextView) lineViews.get(position)).getTop() - viewHeight / 2;
            lyricContainer.scrollTo(0, offsetY);
            // The drag offset is measured from the newly highlighted line.
            scrollOffset = 0;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int prevW, int prevH) {
        super.onSizeChanged(w, h, prevW, prevH);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;

        // When the gesture detector consumes an event, none of the drag handling runs, though the
        // event still counts as handled.
        if (gestureDetector.onTouchEvent(event)) {
            // consumed by the gesture detector
        } else if ((lyricLines != null)
                && (lyricLines.size() > 0)
                && (lineViews.size() > 0)) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A drag begins at the playing line.
                    isDragging = false;
                    currentLineIndex = activeLineIndex;
                    lastRawY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    currentRawY = (int) event.getRawY();
                    deltaY = currentRawY - lastRawY;

                    ((MainActivity) getContext()).getMainLayout().setDisallowChlidTouchEvent(false);

                    // Until the drag starts, lastRawY stays at the touch-down point, so the total
                    // travel is compared with touchSlop and a slow drag starts too.
                    if ((Math.abs(deltaY) < touchSlop) && (!isDragging))
                        break;

                    lastRawY = currentRawY;
                    isDragging = true;
                    overlayView.setDragging(true);
                    // Scrolling by -deltaY keeps the content moving with the finger.
                    lyricContainer.scrollBy(this.getScrollX(), -deltaY);
                    scrollOffset -= deltaY;

                    // Gap to the next line's top, positive; 0 when there is no next line or no
                    // current line.
                    int nextLineGap = (currentLineIndex + 1 < lineViews.size())
                            && (currentLineIndex != -1) ? ((TextView) lineViews
                            .get(currentLineIndex + 1)).getTop()
                            - ((TextView) lineViews.get(currentLineIndex))
                            .getTop()
                            : 0;
                    // Gap to the previous line's top, negative; 0 at the first line.
                    int prevLineGap = currentLineIndex - 1 >= 0 ? ((TextView) lineViews
                            .get(currentLineIndex - 1)).getTop()
                            - ((TextView) lineViews.get(currentLineIndex))
                            .getTop() : 0;

                    TextView view;

                    if ((scrollOffset >= nextLineGap)
                            && (currentLineIndex + 1 < lineViews.size())
                            && (currentLineIndex >= 0)) {

                        view = (TextView) lineViews
                                .get(currentLineIndex);

                        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalTextSize);
                        view.setTextColor(Color.WHITE);

                        view = (TextView) lineViews.get(currentLineIndex + 1);
                        view.setTextColor(Color.YELLOW);
                        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, highlightTextSize);

                        currentLineIndex++;
                        scrollOffset = 0;
                    }

                    if ((scrollOffset < prevLineGap) && (currentLineIndex - 1 >= 0)) {

                        view = (TextView) lineViews
                                .get(currentLineIndex);
                        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalTextSize);

                        view.setTextColor(Color.WHITE);

                        view = (TextView) lineViews.get(currentLineIndex - 1);
                        view.setTextColor(Color.YELLOW);
                        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, highlightTextSize);

                        currentLineIndex--;
                        scrollOffset = 0;
                    }

                    // The formatted time follows the picked line.
                    if ((lyricLines != null) && (currentLineIndex >= 0)) {
                        currentTime = DurationFormat.formatDuration(((LyricLine) lyricLines.get(currentLineIndex)).time);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A seek is requested only when the picked line differs from the playing one
                    // and is in range.
                    if ((currentLineIndex != activeLineIndex)
                            && (scrollFinishListener != null)
                            && (currentLineIndex >= 0)
                            && (currentLineIndex < lineViews.size())) {

                        scrollFinishListener.onLyricScrollFinish(((LyricLine) lyricLines.get(currentLineIndex)).time);
                    }
                    ((MainActivity)getContext()).getMainLayout().setDisallowChlidTouchEvent(true);
                    overlayView.setDragging(false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // No seek follows a cancelled drag, so the line it picked turns back and the
                    // playing line is highlighted again.
                    if ((currentLineIndex != activeLineIndex)
                            && (activeLineIndex >= 0)
                            && (currentLineIndex >= 0)
                            && (currentLineIndex < lineViews.size())) {
                        view = (TextView) lineViews.get(currentLineIndex);
                        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalTextSize);
                        view.setTextColor(Color.WHITE);

                        view = (TextView) lineViews.get(activeLineIndex);
                        view.setTextColor(Color.YELLOW);
                        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, highlightTextSize);
                    }
                    ((MainActivity)getContext()).getMainLayout().setDisallowChlidTouchEvent(true);
                    overlayView.setDragging(false);
                    break;
            }

            // isDragging stays set between moves and is cleared on up, cancel and down, which lets
            // highlightLine act again.
            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                isDragging = false;
            }
        } else {
            ret = super.onTouchEvent(event);
        }

        return ret;
    }

    /**
     * Replaces the shown lyrics by rebuilding the hierarchy in order: the frame into this view,
     * then the container and the overlay into the frame so the overlay sits on top, then the
     * spacer before the lines. A null list leaves the view empty, and touches then get ScrollView
     * handling because lineViews is empty.
     */
    public void setLyricView(List list) {
        clearLyrics();
        if (list != null) {
            lyricLines = list;
            addView(contentFrame);
            contentFrame.addView(lyricContainer);
            contentFrame.addView(overlayView);
            overlayView.scrollTo(0, 0);
            lyricContainer.addView(createSpacer());
            addLyricLines(list);
        }
    }

}
