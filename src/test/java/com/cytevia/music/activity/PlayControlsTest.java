/*
 * Exercises the main screen's play-control row against a playback service set up by the static
 * Harness helpers. setUp works in a fixed order: it resets the harness, builds a two-song library,
 * saves song a's mediaId as the "play_item_id" preference, starts the service, launches
 * MainActivity and then connects a ServiceClient. The tests tap views and idle the looper, so
 * queued work has reached both the service and the row before they assert through the client and
 * the row's text views.
 */
package com.cytevia.music.activity;

import static com.cytevia.music.service.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.lyric.SpectrumFragment;
import com.cytevia.music.model.Music;
import com.cytevia.music.service.ServiceClient;
import com.cytevia.music.util.SettingPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The play-control row of the main screen, and the spectrum on its launch page. */
@RunWith(RobolectricTestRunner.class)
public class PlayControlsTest {

    private List<Music> queue;
    private MainActivity activity;
    private ServiceClient client;

    @Before
    public void setUp() throws Exception {
        reset();
        queue = library(song("a", 10000), song("b", 20000));
        // This is saved before start(), and the first assertions expect the row to open on song
        // "a".
        SettingPrefs.saveString(app(), "play_item_id", queue.get(0).mediaId);
        start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = connect();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Every tap idles the looper afterwards, so callers can check the service state and the row
     * text straight away.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void aSongStartedFromTheSongsPageShowsInTheRow() {
        assertEquals("a", text(R.id.play_title));
        tap(R.id.my_music_wrap);
        ((ListView) activity.findViewById(R.id.local_listview)).performItemClick(null, 1, 1); // "b"
        idle();
        assertEquals(queue.get(1), client.getCurrentSong());
        assertEquals("b", text(R.id.play_title));
        assertEquals("b singer", text(R.id.play_artist));
    }

    @Test
    public void playPausePausesAndResumes() {
        ImageView button = activity.findViewById(R.id.play_pause);
        tap(R.id.play_pause);
        assertTrue(client.isPlaying());
        // The resource the drawable was created from shows which icon the button holds: pause
        // while playing, play while paused.
        assertEquals(R.drawable.ic_mini_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        tap(R.id.play_pause);
        assertFalse(client.isPlaying());
        assertEquals(R.drawable.ic_mini_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        tap(R.id.play_pause);
        assertTrue(client.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveAndTheRowFollows() {
        tap(R.id.play_next);
        assertEquals(queue.get(1), client.getCurrentSong());
        assertEquals("b", text(R.id.play_title));
        tap(R.id.play_prev);
        assertEquals("a", text(R.id.play_title));
    }

    @Test
    public void theModeButtonCyclesThePlayModeAndTheSongEndFollowsIt() {
        String[] names = activity.getResources().getStringArray(R.array.play_modes);
        assertEquals(names[0], text(R.id.play_mode));
        // The modes wrap as i % 4, so six taps run 1 2 3 0 1 2 and end on mode 2, the one the
        // comment below calls repeat one. names[i % 4] is the label the row should show.
        for (int i = 1; i <= 6; i++) { // 1 2 3 0 1 2
            tap(R.id.play_mode);
            assertEquals(i % 4, client.getPlayMode());
            assertEquals(names[i % 4], text(R.id.play_mode));
        }
        tap(R.id.play_pause);
        // 10500 is just past the 10000 given as song a's length. The song has therefore ended, and
        // under repeat one it should restart instead of moving on to b.
        idleFor(10500);
        // repeat one: the first song starts over instead of moving on
        assertEquals(queue.get(0), client.getCurrentSong());
        assertTrue(client.isPlaying());
    }

    @Test
    public void theLaunchPageSpectrumRunsWithoutASwipe() {
        // Granting RECORD_AUDIO and starting playback before building a second MainActivity lets
        // that screen's launch page create its visualizer with no swipe to the page.
        shadowOf(app()).grantPermissions("android.permission.RECORD_AUDIO");
        client.play();
        idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof SpectrumFragment) {
                // The private "visualizer" field is read by reflection, and a non-null value
                // counts as the spectrum running.
                assertNotNull(ReflectionHelpers.getField(page, "visualizer"));
                return;
            }
        }
        throw new AssertionError("no spectrum page");
    }
}
