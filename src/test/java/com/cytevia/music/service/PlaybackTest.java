/*
 * Runs the playback service over a restored queue of three short songs (10, 20 and 30 s), with the
 * second one saved as current. Each case starts from a reset and a fresh service. One case drives
 * playback through a bound client, one calls the service's binder directly to walk the four play
 * modes, and one makes a file fail to open. Timing relies on advancing the main looper's clock
 * with idleFor, not on real waiting.
 */
package com.cytevia.music.service;

import static com.cytevia.music.service.Harness.*;
import static org.junit.Assert.*;

import com.cytevia.music.database.MusicManager;
import com.cytevia.music.database.QueryTypes;
import com.cytevia.music.model.Music;
import com.cytevia.music.util.SettingPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Kept in the order the play history stores it, which is the order the service restores.
     */
    private List<Music> queue;
    private MusicPlaybackService service;

    @Before
    public void setUp() throws IOException {
        reset();
        queue = library(song("a", 10000), song("b", 20000), song("c", 30000));
        // The second song becomes the current item when the service starts.
        SettingPrefs.saveString(app(), "play_item_id", queue.get(1).mediaId);
        service = start();
    }

    @Test
    public void restoredQueuePlaysPausesSeeksAndSkips() {
        // Set by the bind callback; checking it after idle shows the connection is delivered
        // through the main looper.
        boolean[] connected = {false};
        ServiceClient client = new ServiceClient(app());
        client.bind(() -> connected[0] = true);
        idle();
        assertTrue(connected[0]);
        assertEquals(queue, client.getPlaylist());
        assertEquals(queue.get(1), client.getCurrentSong());
        // Before any play the state is 0.
        assertEquals(0, client.getState());

        List<Integer> ticks = new ArrayList<>();
        client.addListener(new PlaybackAdapter() {
            @Override
            public void onProgressChanged(int position, int duration) {
                ticks.add(position);
            }
        });
        client.play();
        idle();
        assertTrue(client.isPlaying());
        // Cleared after play begins so only ticks from the next second are counted.
        ticks.clear();
        idleFor(1000);
        // One second of looper time must bring at least four progress callbacks, with a growing
        // position.
        assertTrue(ticks.size() >= 4 && ticks.get(ticks.size() - 1) > ticks.get(0));

        // 15 s lies inside the current song's 20 s.
        client.seekTo(15000);
        idle();
        assertTrue(client.getPosition() >= 15000);
        client.pause();
        idle();
        assertFalse(client.isPlaying());
        // After a pause the state is 5, unlike the 0 seen before the first play.
        assertEquals(5, client.getState());
        client.play();
        idle();
        // Resuming keeps the position reached by the seek.
        assertTrue(client.getPosition() >= 15000 && client.isPlaying());

        client.next();
        idle();
        assertEquals(queue.get(2), client.getCurrentSong());
        assertTrue(client.isPlaying());
        client.previous();
        idle();
        assertEquals(queue.get(1), client.getCurrentSong());
    }

    /** What happens when the last song of the list ends, for each play mode. */
    @Test
    public void playModesAtTheEndOfTheList() {
        // The service's binder field is used directly, with no client in between.
        MusicPlaybackService.PlaybackBinder player = service.binder;
        Music last = queue.get(2);
        // Modes 0 to 3 in turn on one service; each round starts the 30 s last song and lets 30.5
        // s pass so it ends.
        for (int mode = 0; mode < 4; mode++) {
            player.setPlayMode(mode);
            player.playSong(last);
            idle();
            assertTrue(player.isPlaying());
            idleFor(30500);
            Music now = player.getCurrentSong();
            switch (mode) {
                case 0: // list: stops on the last song
                    assertFalse(player.isPlaying());
                    assertEquals(last, now);
                    break;
                case 1: // random: any song of the list plays on
                    assertTrue(player.isPlaying() && queue.contains(now));
                    break;
                case 2: // repeat one: the same song again
                    assertTrue(player.isPlaying());
                    assertEquals(last, now);
                    break;
                case 3: // loop: back to the first
                    assertTrue(player.isPlaying());
                    assertEquals(queue.get(0), now);
                    break;
            }
            // Each round pauses so the next mode starts from a stopped player.
            player.pause();
            idle();
        }
        // The last mode set, 3, is the one left saved under play_mode.
        assertEquals(3, app().getSharedPreferences("setting", 0).getInt("play_mode", -1));
    }

    @Test
    public void unreadableFileIsDroppedFromLibraryAndQueue() {
        Music bad = queue.get(0);
        // Opening that file's data source now throws, as an unreadable file would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.data), new IOException("unreadable"));
        ServiceClient client = connect();
        client.playSong(bad);
        idle();
        // The failing song leaves both the queue and the library, which drops from three songs to
        // two.
        assertFalse(client.getPlaylist().contains(bad));
        assertEquals(2, MusicManager.getInstance().queryMusic(app(), null, QueryTypes.Scope.MUSIC).size());
    }
}
