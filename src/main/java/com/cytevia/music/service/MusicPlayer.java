/*
 * Runs one MediaPlayer for the playback service. It keeps the playlist, current song, saved
 * position and an integer state, and reports each change through one PlaybackListener, which must
 * be set before any call that reports. playSong has three paths: it toggles a song already in use,
 * fetches a stream URL first for an online song without data, or resets the player and prepares it
 * asynchronously. MediaPlayer callbacks then drive the rest: onPrepared starts or seeks,
 * onSeekComplete resumes, and onCompletion, onError and onInfo move on. Cover and lyric results
 * are posted back through mainHandler and dropped if they no longer match the current artist or
 * mediaId.
 */
package com.cytevia.music.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.cytevia.music.R;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.lyric2.LyricLoader;
import com.cytevia.music.model.ArtistImages;
import com.cytevia.music.model.CoverImages;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.NamedTimestamp;
import com.cytevia.music.model.Sentence;
import com.cytevia.music.network2.BitmapResponseHandler;
import com.cytevia.music.network2.SongUrlParser;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.ImageUtils;
import com.cytevia.music.util.LocaleFormatter;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MusicPlayer implements OnBufferingUpdateListener, OnCompletionListener,
        OnErrorListener, OnInfoListener, OnPreparedListener, OnSeekCompleteListener, PlaybackController {
    /**
     * Null after setPlaylist, next and previous until playSong or setCurrentSong sets it again;
     * matching against playlist entries uses Music.equals.
     */
    private volatile Music currentSong;
    /**
     * Stored as given, so the caller's list is the one updateSong and removeSong change in place.
     */
    private volatile List<Music> playlist;
    private Handler mainHandler;
    private Handler progressHandler;
    private ProgressTicker progressTicker; // 更新进度任务
    /**
     * In milliseconds. getPosition reports it when there is no player or in state 0, and
     * resumePlayback seeks to it when it differs from the player's position.
     */
    private volatile int position; // 音频当前播放进度

    /**
     * Counts failed URL lookups for the current online song; reset to 0 on success or after the
     * fourth failure.
     */
    private int retryCount; // 获取在线歌曲信息失败后重试
    private WifiLock wifiLock;

    private int playlistId;
    /**
     * In this code mode 2 repeats one song in onCompletion, mode 1 picks at random, mode 0 may
     * stop at the list end, and mode 3 steps through the list like mode 2 in getNextSong and
     * previous.
     */
    private int playMode; // 随机、列表、循环、单曲播放
    /**
     * Set to null while new lyrics load, so getLyrics can return null.
     */
    private List<Sentence> lyrics = new ArrayList<>();

    // 0 未开始, 1 准备中, 2 已准备, 3 定位中, 4 播放中, 5 暂停, 6 停止
    private volatile int state;
    /**
     * Created lazily in prepareMediaPlayer and nulled by releasePlayer, so every use checks it for
     * null first.
     */
    private MediaPlayer player;
    // Every later MediaPlayer joins the first one's session, so the equalizer on it outlives them.
    private int audioSession;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    /**
     * Never null-checked here, so setListener must run before publishCurrentSong, playSong or any
     * callback.
     */
    private PlaybackListener listener;
    /**
     * Set by onCompletion; getNextSong reads it and clears it only in mode 0.
     */
    private boolean stopAtEnd = false;
    /**
     * The last loader started; loadLyrics keeps the held lyrics when it still matches the song.
     */
    private LyricLoader lyricLoader;


    //空的歌曲对象
    private Music emptySong;

    /**
     * Single thread for decoding cached covers, created on first need; stop(true) shuts it down
     * and drops it, and loadCover makes a new one.
     */
    private ExecutorService executor;
    private MusicPlaybackService service;

    /**
     * new Handler() binds to the constructing thread's Looper, so that thread must have one; all
     * posted cover, lyric and progress work runs there.
     */
    public MusicPlayer(MusicPlaybackService service) {
        mainHandler = new Handler();
        progressHandler = new Handler();
        progressTicker = new ProgressTicker();
        this.service = service;

        WifiManager wifiManager = (WifiManager) service.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Held only while an online song plays. It is released for local songs and by every
        // stop call.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MediaPlaybackLock");
    }

    /**
     * Announces the current song without starting it. State 0 makes getPosition return the saved
     * position and getDuration fall back to the song's duration string. currentSong must be
     * non-null, since loadCover and loadLyrics read its fields.
     */
    @Override
    public final void publishCurrentSong() {
        state = 0;
        listener.onSongChanged(currentSong, false);
        listener.onProgressChanged(getPosition(), getDuration());
        listener.onPlayStateChanged(state);
        loadCover();
        loadLyrics();
    }

    /**
     * With no current song it starts the playlist's last entry; with an empty or null list,
     * playSong(null) only stops.
     */
    @Override
    public final void play() {
        if (currentSong != null) {
            playSong(currentSong);
        } else if (playlist != null && playlist.size() > 0) {
            playSong(playlist.get(playlist.size() - 1));
        } else {
            playSong(null);
        }
    }

    @Override
    public final void playSong(Music music) {
        if (music == null) {
            // A null song fully stops and only selects the playlist's last entry; nothing plays.
            stop(true);
            if (playlist != null && playlist.size() > 0) {
                music = playlist.get(playlist.size() - 1);
                currentSong = music;
            }
            return;
        }

        boolean isCurrent = music.equals(currentSong);
        // Any non-zero state here means the song was already started. A paused one resumes;
        // preparing, playing, seeking or stopped ones are paused.
        if (state != 0 && isCurrent && player != null) {
            if (state == 5) {
                resumePlayback();
            } else {
                pause();
            }
            return;
        }

        // fetchOnlineInfo fills music.data, and onOnlineInfoLoaded calls playSong again, which
        // then takes the path below.
        if (music.online && TextUtils.isEmpty(music.data)) {
            releasePlayer();
            currentSong = music;
            position = 0;
            state = 1;
            listener.onSongChanged(music, false);
            listener.onPlayStateChanged(state);
            listener.onProgressChanged(0, 0);
            loadLyrics();
            loadCover();
            fetchOnlineInfo(music);
            return;
        }

        prepareMediaPlayer();
        if (music.online) {
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } else {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        currentSong = music;
        // A new song after earlier playback reports a full reset. A new song from state 0 keeps
        // the state and saved position, so onPrepared seeks to a restored position. The same song
        // from state 0 only enters preparing.
        if (state != 0 && !isCurrent) {
            position = 0;
            state = 1;
            listener.onSongChanged(music, false);
            listener.onPlayStateChanged(state);
            listener.onProgressChanged(0, 0);
            loadLyrics();
            loadCover();
        } else if (!isCurrent) {
            listener.onSongChanged(music, false);
            loadLyrics();
            loadCover();
        } else {
            state = 1;
            listener.onPlayStateChanged(state);
        }

        // prepareAsync returns at once and playback begins in onPrepared. An IOException treats
        // the file as missing: it is deleted from the library and removed from the playlist.
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(music.data);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.showToast(service, service.getString(R.string.music_not_exist, music.data));
            MusicManager.getInstance().deleteMusic(service, music.mediaId);
            removeSong(music);
        }
    }

    @Override
    public final void pause() {
        progressHandler.removeCallbacks(progressTicker);
        // The position is saved only if the player is actually playing; otherwise the earlier
        // saved value stays.
        if (state == 4 && (player != null && player.isPlaying())) {
            player.pause();
            position = player.getCurrentPosition();
        }
        // Local songs, or no song, are fully stopped, which releases the player; online ones keep
        // it. Resuming a local song therefore prepares it again and seeks back to the saved
        // position.
        stop(currentSong == null || !currentSong.online);

        // 一定要放在stop后，stop中会重置状态
        state = 5;
        listener.onPlayStateChanged(state);
        listener.onProgressChanged(position, getDuration());
    }

    @Override
    public final void next() {
        // pause() saves the position and may release the player. State 6 and the null currentSong
        // make playSong treat the target as new, even when it is the same entry.
        pause();
        state = 6;
        progressHandler.removeCallbacks(progressTicker);
        // Read before currentSong is cleared, because getNextSong finds the index through it. A
        // null result (empty list, stop at end, unknown mode) makes playSong stop.
        Music next = getNextSong();

        currentSong = null;
        position = 0;
        playSong(next);
    }

    @Override
    public final void previous() {
        state = 6;
        progressHandler.removeCallbacks(progressTicker);
        Music music = null;
        List<Music> musicList = playlist;

        if (musicList == null || musicList.size() == 0) {
            currentSong = null;
            position = 0;
            playSong(null);
            return;
        }

        int size = musicList.size();
        int index = getCurrentIndex();
        // A song not in the list counts as index 0, so previous goes to the last entry (size 5:
        // index 0 gives 4).
        if (index == -1) index = 0;
        // Unknown modes leave music null, so playSong(null) stops.
        switch (playMode) {
            case 0:
                if (index == 0) {
                    music = musicList.get(size - 1);
                } else {
                    music = musicList.get(index - 1);
                }
                break;
            case 1:
                music = musicList.get(new Random().nextInt(size));
                break;
            case 2:
            case 3:
                if (index == 0) {
                    music = musicList.get(size - 1);
                } else {
                    music = musicList.get(index - 1);
                }
                break;
        }

        currentSong = null;
        position = 0;
        playSong(music);
    }

    @Override
    public final void stop(boolean fullStop) {
        progressHandler.removeCallbacks(progressTicker);
        state = 6;
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }

        if (fullStop) { // 完全退出
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
            releasePlayer();
        }
    }

    /**
     * Leaves state alone; callers set it.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public final boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public final int getDuration() {
        // Without a prepared player (none, or state 0, 1 or 6) the song's stored string is used,
        // e.g. "215000" gives 215000 ms. An empty string gives 0.
        if (player == null || state == 6 || state == 1 || state == 0) {
            if (currentSong != null) {
                String duration = currentSong.duration;
                return TextUtils.isEmpty(duration) ? 0 : Integer.parseInt(duration);
            }
            return 0;
        }
        return player.getDuration();
    }

    @Override
    public final int getPosition() {
        // In state 0 the song is only announced, so the saved position is reported even if an old
        // player exists.
        if (player == null || state == 0) {
            return position;
        }

        return player.getCurrentPosition();
    }

    @Override
    public final void setPosition(int msec) {
        // Only stores the value; resumePlayback seeks to it when it differs from the player's
        // position.
        position = msec;
    }

    @Override
    public final void seekTo(int msec) {
        // Without an active player (none, preparing, paused or state 0) the target is only saved
        // and reported, and resumePlayback seeks there later.
        if (player == null || state == 1 || state == 5 || state == 0) {
            position = msec;
            listener.onProgressChanged(position, getDuration());
            return;
        }

        // While playing, state 3 makes onSeekComplete restart playback. Otherwise the seek runs
        // without a state change.
        if (player.isPlaying()) {
            state = 3;
            listener.onPlayStateChanged(state);
        }
        player.seekTo(msec);
    }

    @Override
    public final int getPlaylistId() {
        return playlistId;
    }

    @Override
    public final void setPlaylist(List<Music> playlist, int playlistId) {
        this.playlistId = playlistId;
        // stop(false) keeps the player for reuse. Clearing currentSong makes the next play() start
        // the new list's last entry, unless setCurrentSong comes first.
        stop(false);
        this.playlist = playlist;
        this.currentSong = null;
    }

    @Override
    public final List<Music> getPlaylist() {
        return playlist;
    }

    @Override
    public final Music getCurrentSong() {
        return currentSong;
    }

    @Override
    public final void setCurrentSong(Music music) {
        currentSong = music;
    }

    @Override
    public final void updateSong(Music music) {
        if (playlist == null || music == null) {
            return;
        }

        // The entry is found with Music.equals, but the current song is matched by mediaId. Only
        // the current song triggers listener updates and reloads, reported with true instead of
        // false.
        int index = playlist.indexOf(music);
        if (index != -1) {
            playlist.set(index, music);
            if (currentSong != null && music.mediaId.equals(currentSong.mediaId)) {
                currentSong = music;
                listener.onSongChanged(music, true);
                loadLyrics();
                loadCover();
            }
        }
    }

    @Override
    public final void removeSong(Music music) {
        if (playlist == null || music == null) return;

        // The successor is chosen before removal so the current index is still valid. When no
        // other song remains (null, or the same song in a one-entry list), listeners get the empty
        // song and everything stops fully.
        if (music.equals(currentSong)) {
            if (state == 4) {
                state = 6;
                progressHandler.removeCallbacks(progressTicker);
                Music next = getNextSong();

                // A playing song hands over to playSong.
                playlist.remove(music);
                currentSong = null;
                position = 0;
                if (next != null && !next.equals(music)) {
                    playSong(next);
                } else {
                    NowPlaying.getInstance().clear();
                    listener.onSongChanged(getEmptySong(), false);
                    listener.onLyricsLoaded(null, null);
                    listener.onCoverChanged(null);
                    listener.onProgressChanged(0, 0);
                    listener.onPlayStateChanged(state);
                    stop(true);
                    listener.onPlaylistChanged();
                }
            } else {
                // Not playing: the successor becomes current and is only announced through
                // publishCurrentSong. In a one-entry list getNextSong wraps to the same song,
                // which the equals check treats as empty.
                currentSong = getNextSong();
                playlist.remove(music);
                position = 0;
                if (currentSong != null && !currentSong.equals(music)) {
                    publishCurrentSong();
                } else {
                    NowPlaying.getInstance().clear();
                    listener.onSongChanged(getEmptySong(), false);
                    listener.onLyricsLoaded(null, null);
                    listener.onCoverChanged(null);
                    listener.onProgressChanged(0, 0);
                    stop(true);
                    listener.onPlaylistChanged();
                }
            }
        } else {
            playlist.remove(music);
        }
    }

    @Override
    public final int getCurrentIndex() {
        if (playlist != null && currentSong != null) {
            return playlist.indexOf(currentSong);
        }

        return -1;
    }

    /**
     * Modes 0, 2 and 3 advance the index by one, wrapping to 0 (size 5: index 4 gives 0). In mode
     * 0 a set stopAtEnd at the last entry pauses via pause() and returns null. Mode 1 may pick the
     * current song again. Unknown modes return null.
     */
    private Music getNextSong() {
        Music next = null;
        final List<Music> musicList = playlist;
        if (musicList == null || musicList.size() == 0) return null;

        int size = musicList.size();
        int index = getCurrentIndex();
        if (index == -1) index = 0;
        switch (playMode) {
            case 0:
                // stopAtEnd is cleared whatever the outcome in mode 0, so only the completion that
                // set it can stop at the end.
                if (stopAtEnd && index == size - 1) {
                    pause();
                } else {
                    // --size turns size into the last index for the wrap test; size is not used
                    // afterwards.
                    index = (index == --size) ? 0 : index + 1;
                    next = musicList.get(index);
                }
                stopAtEnd = false;
                break;
            case 1:
                next = musicList.get(new Random().nextInt(size));
                break;
            case 2:
            case 3:
                index = (index == --size) ? 0 : index + 1;
                next = musicList.get(index);
                break;
        }
        return next;
    }

    @Override
    public final int getAudioSessionId() {
        // After releasePlayer this returns 0, although audioSession keeps the shared id.
        if (player != null) {
            return player.getAudioSessionId();
        }
        return 0;
    }

    @Override
    public final int getPlayMode() {
        return playMode;
    }

    /**
     * Made once, on the players' shared session, enabled and set to the levels CustomEffect saved
     * ("l0,l1,...,0"). Null before the first song is prepared, or where the device refuses it.
     */
    @Override
    public final Equalizer getEqualizer() {
        if (equalizer == null && audioSession != 0) {
            try {
                equalizer = new Equalizer(0, audioSession);
                equalizer.setEnabled(true);
                String[] levels = SettingPrefs.getEqualizer(service).split(",");
                // The last item is skipped, so "l0,l1,0" sets bands 0 and 1. A value
                // Short.parseShort rejects throws NumberFormatException, caught below, which
                // leaves the equalizer enabled with the bands set so far.
                for (short i = 0; i < levels.length - 1; i++) {
                    equalizer.setBandLevel(i, Short.parseShort(levels[i]));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return equalizer;
    }

    /**
     * Made once on the players' shared session and enabled, like the equalizer, so its strength
     * outlives the effects page. Null before the first song is prepared, or where the device
     * refuses it.
     */
    @Override
    public final BassBoost getBassBoost() {
        if (bassBoost == null && audioSession != 0) {
            try {
                bassBoost = new BassBoost(0, audioSession);
                bassBoost.setEnabled(true);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return bassBoost;
    }

    @Override
    public final void setPlayMode(int mode) {
        // Looping is cleared unless the state is 2; onCompletion sets it again for mode 2.
        playMode = mode;
        listener.onPlayModeChanged(mode);
        if (state != 2 && player != null) {
            player.setLooping(false);
        }
    }

    @Override
    public final int getState() {
        return state;
    }

    @Override
    public final List<Sentence> getLyrics() {
        return lyrics;
    }

    @Override
    public final void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Mode 2 restarts the same song with looping on. Other modes flag stopAtEnd and advance,
        // and getNextSong decides whether mode 0 stops at the end.
        if (playMode != 2) {
            mp.setLooping(false);
            stopAtEnd = true; // 播放结束标记，列表播放到最后一首时停止
            next();
        } else {
            mp.setLooping(true);
            mp.start();
        }
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        stop(true);
        if (AppUtils.isNetworkConnected(service)) {
            next();
        }
        return true;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        // 这些信息码或extra为0时切到下一曲
        if (what == MediaPlayer.MEDIA_INFO_UNKNOWN
                || what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING
                || what == 703
                || what == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING
                || what == MediaPlayer.MEDIA_INFO_AUDIO_NOT_PLAYING
                || what == MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE) {
            next();
        } else if (extra == 0) {
            next();
        }
        return true;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        state = 2;
        resumePlayback();
        if (currentSong != null && TextUtils.isEmpty(currentSong.duration)) {
            currentSong.duration = mp.getDuration() + "";
            if (currentSong.online && TextUtils.isEmpty(currentSong.lrc)) {
                loadLyrics();
            }
        }
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mp, int percent) {
        listener.onBufferingUpdate(percent, getDuration());
    }

    @Override
    public final void onSeekComplete(MediaPlayer mp) {
        position = mp.getCurrentPosition();

        if (state == 3) {
            player.start();
            state = 4;
            progressHandler.post(progressTicker);
        }

        listener.onPlayStateChanged(state);
        listener.onProgressChanged(position, getDuration());
    }

    /**
     * Reports progress every 200 ms while posted. pause, next, previous, removeSong and stop
     * remove it.
     */
    final class ProgressTicker implements Runnable {

        @Override
        public void run() {
            listener.onProgressChanged(getPosition(), getDuration());
            // Reposts itself every 200 ms until removeCallbacks is called, and each extra post
            // starts another loop.
            progressHandler.postDelayed(progressTicker, 200);
        }
    }

    /**
     * Requests the stream URL for music.songId with the saved cookie. The result goes to
     * onOnlineInfoLoaded, where null counts as a failure.
     */
    private void fetchOnlineInfo(Music music) {
        SongUrlParser parser = new SongUrlParser();
        parser.addHeader("Cookie", SettingPrefs.getBaiduCookie(service));
        parser.load(info -> onOnlineInfoLoaded(music, info),
                LocaleFormatter.format("http://tingapi.ting.baidu.com/v1/restserver/ting?from=android&version=5.9.9.1&method=baidu.ting.song.getInfo&format=json&songid=%d",
                        music.songId));
    }

    private void onOnlineInfoLoaded(Music music, NamedTimestamp info) {
        // Compares by reference, so a result for a song that is no longer current is dropped.
        if (currentSong != null && currentSong != music) {
            // 正在播放另外一首歌，取消这首的播放
        } else if (info != null) {
            retryCount = 0;
            music.data = info.url;
            music.size = info.size;

            // With the player null, playSong skips its same-song toggle and prepares the song
            // fresh with its new URL.
            releasePlayer();
            playSong(music);
        } else {
            // Failures 1 to 3 fetch again and the fourth gives up, goes to state 6, and skips
            // ahead only when a network is connected.
            retryCount++;
            if (retryCount < 4) {
                fetchOnlineInfo(music);
            } else {
                retryCount = 0;
                state = 6;
                listener.onPlayStateChanged(state);
                if (AppUtils.isNetworkConnected(service)) {
                    ToastUtils.showToast(service, service.getString(R.string.unsupport_the_audio_file));
                    next();
                } else {
                    ToastUtils.showToast(service, service.getString(R.string.network_error));
                }
            }
        }
    }

    private void prepareMediaPlayer() {
        try {
            if (player == null) {
                player = new MediaPlayer();
                if (audioSession == 0) {
                    audioSession = player.getAudioSessionId();
                    getEqualizer(); // the saved levels are heard from the first song on
                } else {
                    player.setAudioSessionId(audioSession);
                }
                // A partial wake lock keeps the CPU running during playback with the screen off;
                // the platform requires the WAKE_LOCK permission for it.
                player.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                // Registered for prepared, completion, error, buffering and seek callbacks.
                player.setOnPreparedListener(this);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
                player.setOnBufferingUpdateListener(this);
                player.setOnSeekCompleteListener(this);
            } else {
                // reset returns a reused player to idle so setDataSource can be called again.
                player.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A matching position starts at once. Otherwise state 3 lets onSeekComplete start playback.
     * Example: pausing a local song at 42000 ms releases the player, so the new player sits at 0
     * after preparing and is sought to 42000.
     */
    private void resumePlayback() {
        if (player != null && !player.isPlaying()) {
            if (position == player.getCurrentPosition()) {
                player.start();
                state = 4;
                progressHandler.post(progressTicker);
            } else {
                state = 3;
                player.seekTo(position);
            }
            listener.onPlayStateChanged(state);
        }
    }

    /**
     * showPortrait 0 with the artist's image already shown skips everything, and 1 disables
     * covers. Without a cachedPath the image is downloaded when online; otherwise the file is decoded on
     * a lazily created single worker thread.
     */
    private void loadCover() {
        Music music = currentSong;
        // 当前歌手的图片已加载
        if (music.showPortrait == 0 && NowPlaying.getInstance().isCurrent(music.artist)) {
            return;
        }
        NowPlaying.getInstance().clear();
        listener.onCoverChanged(null);
        //不显示封面
        if (music.showPortrait == 1) return;

        ArtistImages target = new ArtistImages(music.artist);
        if (TextUtils.isEmpty(target.cachedPath)) {
            if (AppUtils.isNetworkConnected(service)) {
                BitmapResponseHandler handler = new BitmapResponseHandler(target);
                handler.load(this::onCoverLoaded, target.url);

            } else {
                // Offline with no cache still posts null, and applyCover then reports the artist
                // name without an image.
                postCover(null);
            }
        } else {
            // Made again here after stop(true) has shut the old one down.
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }

            executor.execute(() -> decodeCover(target));
        }
    }

    private void onCoverLoaded(ArtistImages args) {
        postCover(args);
    }

    /**
     * Runs on the executor thread, and postCover hands the result to the main thread.
     * defaultBitmap is set only where AppUtils reports one particular device maker.
     */
    private void decodeCover(final ArtistImages args) {
        Bitmap bitmap = BitmapFactory.decodeFile(args.cachedPath);
        args.bitmap = bitmap;
        CoverImages images = ImageUtils.makeCircle(bitmap);
        args.smallBitmap = images.cover;
        args.largeBitmap = images.thumbnail;
        if (AppUtils.isXiaomi()) {
            args.defaultBitmap = ImageUtils.cropSquare(bitmap);
        }
        postCover(args);
    }

    private void postCover(final ArtistImages args) {
        // The 300 ms delay runs on mainHandler, and applyCover checks the current artist only when
        // it runs.
        mainHandler.postDelayed(() -> applyCover(args), 300);
    }

    private void applyCover(ArtistImages cover) {
        Music info = currentSong;
        // A cover for another artist than the current one is ignored. A null cover still reports
        // the current artist's name.
        if (cover != null && info != null && cover.name.equals(info.artist)) {
            synchronized (NowPlaying.getInstance()) {
                NowPlaying.getInstance().current = cover;
            }
            listener.onCoverChanged(cover.name);
        }
        if (cover == null && info != null) {
            listener.onCoverChanged(info.artist);
        }
    }

    private void loadLyrics() {
        Music music = currentSong;
        // 使用缓存中的歌词
        if (lyrics != null && (music.showLyric == 0
                && lyricLoader != null && lyricLoader.matches(music))) {
            return;
        }

        lyrics = null;
        listener.onLyricsLoaded(null, null);
        if (music.showLyric == 1) return;

        lyricLoader = new LyricLoader((source, lyricText, sentences) -> onLyricsLoaded(source, lyricText, sentences));
        lyricLoader.load(service, currentSong);
    }

    private void onLyricsLoaded(final Music source, final String lyricText, final List<Sentence> sentences) {
        // Loader results are posted to mainHandler before use.
        mainHandler.post(() -> applyLyrics(sentences, source, lyricText));
    }

    private void applyLyrics(List<Sentence> sentences, Music source, String lyricText) {
        // Null sentences leave lyrics null from loadLyrics. Results for another mediaId are
        // dropped, and in state 0 progress is reported once more with the new lyrics.
        if (sentences == null || currentSong == null || source == null) {
            return;
        }

        if (source.mediaId.equals(currentSong.mediaId)) {
            lyrics = sentences;
            listener.onLyricsLoaded(lyricText, sentences);
            if (state == 0) {
                listener.onProgressChanged(getPosition(), getDuration());
            }
        }
    }

    /**
     * Built once and reused; listeners receive it when the playlist runs out.
     */
    private Music getEmptySong() {
        if (emptySong == null) {
            emptySong = new Music();
            emptySong.mediaId = "000000000";
            emptySong.title = "";
            emptySong.artist = "";
            emptySong.album = "";
            emptySong.duration = "0";
            emptySong.data = "";
            emptySong.dateAdded = 0;
            emptySong.dateModified = 0;
            emptySong.favourite = 0;
            emptySong.lrc = "";
            emptySong.size = 0;
        }
        return emptySong;
    }
}
