/*
 * Shows lyrics in a floating two-line window drawn over other apps and keeps it in step with
 * playback through a bound ServiceClient. show() builds the collaborators once in initViews,
 * recomputes the window parameters from saved settings and adds the view, while hide() unbinds and
 * removes it. Once connected, the playback listener receives the lyric list, progress and play
 * state, and LyricSearcher picks the current sentence: even indexes go on the first line and odd
 * ones on the second, with the following sentence on the other line. Dragging moves the window
 * vertically and saves its offset, a tap toggles controls that a delayed task hides again, and a
 * long press closes the window.
 */
package com.cytevia.music.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.cytevia.music.R;
import com.cytevia.music.activity.MainActivity;
import com.cytevia.music.lyric2.LyricParser;
import com.cytevia.music.lyric2.LyricSearcher;
import com.cytevia.music.model.Sentence;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.PermissionUtils;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.ToastUtils;
import com.cytevia.music.view.DesktopLyricView;

import java.util.List;

public final class DesktopLyricController implements View.OnTouchListener,
        DesktopLyricView.LyricCallback {

    Context context;
    WindowManager windowManager;
    DesktopLyricView lyricView;
    LayoutParams layoutParams;
    private HideControlsTask hideTask;
    private GestureDetector gestureDetector;
    ServiceClient playbackManager;
    private List<Sentence> lyrics;
    private LyricSearcher lyricTracker;
    private float lastTouchY;

    private PlaybackAdapter lyricCallback = new PlaybackAdapter() {
        // Searches again only when progress leaves the range from lyricTracker.time (inclusive) to
        // nextTime (exclusive), so ticks within one sentence change nothing on screen.
        @Override
        public void onProgressChanged(int progress, int max) {
            // The current sentence alternates between the first and second line
            if (lyrics != null && lyrics.size() > 0 &&
                    (progress < lyricTracker.time || progress >= lyricTracker.nextTime)) {
                lyricTracker.search(lyrics, progress);
                int index = lyricTracker.hitPos;
                if (index % 2 == 0) {
                    lyricView.setFirstLineText(lyrics.get(index).lyric, true);
                    // The last sentence has nothing after it, so the other line is blanked. With 5
                    // sentences, index 4 puts sentence 4 on the first line and "" on the second,
                    // while index 3 puts sentence 3 on the second line and sentence 4 on the
                    // first.
                    lyricView.setSecondLineText(index < lyrics.size() - 1 ? lyrics.get(index + 1).lyric : "", false);
                } else {
                    lyricView.setSecondLineText(lyrics.get(index).lyric, true);
                    lyricView.setFirstLineText(index < lyrics.size() - 1 ? lyrics.get(index + 1).lyric : "", false);
                }
            }
        }

        @Override
        public void onLyricsLoaded(String rawLyric, List<Sentence> lyrics) {
            // Both lines are cleared and the tracker reset before the list is replaced, so text
            // from the previous song never lingers. With a null or empty list the no-lyrics tip
            // shows and onProgressChanged does nothing.
            lyricView.setFirstLineText("", true);
            lyricView.setSecondLineText("", false);
            lyricTracker.reset();
            DesktopLyricController.this.lyrics = lyrics;
            if (DesktopLyricController.this.lyrics != null && DesktopLyricController.this.lyrics.size() > 0) {
                lyricView.findViewById(R.id.lyric_none_tip).setVisibility(View.INVISIBLE);
                // Posted, so the layout refresh runs later on the view's message queue rather than
                // inside this callback.
                lyricView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLyricLayout();
                    }
                });
            } else {
                lyricView.findViewById(R.id.lyric_none_tip).setVisibility(View.VISIBLE);
            }
        }

        private void refreshLyricLayout() {
            lyricView.refreshLyricLayout();
        }

        @Override
        public void onPlayStateChanged(int state) {
            lyricView.postPlayState(state);
        }
    };

    /**
     * On connect, the listener is registered and then seeded with the current lyrics and play
     * state. The progress step repeats onProgressChanged's logic for the current position, so the
     * right sentence appears without waiting for the next progress event.
     */
    private ServiceClient.ServiceCallback connectionCallback = new ServiceClient.ServiceCallback() {
        @Override
        public void onConnected() {
            playbackManager.addListener(lyricCallback);
            lyricCallback.onLyricsLoaded(null, playbackManager.getLyrics());
            lyricCallback.onPlayStateChanged(playbackManager.getState());
            int progress = playbackManager.getPosition();
            if (lyrics != null && lyrics.size() > 0 &&
                    (progress < lyricTracker.time || progress >= lyricTracker.nextTime)) {
                lyricTracker.search(lyrics, progress);
                int index = lyricTracker.hitPos;
                if (index % 2 == 0) {
                    lyricView.setFirstLineText(lyrics.get(index).lyric, true);
                    lyricView.setSecondLineText(index < lyrics.size() - 1 ? lyrics.get(index + 1).lyric : "", false);
                } else {
                    lyricView.setSecondLineText(lyrics.get(index).lyric, true);
                    lyricView.setFirstLineText(index < lyrics.size() - 1 ? lyrics.get(index + 1).lyric : "", false);
                }
            }
        }
    };

    /**
     * Only the context and window manager are kept here; everything else is created lazily by
     * initViews when show() runs.
     */
    public DesktopLyricController(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Each collaborator is created once and reused across show/hide cycles, but bind runs on every
     * call, because hide() unbinds the client. lyricView is built last because it takes the
     * client.
     */
    final void initViews() {
        if (hideTask == null) {
            hideTask = new HideControlsTask();
        }

        if (lyricTracker == null) {
            lyricTracker = new LyricSearcher();
        }

        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(context, new GestureHandler());
        }

        if (playbackManager == null) {
            playbackManager = new ServiceClient(context);
        }
        playbackManager.bind(connectionCallback);

        if (lyricView == null) {
            lyricView = new DesktopLyricView(context, playbackManager);
            lyricView.setCallback(this);
            lyricView.setOnTouchListener(this);
        }
    }

    /**
     * The width uses the shorter screen side, so the window is equally wide in portrait and
     * landscape: 1080x2340 gives 1080 minus the 16 dp margin.
     */
    final void updateLayoutParams() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        int width = screenWidth - AppUtils.dpToPx(context, 16);

        int toggleValue = SettingPrefs.getDesktopLyricToggle(context);
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // A toggle of 2 is the locked state written by onLockRequested, so a locked window stays
        // untouchable after being shown again.
        if (toggleValue == 2) {
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        int type;
        // API 26 and up uses TYPE_APPLICATION_OVERLAY, 19 to 24 uses TYPE_TOAST, and 25 (above N
        // but below O) as well as anything before 19 use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                type = LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                type = LayoutParams.TYPE_TOAST;
            } else {
                type = LayoutParams.TYPE_PHONE;
            }
        } else {
            type = LayoutParams.TYPE_PHONE;
        }
        layoutParams = new LayoutParams(width, LayoutParams.WRAP_CONTENT,
                type, flags, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.y = context.getSharedPreferences("setting", Context.MODE_PRIVATE)
                .getInt("desktop_lyric_position", 0);
        // A saved 0 reads the same as no saved value, so the window then starts 50 dp below the
        // top.
        if (layoutParams.y == 0) {
            layoutParams.y = AppUtils.dpToPx(context, 50);
        }
    }

    /**
     * Without overlay permission nothing is shown; MainActivity is opened with the draw_overlay
     * extra instead. An attached view is removed before adding, because adding it twice throws,
     * and isAttachedToWindow is guarded since it needs API 19.
     */
    public void show() {
        if (PermissionUtils.canDrawOverlays(context)) {
            initViews();
            updateLayoutParams();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                    lyricView.isAttachedToWindow()) {
                windowManager.removeView(lyricView);
            }
            windowManager.addView(lyricView, layoutParams);
        } else {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("draw_overlay", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    public void hide() {
        if (playbackManager != null) {
            // A client that has not connected yet is unbound too; a window already removed is
            // left alone, because removing a detached view throws.
            playbackManager.removeListener(lyricCallback);
            playbackManager.unbind();
        }
        if (lyricView != null && lyricView.isAttachedToWindow()) {
            lyricView.hideControls();
            windowManager.removeView(lyricView);
        }
    }

    @Override
    public void onLockRequested() {
        // The flags are replaced rather than extended, leaving the window non-focusable and
        // untouchable. Saving 2 keeps it locked on the next show, and the broadcast tells other
        // components the toggle changed.
        layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager.updateViewLayout(lyricView, layoutParams);
        lyricView.hideControls();
        SettingPrefs.saveInt(context, "desktop_lyric_toggle", 2);
        context.sendBroadcast(new Intent("com.cytevia.music.NOTIFY_LYRIC_LOCK"));
        ToastUtils.showToast(context, context.getString(R.string.desktop_lyric_lock));
    }

    @Override
    public void layoutLyric(int width, Paint paint) {
        if (lyrics != null) {
            // Hands the current sentence list, the available width and the paint to
            // LyricParser.splitLongLines; before any list arrives this does nothing.
            LyricParser.splitLongLines(lyrics, width, paint);
        }
    }

    @Override
    public void onConfigChanged() {
        // A full hide and show rebuilds the layout parameters from the new display metrics and
        // binds the client again.
        hide();
        show();
    }

    @Override
    public void onLyricTouch(MotionEvent event) {
        // Touches on the controls cancel the pending auto-hide while a finger is down and re-arm
        // it 5 seconds after release, as long as the controls are still visible.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lyricView.removeCallbacks(hideTask);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (lyricView.isControlsShown()) {
                    lyricView.postDelayed(hideTask, 5000);
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because they stay fixed while the window itself
                // moves under the finger.
                lastTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // The offset is saved on release, so the next updateLayoutParams restores it.
                SettingPrefs.saveInt(context, "desktop_lyric_position", layoutParams.y);
                if (lyricView.isControlsShown()) {
                    lyricView.postDelayed(hideTask, 5000);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float currentY = event.getRawY();
                // y moves by whole pixels; lastTouchY advances by the same whole amount, so with
                // a delta of 2.7 the 0.7 left over counts in the next move.
                layoutParams.y += (int) (currentY - lastTouchY);
                lastTouchY += (int) (currentY - lastTouchY);
                windowManager.updateViewLayout(lyricView, layoutParams);
                break;
        }
        // Every event also goes to the gesture detector, and its result becomes the return value,
        // so taps and long presses are handled alongside dragging.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * A single tap hides visible controls or shows them with the view's background; if they end up
     * shown, a hide is scheduled after 6 seconds.
     */
    final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            DesktopLyricView view = lyricView;
            if (view.findViewById(R.id.desktop_control_bottom).isShown()) {
                view.hideControls();
            } else {
                view.setBackgroundDrawable(view.background);
                view.findViewById(R.id.desktop_control_bottom).setVisibility(View.VISIBLE);
            }
            if (lyricView.isControlsShown()) {
                lyricView.postDelayed(hideTask, 6000);
            }
            return true;
        }

        /**
         * A long press closes the window, stores toggle 0 and broadcasts the change so other
         * components can update.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            hide();
            SettingPrefs.saveInt(context, "desktop_lyric_toggle", 0);
            context.sendBroadcast(new Intent("com.cytevia.music.NOTIFY_LYRIC_LOCK"));
            ToastUtils.showToast(context, context.getString(R.string.desktop_lyric_close));
        }
    }

    /**
     * A single instance is reused, so removeCallbacks(hideTask) can cancel every pending post of
     * it.
     */
    final class HideControlsTask implements Runnable {
        @Override
        public void run() {
            lyricView.hideControls();
        }
    }
}
