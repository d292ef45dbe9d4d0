package com.cytevia.music.service;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

import com.cytevia.music.model.Music;
import com.cytevia.music.model.Sentence;

import java.util.List;

/**
 * Playback operations and queries. MediaSessionManager drives the player through these same calls.
 */
public interface PlaybackController {
    /**
     * 设置歌单，停止当前播放
     *
     * @param songs 待播放的歌曲
     * @param playlistId 歌单 id
     */
    void setPlaylist(List<Music> songs, int playlistId);

    /**
     * 播放指定的歌曲
     *
     * @param song 播放的歌曲
     */
    void playSong(Music song);

    /**
     * 通知当前歌曲，不开始播放
     */
    void publishCurrentSong();

    /**
     * 开始播放
     */
    void play();

    /**
     * 暂停播放
     */
    void pause();

    /**
     * 播放下一首
     */
    void next();

    /**
     * 播放上一首
     */
    void previous();

    /**
     * 移除参数中的歌曲
     *
     * @param song 待处理的歌曲
     */
    void removeSong(Music song);

    /**
     * 设置当前歌曲
     *
     * @param song 待处理的歌曲
     */
    void setCurrentSong(Music song);

    /**
     * 更新参数中的歌曲
     *
     * @param song 待处理的歌曲
     */
    void updateSong(Music song);

    /**
     * 设置播放模式
     */
    void setPlayMode(int mode);

    /**
     * 设置播放进度，不跳转
     *
     * @param position 播放进度
     */
    void setPosition(int position);

    /**
     * 获取当前播放的歌曲
     *
     * @return 当前歌曲
     */
    Music getCurrentSong();

    /**
     * Returns the parsed lyric lines of the current song.
     */
    List<Sentence> getLyrics();

    /**
     * android 支持，获取当前播放器 id
     */
    int getAudioSessionId();

    /**
     * 获取当前播放进度
     *
     * @return 播放进度
     */
    int getPosition();

    /**
     * 获取当前歌单 id
     *
     * @return 歌单 id
     */
    int getPlaylistId();

    /**
     * 跳转到指定播放进度
     *
     * @param position 播放进度
     */
    void seekTo(int position);

    /**
     * 获取当前歌曲在播放列表中的位置
     *
     * @return 当前位置，没有时为 -1
     */
    int getCurrentIndex();

    /**
     * 停止播放
     *
     * @param fullStop 是否完全退出
     */
    void stop(boolean fullStop);

    /**
     * 获取当前播放列表
     *
     * @return 当前播放列表
     */
    List<Music> getPlaylist();

    /**
     * 获取当前播放歌曲的时长
     *
     * @return 播放时长
     */
    int getDuration();

    /**
     * 获取当前播放模式
     *
     * @return 当前播放模式
     */
    int getPlayMode();

    /**
     * The equalizer on the player's audio session; null before the first song is prepared or where
     * the device has none.
     */
    Equalizer getEqualizer();

    /**
     * The bass boost on the player's audio session, kept like the equalizer; null in the same cases.
     */
    BassBoost getBassBoost();

    /**
     * 判断当前是否正在播放
     *
     * @return 是否正在播放
     */
    boolean isPlaying();

    /**
     * Returns the raw player state. MediaSessionManager treats the value 5 as the state in which a
     * focus-paused track may be acted on again.
     */
    int getState();

    /**
     * Only MusicPlayer keeps the listener; the binder and ServiceClient ignore it.
     */
    void setListener(PlaybackListener playbackListener);

    interface PlaybackListener {
        /**
         * 监听播放状态的变化
         *
         * @param playbackState 播放状态
         */
        void onPlayStateChanged(int playbackState);

        /**
         * 监听播放歌曲进度的变化
         *
         * @param currentPosition 当前播放歌曲的进度
         * @param duration 当前播放歌曲的时长
         */
        void onProgressChanged(int currentPosition, int duration);

        /**
         * 监听播放歌曲的变化
         *
         * @param song 当前歌曲
         * @param songUpdated true 时只是当前歌曲的信息（如收藏）变了
         */
        void onSongChanged(Music song, boolean songUpdated);

        /**
         * 监听歌手图片的变化
         *
         * @param artist 图片所属的歌手，没有图片时为 null
         */
        void onCoverChanged(String artist);

        /**
         * Delivers the raw lyric text together with its parsed lines; both are null while lyrics
         * are cleared.
         */
        void onLyricsLoaded(String lyricText, List<Sentence> lyrics);

        /**
         * 监听播放模式的变化
         *
         * @param playMode 播放模式
         */
        void onPlayModeChanged(int playMode);

        /**
         * Signals that the queue contents changed, with no details.
         */
        void onPlaylistChanged();

        /**
         * Reports the buffered percentage of the current song, with its duration.
         */
        void onBufferingUpdate(int percent, int duration);
    }
}
