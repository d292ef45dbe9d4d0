/*
 * Tests MainActivity on a started playback service. Song "a" (10 s) has a six-line lrc at 0, 2, 5,
 * 7, 8 and 9 s, and song "b" lasts 20 s. play_item_id points at "a" so the service restores it.
 * Each test launches the activity, waits until the client reports lyrics, and then checks the
 * lyric pages, the popup menu, the playlist dialog, the "me" page counts or the overlay permission
 * request.
 */
package com.cytevia.music.activity;

import static com.cytevia.music.service.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.activity.scan.ScanActivity;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.Playlist;
import com.cytevia.music.service.ServiceClient;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.view.LyricView;

import host.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private List<Music> queue;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        reset();
        Music a = song("a", 10000);
        try (FileWriter lrc = new FileWriter(a.data.replace(".mp3", ".lrc"))) {
            lrc.write("[00:00.00]first line\n[00:02.00]second line\n[00:05.00]third line\n[00:07.00]fourth line\n[00:08.00]fifth line\n[00:09.00]last line\n");
        }
        queue = library(a, song("b", 20000));
        // The saved media id makes the service start with the first song as its current one.
        SettingPrefs.saveString(app(), "play_item_id", queue.get(0).mediaId);
        start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForLyrics();
    }

    /** The lyric file is read on its own thread, then handed over on the main looper. */
    private void waitForLyrics() throws InterruptedException {
        ServiceClient client = connect();
        // await blocks until the client reports lyrics, and idleFor then lets the main looper
        // deliver them to the views.
        await(() -> client.getLyrics() != null);
        idleFor(250);
    }

    private int fullLyricLine() {
        LyricView view = activity.findViewById(R.id.full_lyric_view);
        // The full lyric view's current line is private, so it is read by reflection.
        return ReflectionHelpers.getField(view, "currentIndex");
    }

    @Test
    public void launchBindsTheServiceAndTheLyricPagesFollowPlayback() throws Exception {
        ((ViewPager) activity.findViewById(R.id.lyric_pager)).setCurrentItem(1);
        // Page 1 of the lyric pager is the two-line view.
        idle();
        TextView first = activity.findViewById(R.id.lyric_first_line);
        // At position 0 the first line is current and drawn in the highlight colour from the
        // settings.
        assertEquals("first line", first.getText().toString());
        assertEquals(SettingPrefs.getHighLineColor(app()), first.getCurrentTextColor());

        ServiceClient client = connect();
        client.play();
        // At 5500 ms the 5 s line is current and the 7 s line follows, so the two-line view shows
        // the third and fourth lines, and the full view's index is 2.
        client.seekTo(5500);
        idleFor(400);
        assertEquals("third line", first.getText().toString());
        assertEquals("fourth line", ((TextView) activity.findViewById(R.id.lyric_second_line)).getText().toString());

        ((ViewPager) activity.findViewById(R.id.lyric_pager)).setCurrentItem(2);
        idleFor(400);
        assertEquals(2, fullLyricLine());
    }

    @Test
    public void theNextSongsLyricsShowOnTheTwoLinePage() throws Exception {
        try (FileWriter lrc = new FileWriter(queue.get(1).data.replace(".mp3", ".lrc"))) {
            // Song b's lyrics are written after setup, with "b one" current from 0 to 4 s.
            lrc.write("[00:00.00]b one\n[00:04.00]b two\n[00:06.00]b three\n[00:08.00]b four\n[00:09.00]b five\n");
        }
        ((ViewPager) activity.findViewById(R.id.lyric_pager)).setCurrentItem(1); // "first line" until 2 s
        idle();
        connect().next();
        waitForLyrics(); // still within the old line's 0-2 s
        assertEquals("b one", ((TextView) activity.findViewById(R.id.lyric_first_line)).getText().toString());
    }

    @Test
    public void draggingTheFullLyricSeeksToTheLine() {
        ((ViewPager) activity.findViewById(R.id.lyric_pager)).setCurrentItem(2);
        // Page 2 is the full lyric view.
        idleFor(400);
        LyricView view = activity.findViewById(R.id.full_lyric_view);
        long now = SystemClock.uptimeMillis();
        // Dragging up from y 400 to y 100 in 20-pixel steps scrolls the full lyric, and releasing
        // seeks playback to the line that ends up selected.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 400, 0));
        for (int y = 380; y >= 100; y -= 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 100, 0));
        idle();
        int line = fullLyricLine();
        assertTrue(line > 0);
        assertEquals(new int[]{0, 2000, 5000, 7000, 8000, 9000}[line], connect().getPosition());
    }

    @Test
    public void navigationMenuOpensScanSkinsEffectsAndSettings() {
        // Menu item i must open screens[i], so this order follows the popup menu's item order.
        Class<?>[] screens = {ScanActivity.class, SkinActivity.class, AudioEffect.class, SettingsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            activity.findViewById(R.id.main_menu).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // Calls the popup's click listener directly through its shadow instead of tapping the
            // item.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void playlistDialogPlaysTheTappedSong() {
        activity.showPlaylistDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.playlist_listview);
        // Row 1 is song b, which must become the current song and be playing.
        shadowOf(list).performItemClick(1);
        idle();
        ServiceClient client = connect();
        assertEquals(queue.get(1), client.getCurrentSong());
        assertTrue(client.isPlaying());
    }

    @Test
    public void mePageCountsSongsFavouritesAndPlaylists() throws Exception {
        // Song b is saved as a favourite and one playlist is created, so the page should show two
        // songs, one favourite and one playlist.
        Music favourite = queue.get(1);
        favourite.favourite = 1;
        MusicManager.getInstance().saveMusic(app(), favourite);
        Playlist playlist = new Playlist();
        playlist.playlistId = "9";
        playlist.name = "Road";
        MusicManager.getInstance().createPlaylist(app(), playlist);
        SettingPrefs.saveBoolean(app(), "scanSmallMusic", false);
        MediaStoreProvider.folder = new File(queue.get(0).data).getParentFile();
        // The media provider is pointed at the folder holding both songs and registered under the
        // "media" authority.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        for (Music song : queue) {
            // Durations are registered for the files the provider lists.
            ShadowMediaMetadataRetriever.addMetadata(song.data, MediaMetadataRetriever.METADATA_KEY_DURATION, song.duration);
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView songs = main.findViewById(R.id.music_num);
        // The counts fill in asynchronously, so the test waits until the song count leaves "0".
        await(() -> !"0".contentEquals(songs.getText()));
        assertEquals("2", ((TextView) main.findViewById(R.id.music_num)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.favourite_num)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.playlist_num)).getText().toString());
    }

    @Test
    public void drawOverlayExtraAsksForThePermission() {
        shadowOf(app()).grantPermissions("android.permission.RECORD_AUDIO"); // or the spectrum page asks after it
        // Launching with draw_overlay set to true must open the overlay permission settings.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("draw_overlay", true)).setup().get();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        // getNextStartedActivity removes the start it returns, so the second check sees a new
        // request made by onNewIntent.
        main.onNewIntent(new Intent().putExtra("draw_overlay", true));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
    }
}
