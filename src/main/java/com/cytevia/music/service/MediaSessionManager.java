/*
 * Connects a media session to a bound ServiceClient player, so media buttons, transport controls
 * and rating changes from outside the app reach playback. The constructor does all setup in a
 * fixed order: the session and its callback, the session token, player binding, the floating lyric
 * window, the audio focus request, four broadcast receivers and the shake detector. The screen
 * receiver, setLyric and setAlbumArt share the action field. The last screen event decides whether
 * lyric and art changes go into the session metadata now or wait until the screen turns on.
 * setLyric and setAlbumArt copy and extend the current metadata, which buildMetadata creates fresh
 * for a song.
 */
package com.cytevia.music.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.cytevia.music.database.MusicManager;
import com.cytevia.music.model.Music;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.ImageUtils;
import com.cytevia.music.util.PermissionUtils;
import com.cytevia.music.util.SettingPrefs;

public final class MediaSessionManager {

    MediaSessionCompat mediaSession;
    Context context;

    AudioManager audioManager;
    AudioFocusListener focusListener;
    ShakeDetector shakeDetector;
    DesktopLyricController floatingWindow;

    NoisyReceiver noisyReceiver;

    /**
     * Bound in the constructor with a null argument. Every session callback, receiver and the
     * shake handler forwards its work to this client.
     */
    ServiceClient player;

    // 是否因短暂失去音频焦点而暂停
    boolean pausedByFocus;

    /**
     * Last lyric stored by setLyric. screenReceiver replays it when the screen turns on.
     */
    String lyric;
    /**
     * Last art passed to setAlbumArt, or defaultArt when that was null. It is replayed on
     * SCREEN_ON.
     */
    Bitmap albumArt;
    /**
     * Loaded lazily by the first buildMetadata call with a non-null song. Until then,
     * setAlbumArt(null) stores null.
     */
    private Bitmap defaultArt;
    /**
     * Most recent action recorded by screenReceiver. It is null until the first screen broadcast
     * arrives.
     */
    String action;
    /**
     * Current session metadata. setLyric and setAlbumArt build the new value from this one, so it
     * should already hold a song's metadata when they run.
     */
    MediaMetadataCompat metadata;
    PlaybackStateCompat.Builder playbackState;

    /**
     * Set to true after setLyric or setAlbumArt pushes metadata. Nothing in this class resets it.
     */
    boolean metadataUpdated;

    public MediaSessionManager(MediaBrowserServiceCompat context) {
        this.context = context;
        ComponentName mediaButtonReceiver = new ComponentName(this.context.getPackageName(), RemoteControlReceiver.class.getName());
        // Naming RemoteControlReceiver routes media button events to it. The null argument
        // supplies no pending intent.
        mediaSession = new MediaSessionCompat(this.context, "MediaSessionService", mediaButtonReceiver, null);
        mediaSession.setCallback(new MediaCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Set the session's token so that client activities can communicate with it.
        // The token can be stored only once per service, so building a second manager on the same
        // service throws.
        context.setSessionToken(mediaSession.getSessionToken());

        player = new ServiceClient(this.context);
        player.bind(null);

        floatingWindow = new DesktopLyricController(context);
        //初始化显示悬浮歌词
        if (SettingPrefs.getDesktopLyricToggle(this.context) != 0 && !AppUtils.isAppInForeground(context)) {
            // The window starts visible only in the background. This matches appStateReceiver,
            // which shows it on APP_IN_BACKGROUND and hides it on APP_IN_FOREGROUND.
            floatingWindow.show();
        }

        //注册音频焦点改变监听器
        focusListener = new AudioFocusListener();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once, here. AudioFocusListener then pauses on loss and may resume on
        // a later change.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        //注册耳机拔出广播
        noisyReceiver = new NoisyReceiver();
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        this.context.registerReceiver(noisyReceiver, filter);

        //注册屏幕开关广播
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        this.context.registerReceiver(screenReceiver, screenFilter);

        //注册摇一摇切歌广播
        IntentFilter shakeFilter = new IntentFilter();
        shakeFilter.addAction("com.cytevia.music.SHAKE_OPEN");
        shakeFilter.addAction("com.cytevia.music.SHAKE_CLOSE");
        this.context.registerReceiver(shakeReceiver, shakeFilter);
        // The detector is built even when shaking is off, so a later SHAKE_OPEN broadcast can
        // start it. Each shake skips to the next song.
        shakeDetector = new ShakeDetector(this.context, this::onShake);
        int level = SettingPrefs.getShakeLevel(this.context);
        // A stored level of 0 or less leaves the detector idle until SHAKE_OPEN arrives.
        if (level > 0) {
            shakeDetector.start(level);
        }

        //注册App前后台切换广播
        IntentFilter appStateFilter = new IntentFilter();
        appStateFilter.addAction("com.cytevia.music.APP_IN_FOREGROUND");
        appStateFilter.addAction("com.cytevia.music.APP_IN_BACKGROUND");
        this.context.registerReceiver(appStateReceiver, appStateFilter);
    }

    private void onShake() {
        player.next();
    }

    /**
     * Stores every screen action, including SCREEN_OFF and USER_PRESENT, in action. Only SCREEN_ON
     * replays the stored lyric and art, so updates held back while the screen was off reach the
     * session.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                setLyric(lyric);
                // A null stored art is replaced by defaultArt inside setAlbumArt.
                setAlbumArt(albumArt);
            }
        }
    };

    BroadcastReceiver shakeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.cytevia.music.SHAKE_OPEN":
                    // The level is read again at broadcast time, so the current setting applies
                    // rather than the one read at construction.
                    shakeDetector.start(SettingPrefs.getShakeLevel(context));
                    break;
                case "com.cytevia.music.SHAKE_CLOSE":
                    // Stops the detector by editing its fields directly. The listening check keeps
                    // the listener from being unregistered twice.
                    if (shakeDetector.sensorManager != null && shakeDetector.listening) {
                        shakeDetector.listening = false;
                        shakeDetector.sensorManager.unregisterListener(shakeDetector);
                    }
                    break;
            }
        }
    };

    BroadcastReceiver appStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.cytevia.music.APP_IN_BACKGROUND":
                    // Adds the lyric view only if the setting is on, overlay permission is granted
                    // and the view is not already attached. Repeated background broadcasts
                    // therefore add it once.
                    DesktopLyricController controller = floatingWindow;
                    if (SettingPrefs.getDesktopLyricToggle(controller.context) != 0
                            && PermissionUtils.canDrawOverlays(controller.context)
                            && (controller.lyricView == null || !controller.lyricView.isAttachedToWindow())) {
                        // Views and layout params are rebuilt before every addView.
                        controller.initViews();
                        controller.updateLayoutParams();
                        controller.windowManager.addView(controller.lyricView, controller.layoutParams);
                    }
                    break;
                case "com.cytevia.music.APP_IN_FOREGROUND":
                    floatingWindow.hide();
                    break;
            }
        }
    };

    /**
     * Does nothing unless the notification setting is on and the AppUtils vendor check passes. The
     * lyric is stored and pushed only when the last screen action is SCREEN_ON; otherwise
     * screenReceiver replays it later.
     */
    public void setLyric(String lyric) {
        if (!SettingPrefs.isNotificationVisible(context)) return;
        if (AppUtils.isXiaomi()) {
            this.lyric = lyric;
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                try {
                    // Copies the current metadata and overwrites only the lyric key. If the copy
                    // fails, metadata keeps its old value, but updateMediaSession still sends it.
                    metadata = new MediaMetadataCompat.Builder(metadata)
                            .putString("android.media.metadata.LYRIC", this.lyric)
                            .build();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateMediaSession();
                metadataUpdated = true;
            }
        }
    }

    public void setAlbumArt(Bitmap albumArt) {
        if (!SettingPrefs.isNotificationVisible(context)) return;
        this.albumArt = albumArt;
        if (this.albumArt == null) this.albumArt = defaultArt;
        // The && binds tighter than the ||. Art is pushed after SCREEN_ON, or on the vendor path
        // whenever the last action is not SCREEN_OFF. For example, before any screen broadcast
        // action is null, so only the vendor path pushes. After SCREEN_OFF, neither path pushes
        // and the art waits for SCREEN_ON.
        if (Intent.ACTION_SCREEN_ON.equals(action) || AppUtils.isXiaomi() && !Intent.ACTION_SCREEN_OFF.equals(action)) {
            try {
                metadata = new MediaMetadataCompat.Builder(metadata)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, this.albumArt)
                        .build();
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateMediaSession();
            metadataUpdated = true;
        }
    }

    /**
     * Catches every Throwable, so a failing setMetadata never reaches setLyric, setAlbumArt or
     * their callers.
     */
    void updateMediaSession() {
        try {
            mediaSession.setMetadata(metadata);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns new metadata without assigning the metadata field. A null song gives empty metadata.
     */
    MediaMetadataCompat buildMetadata(Music song) {
        if (song == null) {
            return new MediaMetadataCompat.Builder().build();
        }

        // An empty duration becomes 0, and "215000" becomes 215000. A non-numeric string throws
        // here, outside the try below.
        long duration = TextUtils.isEmpty(song.duration) ? 0 : Long.parseLong(song.duration);
        if (defaultArt == null) {
            defaultArt = ImageUtils.getLockscreenBackground(context);
        }
        String artist = "";
        if (metadata != null) {
            CharSequence artistChar = metadata.getText(MediaMetadataCompat.METADATA_KEY_ARTIST);
            artist = artistChar != null ? artistChar.toString() : "";
        }
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.album)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.title);
        try {
            // The previous art is reused only when the stored artist equals the new song's artist.
            // For example, two songs by the same artist keep the same picture, while a new artist
            // or missing metadata falls back to defaultArt.
            Bitmap albumArt = metadata == null || !artist.equals(song.artist) ? null : metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
            if (albumArt == null) {
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, defaultArt);
            } else {
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
            }

            if (AppUtils.isXiaomi()) {
                // On the vendor path the lyric key starts empty, so the previous song's lyric is
                // not shown until setLyric runs.
                builder.putString("android.media.metadata.LYRIC", "");
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                    // Skipped on KitKat. favourite 1 maps to a hearted rating, and any other value
                    // to not hearted.
                    builder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(song.favourite == 1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder.build();
    }

    /**
     * Tell the MediaSession to become active or inactive.
     */
    public void setPlaybackActive(boolean active) {
        // Changes the state only when it differs from the requested one, so repeated calls with
        // the same value do nothing.
        if (active && !mediaSession.isActive()) {
            mediaSession.setActive(true);
        } else if (!active && mediaSession.isActive()) {
            mediaSession.setActive(false);
        }
    }

    /**
     * Callback when media session is playing or pauses.
     */
    final class MediaCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            player.play();
        }

        @Override
        public void onPause() {
            // A pause request while not playing starts playback, so the pause control acts as a
            // toggle.
            if (player.isPlaying()) {
                player.pause();
            } else {
                onPlay();
            }
        }

        @Override
        public void onSkipToNext() {
            player.next();
        }

        @Override
        public void onSkipToPrevious() {
            player.previous();
        }

        @Override
        public void onSetRating(RatingCompat rating) {
            // Persists the favourite flag first, then updates the song in the player and tags
            // the reload broadcast with this sender.
            Music song = player.getCurrentSong();
            song.favourite = rating.hasHeart() ? 1 : 0;
            MusicManager.getInstance().saveMusic(context, song);
            player.updateSong(song);

            Intent intent = new Intent("com.cytevia.music.RELOAD_MUSIC");
            intent.putExtra("from", "MediaSessionService");
            context.sendBroadcast(intent);
        }
    }

    final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            // A loss, transient or not, acts only while playing. The flag records that this
            // listener caused the stop.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if (player.isPlaying()) {
                    pausedByFocus = true;
                    player.pause();
                }
            } else {
                // Any other focus change calls play() at most once, and only when this listener
                // set the flag and the player reports state 5.
                if (pausedByFocus && player.getState() == 5) {
                    pausedByFocus = false;
                    player.play();
                }
            }
        }
    }

    final class NoisyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Pauses only if playing, and nothing here resumes. pausedByFocus is left untouched,
            // so a later focus change will not restart playback.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if (player.isPlaying()) {
                    player.pause();
                }
            }
        }
    }
}
