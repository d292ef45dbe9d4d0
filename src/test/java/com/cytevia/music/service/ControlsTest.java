/*
 * Drives playback through the headset button, the quick-settings tile, the home-screen widget and
 * the volume dialog. setUp resets the harness, adds three songs to the library, saves the second
 * as the current song and starts the playback service. Each control's input goes in, the tests
 * wait for tap counting or idle the looper, and then they check the service's binder, the
 * broadcasts sent or the started activities.
 */
package com.cytevia.music.service;

import static com.cytevia.music.service.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cytevia.music.R;
import com.cytevia.music.activity.MainActivity;
import com.cytevia.music.dialog.VolumeDialog;
import com.cytevia.music.model.Music;
import com.cytevia.music.util.SettingPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private List<Music> queue;
    private MusicPlaybackService service;

    @Before
    public void setUp() throws Exception {
        reset();
        // Songs a, b and c are 10, 20 and 30 seconds long; saving b's media id makes the service
        // start on b.
        queue = library(song("a", 10000), song("b", 20000), song("c", 30000));
        SettingPrefs.saveString(app(), "play_item_id", queue.get(1).mediaId);
        service = start();
    }

    private static String lastBroadcast() {
        // Returns the action of the most recent broadcast the application sent.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    /** Headset hook: 1 press play/pause, 2 next, 3 previous; only the key-down counts. */
    @Test
    public void headsetHookPressesAreCounted() throws Exception {
        RemoteControlReceiver receiver = new RemoteControlReceiver();
        Intent down = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        Intent up = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        String[] expected = {"com.cytevia.music.NOTIFY_PLAY_PAUSE", "com.cytevia.music.NOTIFY_NEXT",
                "com.cytevia.music.NOTIFY_PRE"};
        // For n from 1 to 3, n down/up pairs are sent, and waitTaps lets the press count settle
        // into a single command.
        for (int presses = 1; presses <= 3; presses++) {
            int before = shadowOf(app()).getBroadcastIntents().size();
            for (int i = 0; i < presses; i++) {
                receiver.onReceive(app(), down);
                receiver.onReceive(app(), up);
            }
            waitTaps();
            // Each round adds exactly one broadcast, however many presses it held.
            assertEquals(before + 1, shadowOf(app()).getBroadcastIntents().size());
            assertEquals(expected[presses - 1], lastBroadcast());
        }
    }

    @Test
    public void tileShowsTheSongAndTapsControlPlayback() throws Exception {
        // Idling after onStartListening lets the tile show the current song's title.
        GreenMusicTileService tile = Robolectric.buildService(GreenMusicTileService.class).create().get();
        tile.onStartListening();
        idle();
        assertEquals("b", tile.getQsTile().getLabel().toString());
        // One tap plays and also sends NOTIFY_CLOSE.
        tile.onClick();
        waitTaps();
        assertTrue(service.binder.isPlaying());
        assertTrue(sent("com.cytevia.music.NOTIFY_CLOSE"));
        // Two taps step to the next song, c, and the tile's label follows.
        tile.onClick();
        tile.onClick();
        waitTaps();
        assertEquals(queue.get(2), service.binder.getCurrentSong());
        assertEquals("c", tile.getQsTile().getLabel().toString());
        // Three taps go back to the previous song, b.
        tile.onClick();
        tile.onClick();
        tile.onClick();
        idle();
        assertEquals(queue.get(1), service.binder.getCurrentSong());
    }

    @Test
    public void tileWithoutASongOpensTheLauncher() throws Exception {
        // An empty playlist leaves the tile no song, so a tap opens MainActivity.
        service.binder.setPlaylist(new java.util.ArrayList<>(), 0);
        GreenMusicTileService tile = Robolectric.buildService(GreenMusicTileService.class).create().get();
        tile.onStartListening();
        idle();
        tile.onClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Skips started services until it finds an intent carrying the flag_appwidget extra, the
     * widget's command for the service.
     */
    private Intent nextWidgetCommand() {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();
        } while (!intent.hasExtra("flag_appwidget"));
        return intent;
    }

    @Test
    public void widgetShowsTheCoverAndTapsControlPlayback() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        int id = shadowOf(manager).createWidget(GreenMusicWidgetProvider.class, R.layout.appwidget_layout);
        // Passing the provider's update intent to onStartCommand lets the service draw the widget;
        // each call below gets a higher start id.
        service.onStartCommand(nextWidgetCommand(), 0, 1); // the provider's update
        idle();
        View cover = shadowOf(manager).getViewFor(id).findViewById(R.id.appwidget_singer_cover);
        assertNotNull(((ImageView) cover).getDrawable());

        // A cover click sends a widget command that the test hands to the service, and one click
        // plays.
        cover.performClick();
        service.onStartCommand(nextWidgetCommand(), 0, 2);
        waitTaps();
        assertTrue(service.binder.isPlaying());
        // Two more clicks, counted as a double tap, move playback to song c.
        for (int i = 0; i < 2; i++) {
            cover.performClick();
            service.onStartCommand(nextWidgetCommand(), 0, 3 + i);
        }
        waitTaps();
        assertEquals(queue.get(2), service.binder.getCurrentSong());
    }

    @Test
    public void volumeDialogFollowsTheMusicStream() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        VolumeDialog dialog = new VolumeDialog(app());
        SeekBar bar = dialog.findViewById(R.id.volume_seekbar);
        // Moving the seek bar sets the music stream volume to the same value.
        bar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        dialog.show();
        // The dialog applies the key itself and keeps it from the system, which would step again later.
        assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(4, bar.getProgress());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
