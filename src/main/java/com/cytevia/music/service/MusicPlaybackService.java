/*
 * Playback host that wraps a MusicPlayer, acts as its only PlaybackListener and fans each event
 * out to bound listeners, the notification, the media session and the widget. Clients bind and
 * receive a PlaybackBinder, whose methods forward to the player and save the play mode, position
 * and play history. onCreate restores the saved mode and position, then builds the binder,
 * session, notification and widget controller in that order, because each later object takes an
 * earlier one. A forced stop saves state and ends the process.
 */
package com.cytevia.music.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.cytevia.music.database.MusicManager;
import com.cytevia.music.database.PlayHistoryDao;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.Sentence;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.SettingPrefs;

import java.util.ArrayList;
import java.util.List;

public class MusicPlaybackService extends MediaBrowserServiceCompat
        implements PlaybackController.PlaybackListener {

    /**
     * The single player behind every binder call; this service is set as its listener.
     */
    private PlaybackController player;
    private MusicNotification notificationHelper;
    /**
     * Its fields (metadata, playbackState, metadataUpdated, player, receivers) are read and
     * written directly by this service.
     */
    MediaSessionManager mediaSessionHolder;

    private WidgetController widgetController;
    PlaybackBinder binder;

    /**
     * Listeners registered through PlaybackBinder.addListener; each event reaches them before the
     * service updates its own outputs.
     */
    private List<PlaybackController.PlaybackListener> listeners;

    public MusicPlaybackService() {
        // The list is built in the constructor, before onCreate, so addListener and the event
        // loops never meet a null list.
        listeners = new ArrayList<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        player = new MusicPlayer(this);
        // With the service set as listener, player events arrive in the callback methods below.
        player.setListener(this);

        // This is the value PlaybackBinder.setPlayMode saves under "play_mode", with 0 when nothing
        // has been saved yet.
        int playMode = getSharedPreferences("setting", MODE_PRIVATE)
                .getInt("play_mode", 0);
        player.setPlayMode(playMode);

        // This is the position saved by seekTo and by a forced stop, or 0 on first run.
        int progress = getSharedPreferences("setting", MODE_PRIVATE)
                .getInt("music_play_position", 0);
        player.setPosition(progress);

        binder = new PlaybackBinder();
        // Order matters here: the notification takes the session's mediaSession, and the widget
        // controller takes the notification helper.
        mediaSessionHolder = new MediaSessionManager(this);
        notificationHelper = new MusicNotification(this, mediaSessionHolder.mediaSession);

        widgetController = new WidgetController(this, notificationHelper);
        // Runs the widget's init action once for each service creation.
        widgetController.onAction("flag_appwidget_event_init");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only widget-tagged intents do work here. START_NOT_STICKY tells the system not to
        // restart the service after killing it unless new start intents are pending.
        if (intent.hasExtra("flag_appwidget")) {
            String event = intent.getStringExtra("flag_appwidget_event");
            widgetController.onAction(event);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onSongChanged(Music song, boolean updateRating) {
        for (PlaybackController.PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onSongChanged(song, updateRating);
            }
        }

        // A real song change (updateRating false) activates the session, rebuilds its metadata
        // from the song and saves the song's mediaId as play_item_id; the rating-only path below
        // is then skipped.
        if (!updateRating) {
            if (SettingPrefs.isMediaSessionEnabled(mediaSessionHolder.context)) {
                mediaSessionHolder.setPlaybackActive(true);
                mediaSessionHolder.metadata = mediaSessionHolder.buildMetadata(song);
                mediaSessionHolder.updateMediaSession();
            }
            SettingPrefs.saveString(this, "play_item_id", song.mediaId);
            return;
        }

        // only the rating changed: patch it into the current metadata
        if (SettingPrefs.isMediaSessionEnabled(mediaSessionHolder.context)
                && AppUtils.isXiaomi() && Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
            try {
                // favourite == 1 gives a set heart; any other value gives an unset one.
                mediaSessionHolder.metadata = new MediaMetadataCompat.Builder(mediaSessionHolder.metadata)
                        .putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(song.favourite == 1))
                        .build();
                mediaSessionHolder.updateMediaSession();
                // Setting metadataUpdated makes the next onProgressChanged push a fresh playback
                // state.
                mediaSessionHolder.metadataUpdated = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPlaylistChanged() {
        for (PlaybackController.PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onPlaylistChanged();
            }
        }

        // A new playlist drops the notification and marks the session inactive until the next song
        // change turns it back on.
        notificationHelper.cancelNotification();
        mediaSessionHolder.setPlaybackActive(false);
    }

    @Override
    public void onPlayStateChanged(int state) {
        for (PlaybackController.PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onPlayStateChanged(state);
            }
        }

        // 更新播放状态
        notificationHelper.updateTrackInfo();
        // Flags the session so that the next progress tick republishes its playback state with the
        // new play state.
        mediaSessionHolder.metadataUpdated = true;
    }

    @Override
    public void onPlayModeChanged(int mode) {
        for (PlaybackController.PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onPlayModeChanged(mode);
            }
        }
    }

    @Override
    public void onProgressChanged(int position, int duration) {
        for (PlaybackController.PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onProgressChanged(position, duration);
            }
        }

        MediaSessionManager session = mediaSessionHolder;
        // Progress ticks drive playback-state updates. They are skipped while the session is
        // disabled or while its last recorded action is screen off.
        if (SettingPrefs.isMediaSessionEnabled(session.context)
                && !Intent.ACTION_SCREEN_OFF.equals(session.action)) {
            // push a new playback state only after something changed
            if (session.metadataUpdated) {
                session.metadataUpdated = false;
                // The builder is created on first use and reused, so each push only overwrites the
                // actions and the state.
                if (session.playbackState == null) {
                    session.playbackState = new PlaybackStateCompat.Builder();
                }
                // The action mask differs between playing and not playing.
                session.playbackState.setActions(session.player.isPlaying() ? 690L : 692L);
                // Player state 4 is reported as STATE_PLAYING at speed 1.0 with the tick's
                // position; any other state is reported as STATE_PAUSED.
                if (session.player.getState() == 4) {
                    session.playbackState.setState(PlaybackStateCompat.STATE_PLAYING, position, 1.0f);
                } else {
                    session.playbackState.setState(PlaybackStateCompat.STATE_PAUSED, position, 1.0f);
                }
                session.mediaSession.setPlaybackState(session.playbackState.build());
            }
        }
    }

    @Override
    public void onBufferingUpdate(int percent, int duration) {
        for (PlaybackController.PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onBufferingUpdate(percent, duration);
            }
        }
    }

    @Override
    public void onCoverChanged(String artist) {

        // The notification art is refreshed on every cover change, even an empty one.
        notificationHelper.updateAlbumArt();

        for (PlaybackController.PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onCoverChanged(artist);
            }
        }

        // The session art is updated only when an artist is given.
        if (!TextUtils.isEmpty(artist)) {
            // NowPlaying chooses which bitmap to return and gives null when no artist images are
            // current.
            Bitmap art = NowPlaying.getInstance().getAlbumArt();
            mediaSessionHolder.setAlbumArt(art);
        }
    }

    @Override
    public void onLyricsLoaded(String lyric, List<Sentence> lyrics) {
        for (PlaybackController.PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onLyricsLoaded(lyric, lyrics);
            }
        }

        // The raw lyric text goes to the session; the parsed sentences go only to listeners.
        mediaSessionHolder.setLyric(lyric);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The widget's playback client is unbound and its callback removed before the session is
        // torn down.
        if (widgetController != null) {
            WidgetController widget = widgetController;
            if (widget.playbackManager != null) {
                widget.playbackManager.unbind();
                widget.playbackManager.removeListener(widget.playbackCallback);
            }
        }
        MediaSessionManager session = mediaSessionHolder;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so these four must have been registered by the session.
        session.player.unbind();
        session.shakeDetector.stop();
        session.audioManager.abandonAudioFocus(session.focusListener);
        session.context.unregisterReceiver(session.noisyReceiver);
        session.context.unregisterReceiver(session.screenReceiver);
        session.context.unregisterReceiver(session.shakeReceiver);
        session.context.unregisterReceiver(session.appStateReceiver);
        session.mediaSession.release();
        notificationHelper.release();
        // Forced stop saves position and history, stops the service and kills the process,
        // so nothing after this line runs.
        binder.stop(true);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 当应用的所有Activity从栈中移除时回调
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root id and no extras.
        return new BrowserRoot("__ROOT__", null);
    }

    /**
     * The browser tree has no children.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind intent receives the PlaybackBinder, and the base class's onBind is not
        // called.
        return binder;
    }

    /**
     * Binder handed to bound clients. It forwards PlaybackController calls to player and adds
     * persistence, listener registration and shutdown on top.
     */
    public final class PlaybackBinder extends Binder implements PlaybackController {

        @Override
        public void publishCurrentSong() {
            player.publishCurrentSong();
        }

        @Override
        public void play() {
            player.play();
        }

        @Override
        public void playSong(Music song) {
            player.playSong(song);
        }

        @Override
        public void pause() {
            player.pause();
        }

        @Override
        public void next() {
            player.next();
        }

        @Override
        public void previous() {
            player.previous();
        }

        @Override
        public void stop(boolean force) {

            // A non-forced stop does nothing.
            if (force) {
                // Position and playlist history are read and saved while the player still holds
                // them, before the player is stopped.
                SettingPrefs.saveInt(MusicPlaybackService.this, "music_play_position", getPosition());
                MusicManager.getInstance();
                // History is saved from getPlaylist, the player's current list.
                PlayHistoryDao.saveHistory(MusicPlaybackService.this, getPlaylist());
                player.stop(true);
                notificationHelper.release();
                //停止服务, 会去取消注册广播接收器
                stopSelf();
                //结束进程
                Process.killProcess(Process.myPid());
            }
        }

        @Override
        public boolean isPlaying() {
            return player.isPlaying();
        }

        @Override
        public int getDuration() {
            return player.getDuration();
        }

        @Override
        public int getPosition() {
            return player.getPosition();
        }

        @Override
        public void setPosition(int position) {
            player.setPosition(position);
        }

        @Override
        public void seekTo(int position) {
            player.seekTo(position);

            // The saved position is read back from the player after the seek, so it is whatever
            // the player reports rather than the requested value.
            SettingPrefs.saveInt(MusicPlaybackService.this, "music_play_position", getPosition());
        }

        @Override
        public int getPlaylistId() {
            return player.getPlaylistId();
        }

        @Override
        public void setPlaylist(List<Music> songs, int playlistId) {
            player.setPlaylist(songs, playlistId);

            MusicManager.getInstance();
            // Each playlist change also rewrites the saved play history with the new songs.
            PlayHistoryDao.saveHistory(MusicPlaybackService.this, songs);
        }

        @Override
        public List<Music> getPlaylist() {
            return player.getPlaylist();
        }

        @Override
        public Music getCurrentSong() {
            return player.getCurrentSong();
        }

        @Override
        public void setCurrentSong(Music song) {
            player.setCurrentSong(song);
        }

        @Override
        public void updateSong(Music song) {
            player.updateSong(song);
        }

        @Override
        public void removeSong(Music song) {
            player.removeSong(song);
        }

        @Override
        public int getCurrentIndex() {
            return player.getCurrentIndex();
        }

        @Override
        public int getAudioSessionId() {
            return player.getAudioSessionId();
        }

        /**
         * The service stays the player's only listener; other parties register through addListener
         * instead.
         */
        @Override
        public void setListener(PlaybackListener listener) {
            // do nothing
        }

        @Override
        public int getPlayMode() {
            return player.getPlayMode();
        }

        @Override
        public Equalizer getEqualizer() {
            return player.getEqualizer();
        }

        @Override
        public BassBoost getBassBoost() {
            return player.getBassBoost();
        }

        @Override
        public void setPlayMode(int mode) {
            player.setPlayMode(mode);

            // Persisted under "play_mode", which onCreate passes back to setPlayMode on the next
            // start.
            SettingPrefs.saveInt(MusicPlaybackService.this, "play_mode", mode);
        }

        @Override
        public int getState() {
            return player.getState();
        }

        @Override
        public List<Sentence> getLyrics() {
            return player.getLyrics();
        }

        public void exitAfterFinish() {
            sendBroadcast(new Intent("com.cytevia.music.ACTIVITY_FINISH"));
            // The 200 ms delay gives activities time to act on the finish broadcast before
            // stop(true) kills the process. The no-argument Handler posts to the calling thread's
            // Looper, so the caller's thread must have one.
            new Handler().postDelayed(this::exit, 200);
        }

        private void exit() {
            stop(true);
        }

        public void addListener(PlaybackListener listener) {
            // Null and already registered listeners are ignored, so each listener receives each
            // event once.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(PlaybackListener listener) {
            // Removes the first matching entry; an unknown listener leaves the list unchanged.
            if (listeners.remove(listener)) {
                new StringBuilder("Remove ").append(listener).append(" successfully");
            } else {
                new StringBuilder("Remove ").append(listener).append(" failure");
            }
        }
    }
}
