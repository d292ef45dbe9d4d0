/*
 * Starts a local MusicServer and publishes its address as the music.server property. When the
 * music folder is missing, it fills it with two silent mp3 files and their lrc files. Each audio
 * file gets a duration in the metadata retriever and media player shadows. It then points
 * MediaStoreProvider at the folder, grants storage permissions and registers the playback
 * service's binder for bindService. MainActivity is set up, given about two seconds of real and
 * looper time, and its decor view is drawn into a PNG under target.
 */
package com.cytevia.music;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import com.cytevia.music.activity.MainActivity;
import com.cytevia.music.service.MusicPlaybackService;

import host.MediaStoreProvider;
import musicserver.MusicServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;

/**
 * The host's part of a start (run with the README's start command, not by `mvn test`): the stand-in
 * music server and media provider, the audio files of a folder registered with the media shadows,
 * the playback service made bindable; then MainActivity is brought to resumed and its screen is
 * written to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenRun {

    @Test
    public void start() throws Exception {
        System.setProperty("music.server", MusicServer.start(0));
        // The folder can be chosen with the music.media.dir property and is created only when
        // absent, so existing files are reused.
        File music = new File(System.getProperty("music.media.dir", "target/sample-music"));
        if (!music.isDirectory()) {
            music.mkdirs();
            for (String name : new String[]{"Harbour Lights", "Morning Rain"}) {
                // 200 KiB of zero bytes per file; play lengths come from the shadows, not from the
                // content.
                try (FileOutputStream out = new FileOutputStream(new File(music, name + ".mp3"))) {
                    out.write(new byte[200 * 1024]);
                }
                try (FileWriter lrc = new FileWriter(new File(music, name + ".lrc"))) {
                    for (int line = 0; line < 6; line++) {
                        lrc.write(String.format("[00:%02d.00]", line * 5) + name + ", line " + (line + 1) + "\n");
                    }
                }
            }
        }
        int duration = 180000;
        // Every file except lrc files gets a duration. The pre-increment makes the first one
        // 181000 ms, with 1000 added for each further file. The metadata and the player info get
        // the same value, but which file gets which depends on listFiles order.
        for (File file : music.listFiles((dir, name) -> !name.endsWith(".lrc"))) {
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(duration += 1000));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
        MediaStoreProvider.folder = music;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");

        ServiceController<MusicPlaybackService> service = Robolectric.buildService(MusicPlaybackService.class);
        // The binder comes from the built service, so the activity's bindService receives that
        // instance. It is registered before create and before the activity is launched.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicPlaybackService.class),
                service.get().new PlaybackBinder());
        service.create();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each round sleeps 100 ms of real time for background threads, then runs 100 ms of main
        // looper time for the work they posted.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view already has its size from setup, which is needed because createBitmap
        // rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File picture = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen picture: " + picture);
        // The server is stopped only after a successful run; an exception earlier leaves it
        // running.
        MusicServer.stop();
    }
}
