/*
 * Floating two-line lyric panel with playback, lock, settings and font-size buttons. The host
 * installs a LyricCallback and feeds lines through setFirstLineText and setSecondLineText, which
 * also track which line is highlighted; colours chosen in the two pickers are applied and saved to
 * SettingPrefs. The font-size buttons step a saved level and reapply the size through
 * FileTextUtils, then ask the callback to re-lay out the lyric with the usable width and the text
 * paint. Play state arrives through postPlayState and is applied on the UI thread.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageButton;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.service.ServiceClient;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.FileTextUtils;
import com.cytevia.music.util.SettingPrefs;

public final class DesktopLyricView extends RelativeLayout implements View.OnClickListener {

    /**
     * Implemented by the host: receives every touch seen by the panel, configuration changes, lock
     * taps, and layout requests with the usable width in pixels and the first line's paint.
     */
    public interface LyricCallback {
        void onLyricTouch(MotionEvent motionEvent);

        void onConfigChanged();

        void onLockRequested();

        void layoutLyric(int lyricWidth, Paint textPaint);
    }

    private ServiceClient playerService;
    /**
     * 10 dp in pixels, subtracted from the view width passed to layoutLyric.
     */
    private int horizontalPadding;
    private AppCompatImageButton playPauseButton;
    /**
     * Whichever of firstLine or secondLine is highlighted; null until a text setter runs.
     */
    private TextView currentLine;
    private int highLineColor;
    private int nextLineColor;
    private TextView firstLine;
    private TextView secondLine;
    public Drawable background;
    private LyricCallback callback;

    /**
     * The highlight colour goes to whichever line is currently highlighted and is persisted under
     * "high_line_color". Before any text is set, currentLine is null and the colour is applied
     * when a line is first highlighted.
     */
    private void setHighLineColor(int color) {
        highLineColor = color;
        if (currentLine != null) {
            currentLine.setTextColor(highLineColor);
        }
        SettingPrefs.saveInt(getContext(), "high_line_color", highLineColor);
    }

    /**
     * Colours the line that is not highlighted; while currentLine is still null that is firstLine.
     * The colour is saved under "next_line_color".
     */
    private void setNextLineColor(int color) {
        nextLineColor = color;
        if (currentLine == firstLine) {
            secondLine.setTextColor(color);
        } else {
            firstLine.setTextColor(color);
        }
        SettingPrefs.saveInt(getContext(), "next_line_color", nextLineColor);
    }

    /**
     * The callback is not yet set here, so the final setLyricSize(true) only sizes the text; the
     * layout pass happens once refreshLyricLayout runs with a callback in place.
     */
    public DesktopLyricView(Context context, ServiceClient playService) {
        super(context);
        background = getResources().getDrawable(R.drawable.desktop_lyric_bg);
        horizontalPadding = AppUtils.dpToPx(getContext(), 10);
        playerService = playService;
        // The inflated layout is added as a child, so the findViewById calls below search it.
        addView(View.inflate(getContext(), R.layout.desktop_lyric_view, null));
        firstLine = findViewById(R.id.lyric_first_line);
        secondLine = findViewById(R.id.lyric_second_line);
        HorizontalSquareColorPicker highLineColorPicker = findViewById(R.id.first_colorPickerView);
        HorizontalSquareColorPicker nextLineColorPicker = findViewById(R.id.second_colorPickerView);
        playPauseButton = findViewById(R.id.desktop_lyric_play_pause);

        playPauseButton.setOnClickListener(this);
        findViewById(R.id.desktop_lyric_lock).setOnClickListener(this);
        findViewById(R.id.desktop_lyric_prev).setOnClickListener(this);
        findViewById(R.id.desktop_lyric_next).setOnClickListener(this);
        findViewById(R.id.desktop_lyric_setting).setOnClickListener(this);
        findViewById(R.id.desktop_lyric_plus).setOnClickListener(this);
        findViewById(R.id.desktop_lyric_minus).setOnClickListener(this);
        highLineColorPicker.setOnColorChangedListener(this::setHighLineColor);
        nextLineColorPicker.setOnColorChangedListener(this::setNextLineColor);

        highLineColor = SettingPrefs.getHighLineColor(getContext());
        nextLineColor = SettingPrefs.getNextLineColor(getContext());
        setLyricSize(true);
    }

    /**
     * Only a highlighted line recolours both lines; otherwise the text changes, currentLine
     * switches to secondLine and the existing colours stay.
     */
    public final void setFirstLineText(String text, boolean isHighLine) {
        firstLine.setText(text);
        currentLine = isHighLine ? firstLine : secondLine;
        if (isHighLine) {
            firstLine.setTextColor(highLineColor);
            secondLine.setTextColor(nextLineColor);
        }
    }

    /**
     * Mirror of setFirstLineText: when this line is highlighted, it takes highLineColor and the
     * first line takes nextLineColor.
     */
    public final void setSecondLineText(String text, boolean isHighLine) {
        secondLine.setText(text);
        currentLine = isHighLine ? secondLine : firstLine;
        if (isHighLine) {
            firstLine.setTextColor(nextLineColor);
            secondLine.setTextColor(highLineColor);
        }
    }

    /**
     * The callback sees each event routed through this panel, while whether to intercept is still
     * decided by the superclass as usual.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (callback != null) {
            callback.onLyricTouch(event);
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (callback != null) {
            callback.onConfigChanged();
        }
    }

    @Override
    public final void onClick(View v) {
        int lyricSize;
        switch (v.getId()) {
            case R.id.desktop_lyric_play_pause:
                if (playerService.isPlaying()) {
                    playerService.play();
                } else {
                    playerService.play();
                }
                break;
            case R.id.desktop_lyric_lock:
                if (callback != null) {
                    callback.onLockRequested();
                }
                break;
            case R.id.desktop_lyric_prev:
                playerService.previous();
                break;
            case R.id.desktop_lyric_next:
                playerService.next();
                break;
            case R.id.desktop_lyric_setting:
                // isShown is also false when the panel or an ancestor is hidden, in which case the
                // tap makes the settings row visible.
                if (findViewById(R.id.desktop_control_bottom2).isShown()) {
                    findViewById(R.id.desktop_control_bottom2).setVisibility(GONE);
                } else {
                    findViewById(R.id.desktop_control_bottom2).setVisibility(VISIBLE);
                }
                break;
            case R.id.desktop_lyric_plus:
                // Levels 0 to 7 step up by one and the text is resized and re-laid out, e.g. level
                // 3 saves 4; at level 8 or any other value the tap returns with nothing saved or
                // resized.
                lyricSize = SettingPrefs.getLyricFontSize(getContext());
                switch (lyricSize) {
                    case 0:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 1);
                        break;
                    case 1:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 2);
                        break;
                    case 2:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 3);
                        break;
                    case 3:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 4);
                        break;
                    case 4:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 5);
                        break;
                    case 5:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 6);
                        break;
                    case 6:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 7);
                        break;
                    case 7:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 8);
                        break;
                    default:
                        return;
                }
                setLyricSize(true);
                break;
            case R.id.desktop_lyric_minus:
                // Levels 1 to 8 step down by one; any other value leaves the saved level as it is.
                // The text size is reapplied either way, but without the layout callback.
                lyricSize = SettingPrefs.getLyricFontSize(getContext());
                switch (lyricSize) {
                    case 1:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 0);
                        break;
                    case 2:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 1);
                        break;
                    case 3:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 2);
                        break;
                    case 4:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 3);
                        break;
                    case 5:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 4);
                        break;
                    case 6:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 5);
                        break;
                    case 7:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 6);
                        break;
                    case 8:
                        SettingPrefs.saveInt(getContext(), "lyric_font_size", 7);
                        break;
                    default:
                        break;
                }
                setLyricSize(false);
                break;
        }
    }

    /**
     * Applies one size to both lines; passing true also asks the callback to re-lay out the lyric.
     */
    private void setLyricSize(boolean layout) {
        // The step saved in onClick is not passed in; the size is read back through
        // FileTextUtils.getLyricFont.
        float size = FileTextUtils.getLyricFont(getContext()).textSize;
        firstLine.setTextSize(size);
        secondLine.setTextSize(size);
        if (layout) {
            refreshLyricLayout();
        }
    }

    public final void refreshLyricLayout() {
        if (callback != null) {
            // Example: a view 720 px wide with 20 px of padding passes 700 as the lyric width.
            callback.layoutLyric(getWidth() - horizontalPadding, firstLine.getPaint());
        }
    }

    public final void hideControls() {
        // Removes the background and hides both control rows, leaving only the lyric lines.
        setBackgroundDrawable(null);
        findViewById(R.id.desktop_control_bottom).setVisibility(View.GONE);
        findViewById(R.id.desktop_control_bottom2).setVisibility(View.GONE);
    }

    public final boolean isControlsShown() {
        // Also false when this panel or one of its ancestors is not visible.
        return findViewById(R.id.desktop_control_bottom).isShown();
    }

    public final void postPlayState(int state) {
        // Posting to the button's queue applies the icon on the UI thread after pending work,
        // whatever thread the state comes from.
        playPauseButton.post(() -> updatePlayIcon(state));
    }

    private void updatePlayIcon(int state) {
        // State 4 shows the pause icon; every other state shows play.
        if (state == 4) {
            playPauseButton.setImageResource(R.drawable.ic_desktop_lyric_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_desktop_lyric_play);
        }
    }

    public final void setCallback(LyricCallback callback) {
        // May be null; every use of the callback in this class is null-checked.
        this.callback = callback;
    }
}
