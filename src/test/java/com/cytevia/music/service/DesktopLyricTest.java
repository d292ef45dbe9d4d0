/*
 * Drives the floating lyric window end to end under Robolectric. A song with a five-line LRC file
 * is restored as the current item, the playback service starts, a client binds, and the app is
 * reported in the background so the overlay attaches. The steps then read the two lyric rows, play
 * from the view's own button, drag the window, tap to show the controls, change font size and
 * colours, and lock and unlock the window. After each step the saved settings, layout flags or
 * broadcasts are checked. Every step shares one service, controller and view, so later checks
 * depend on the position and play state left by earlier ones.
 */
package com.cytevia.music.service;

import static com.cytevia.music.service.Harness.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.model.Music;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.view.DesktopLyricView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class DesktopLyricTest {

    /**
     * Builds one touch at a fixed x of 20 and the given y, stamps both down and event time with
     * the current uptime, and dispatches it straight to the view.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 20, y, 0));
    }

    /**
     * Casts whatever view the id names to TextView, so a different view type would throw
     * ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void overlayShowsLinesMovesLocksAndControlsPlayback() throws Exception {
        // Reset also goes offline, which leaves the .lrc written below as the only lyric source
        // here.
        reset();
        // 20 s long, so the last lyric line at 14 s and the 5.5 s of play below both fall inside
        // the song.
        Music song = song("a", 20000);
        try (FileWriter lrc = new FileWriter(new File(app().getCacheDir(), "a.lrc"))) {
            // Lines start at 0, 5, 10, 12 and 14 s.
            lrc.write("[00:00.00]one\n[00:05.00]two\n[00:10.00]three\n[00:12.00]four\n[00:14.00]five\n");
        }
        library(song);
        // The service restores the song saved under this key as its current item when it starts.
        SettingPrefs.saveString(app(), "play_item_id", song.mediaId);
        MusicPlaybackService service = start();
        ServiceClient client = connect();
        // Polls up to 40 times, 50 ms apart (about 2 s), for lyrics loaded off the main thread;
        // idle delivers what that work posted. No assertion follows, so a timeout only shows up in
        // the text checks below.
        for (int i = 0; i < 40 && (client.getLyrics() == null || client.getLyrics().isEmpty()); i++) {
            Thread.sleep(50);
            idle();
        }
        inBackground();
        // Toggle 1 is the shown, unlocked state; the background broadcast that follows is what
        // attaches the view.
        SettingPrefs.saveInt(app(), "desktop_lyric_toggle", 1);
        send("com.cytevia.music.APP_IN_BACKGROUND");
        DesktopLyricController controller = service.mediaSessionHolder.floatingWindow;
        DesktopLyricView view = controller.lyricView;
        // Before playback the first row holds the first line and the second row the next one.
        assertEquals("one", text(view, R.id.lyric_first_line));
        assertEquals("two", text(view, R.id.lyric_second_line));

        view.findViewById(R.id.desktop_lyric_play_pause).performClick(); // plays
        // 5.5 s of looper time passes the 5 s mark, so the current line becomes "two".
        idleFor(5500);
        assertTrue(client.isPlaying());
        // "two" stays on the second row while the first row takes the upcoming "three": the row
        // holding the current line keeps it and the other row moves on.
        assertEquals("three", text(view, R.id.lyric_first_line));
        assertEquals("two", text(view, R.id.lyric_second_line));

        // The expected saved position is relative to this starting y.
        int y = controller.layoutParams.y;
        // A 60-pixel drag downward from y 100 to 160; on release the new y is saved, so the stored
        // value is y + 60.
        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_MOVE, 160);
        touch(view, MotionEvent.ACTION_UP, 160);
        assertEquals(y + 60, app().getSharedPreferences("setting", 0).getInt("desktop_lyric_position", 0));

        // Down and up at the same point count as a tap, which brings up the control bar.
        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_UP, 100);
        assertTrue(view.isControlsShown());
        // This second click pauses because the first one left the song playing.
        view.findViewById(R.id.desktop_lyric_play_pause).performClick(); // pauses
        idle();
        assertFalse(client.isPlaying());

        view.findViewById(R.id.desktop_lyric_setting).performClick();
        view.findViewById(R.id.desktop_lyric_plus).performClick();
        // One plus gives 5 and two minuses then give 3, so each click moves the saved size by one
        // from a start of 4.
        assertEquals(5, SettingPrefs.getLyricFontSize(app()));
        view.findViewById(R.id.desktop_lyric_minus).performClick();
        view.findViewById(R.id.desktop_lyric_minus).performClick();
        assertEquals(3, SettingPrefs.getLyricFontSize(app()));
        // A single press at y 0 on each picker is enough to store a colour; only that both saved
        // colours are non-zero is checked.
        touch(view.findViewById(R.id.first_colorPickerView), MotionEvent.ACTION_DOWN, 0);
        touch(view.findViewById(R.id.second_colorPickerView), MotionEvent.ACTION_DOWN, 0);
        assertTrue(SettingPrefs.getHighLineColor(app()) != 0 && SettingPrefs.getNextLineColor(app()) != 0);

        // Locking moves the toggle to 2, makes the window pass touches through with
        // FLAG_NOT_TOUCHABLE, and broadcasts the lock notice.
        view.findViewById(R.id.desktop_lyric_lock).performClick();
        idle();
        assertEquals(2, SettingPrefs.getDesktopLyricToggle(app()));
        assertTrue((controller.layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertTrue(sent("com.cytevia.music.NOTIFY_LYRIC_LOCK"));
        send("com.cytevia.music.NOTIFY_LYRIC_TOGGLE"); // the notification unlocks
        // The toggle returns to 1 and the flag is cleared, so the window takes touches again.
        assertEquals(1, SettingPrefs.getDesktopLyricToggle(app()));
        assertEquals(0, controller.layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
