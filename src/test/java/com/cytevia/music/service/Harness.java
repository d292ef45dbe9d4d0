package com.cytevia.music.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cytevia.music.TestSupport;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.database.PlayHistoryDao;
import com.cytevia.music.model.Music;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Songs on disk, a library with play history, and a started playback service the clients bind to. */
public final class Harness {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears singletons and the process-wide "queue restored" flag; goes offline so no cover or lyric is fetched. */
    public static void reset() {
        TestSupport.resetSingletons();
        ServiceClient.playlistLoaded = false;
        NowPlaying.getInstance().clear();
        ShadowConnectivityManager cm = Shadow.extract(app().getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(null);
    }

    /** A small real file the player can open, registered with the MediaPlayer shadow. */
    public static Music song(String name, int durationMs) throws IOException {
        File file = new File(app().getCacheDir(), name + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        Music music = new Music();
        music.title = name;
        music.artist = name + " singer";
        music.album = "album";
        music.data = file.getAbsolutePath();
        music.size = file.length();
        music.duration = String.valueOf(durationMs);
        music.mediaId = music.size + music.duration;
        return music;
    }

    /** Puts the songs in the library and the play history; returns the history in its stored order. */
    public static List<Music> library(Music... songs) {
        MusicManager.getInstance().addMusics(app(), new HashSet<>(Arrays.asList(songs)));
        PlayHistoryDao.saveHistory(app(), Arrays.asList(songs));
        return PlayHistoryDao.getPlayHistory(app()).musics;
    }

    /**
     * Robolectric hands bindService the binder registered at bind time, and the service binds
     * itself (session, widget) in onCreate: so a binder of the same service is registered first.
     */
    public static MusicPlaybackService start() {
        ServiceController<MusicPlaybackService> controller = Robolectric.buildService(MusicPlaybackService.class);
        MusicPlaybackService service = controller.get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MusicPlaybackService.class), service.new PlaybackBinder());
        controller.create();
        idle();
        return service;
    }

    public static ServiceClient connect() {
        ServiceClient client = new ServiceClient(app());
        client.bind(null);
        idle();
        return client;
    }

    /** Robolectric reports the app in the foreground; the desktop lyric shows only in the background. */
    static void inBackground() {
        ShadowActivityManager am = Shadow.extract(app().getSystemService(Context.ACTIVITY_SERVICE));
        am.setProcesses(new ArrayList<>());
        ShadowSettings.setCanDrawOverlays(true);
    }

    static void send(String action) {
        app().sendBroadcast(new Intent(action));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Work on worker threads (network, lyric files, stats) is handed over on the main looper. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idleFor(20);
        }
        assertTrue(done.getAsBoolean());
    }

    public static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets java.util.Timer taps (300 ms windows) fire, then runs what they posted. */
    static void waitTaps() throws InterruptedException {
        Thread.sleep(500);
        idle();
    }

    static boolean sent(String action) {
        return shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }
}
