/*
 * Covers what the service offers outside the app: the ongoing notification and its action buttons,
 * the media session callback, audio focus and becoming noisy, the heart rating, media button keys,
 * the shake detector, the background and foreground broadcasts for the desktop lyric, and
 * shutdown. Each case starts with the same three-song library, the second song restored as current
 * and already playing through a bound client. Every next, previous and pause check therefore
 * starts from that song. Commands go in as broadcasts, pending intents or direct callback calls,
 * and the main looper is idled after each before state is read.
 */
package com.cytevia.music.service;

import static com.cytevia.music.service.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Process;
import android.support.v4.media.RatingCompat;
import android.view.KeyEvent;

import com.cytevia.music.database.MusicManager;
import com.cytevia.music.database.QueryTypes;
import com.cytevia.music.model.Music;
import com.cytevia.music.util.SettingPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Filled afresh by setUp before each case.
     */
    private List<Music> queue;
    private MusicPlaybackService service;
    private ServiceClient client;

    @Before
    public void setUp() throws IOException {
        reset();
        queue = library(song("a", 10000), song("b", 20000), song("c", 30000));
        SettingPrefs.saveString(app(), "play_item_id", queue.get(1).mediaId);
        service = start();
        client = connect();
        // Starts playback so each case begins with the second song playing.
        client.play();
        idle();
    }

    /**
     * Looks the notification up anew on each call, so later reads see a reposted one.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(273);
    }

    /**
     * Fires the pending intent of the action at that index and lets the main looper run what it
     * caused.
     */
    private void tap(int action) throws Exception {
        notification().actions[action].actionIntent.send();
        idle();
    }

    @Test
    public void notificationShowsTheSongAndItsActionsControlPlayback() throws Exception {
        Notification n = notification();
        assertEquals("b", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("b singer", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getSmallIcon());
        assertEquals(4, n.actions.length); // prev, play/pause, next, desktop lyric

        // Action 1 toggles: the first tap pauses the playing song, the second resumes it.
        tap(1);
        assertFalse(client.isPlaying());
        tap(1);
        assertTrue(client.isPlaying());
        // Action 2 moves on to the third song and action 0 back to the second.
        tap(2);
        assertEquals(queue.get(2), client.getCurrentSong());
        tap(0);
        assertEquals(queue.get(1), client.getCurrentSong());

        // Each setting change is followed by its broadcast, and the rebuilt notification must
        // still show the title.
        SettingPrefs.saveInt(app(), "notication_textcolor", 1);
        send("com.cytevia.music.NOTIFY_INVERSE_COLOR");
        SettingPrefs.saveInt(app(), "notication_size", 1);
        send("com.cytevia.music.NOTIFY_SIZE_CHANGE");
        assertEquals("b", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Action 3 turns the desktop lyric on, and the view attaches only because the app is first
        // reported in the background.
        inBackground();
        tap(3);
        assertEquals(1, SettingPrefs.getDesktopLyricToggle(app()));
        assertTrue(service.mediaSessionHolder.floatingWindow.lyricView.isAttachedToWindow());
        // The toggle broadcast turns it off again, to 0, and detaches the view.
        send("com.cytevia.music.NOTIFY_LYRIC_TOGGLE");
        assertEquals(0, SettingPrefs.getDesktopLyricToggle(app()));
        assertFalse(service.mediaSessionHolder.floatingWindow.lyricView.isAttachedToWindow());

        // The finish notice to activities goes out at once; the process is killed only later,
        // within 300 ms of looper time.
        send("com.cytevia.music.NOTIFY_EXIT");
        assertTrue(sent("com.cytevia.music.ACTIVITY_FINISH"));
        idleFor(300);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void mediaSessionButtonsFocusNoisyAndRating() {
        // A new MediaCallback of the service's session manager, called directly rather than
        // through a media controller.
        MediaSessionManager session = service.mediaSessionHolder;
        MediaSessionManager.MediaCallback callback = session.new MediaCallback();
        callback.onPause();
        idle();
        assertFalse(client.isPlaying());
        callback.onPlay();
        idle();
        assertTrue(client.isPlaying());
        callback.onSkipToNext();
        idle();
        assertEquals(queue.get(2), client.getCurrentSong());
        callback.onSkipToPrevious();
        idle();
        assertEquals(queue.get(1), client.getCurrentSong());

        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The listener given with the service's last audio focus request; calling it simulates
        // focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Losing focus pauses and gaining it back resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertFalse(client.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(client.isPlaying());
        // Becoming noisy pauses playback.
        send(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        assertFalse(client.isPlaying());

        // A positive heart rating marks the current, second song as favourite and announces a
        // library reload.
        callback.onSetRating(RatingCompat.newHeartRating(true));
        List<Music> favourites = MusicManager.getInstance().queryMusic(app(), "1", QueryTypes.Scope.FAVOURITE);
        assertEquals(queue.get(1), favourites.get(0));
        assertTrue(sent("com.cytevia.music.RELOAD_MUSIC"));
    }

    @Test
    public void mediaKeysShakeAppStateAndShutdown() {
        // A key-down for media next, passed to the receiver as the system would deliver it.
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        new RemoteControlReceiver().onReceive(app(), key);
        idle();
        assertEquals(queue.get(2), client.getCurrentSong());

        // The accelerometer is added before SHAKE_OPEN so the detector has a sensor to register
        // with.
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        SettingPrefs.saveInt(app(), "shake_level", 2);
        send("com.cytevia.music.SHAKE_OPEN");
        // A 5 push on x with gravity on z is too weak for level 2.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{5, 0, 9.8f}).build());
        idle();
        assertEquals(queue.get(2), client.getCurrentSong()); // too weak for level 2
        // A 25 push on x passes the threshold and moves from the third song to the first.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{25, 0, 9.8f}).build());
        idle();
        assertEquals(queue.get(0), client.getCurrentSong());
        // Closing removes the detector from the sensor listeners; reopening leaves it registered,
        // so the shutdown check means something.
        send("com.cytevia.music.SHAKE_CLOSE");
        assertFalse(shadowOf(sensors).hasListener(service.mediaSessionHolder.shakeDetector));
        send("com.cytevia.music.SHAKE_OPEN");

        inBackground();
        // Toggle 1 with the app in the background attaches the lyric view, and the foreground
        // broadcast detaches it.
        SettingPrefs.saveInt(app(), "desktop_lyric_toggle", 1);
        DesktopLyricController lyric = service.mediaSessionHolder.floatingWindow;
        send("com.cytevia.music.APP_IN_BACKGROUND");
        assertTrue(lyric.lyricView.isAttachedToWindow());
        send("com.cytevia.music.APP_IN_FOREGROUND");
        assertFalse(lyric.lyricView.isAttachedToWindow());

        service.onDestroy(); // every receiver goes, the shake detector stops, the process ends
        assertEquals(2, shadowOf(app()).getRegisteredReceivers().size()); // the manifest's widget and media button
        assertFalse(shadowOf(sensors).hasListener(service.mediaSessionHolder.shakeDetector));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
