package com.cytevia.music.service;

import com.cytevia.music.model.Music;
import com.cytevia.music.model.Sentence;

import java.util.List;

/**
 * No-op listener base, so subclasses override only the events they need. onPlaylistChanged is
 * final, so subclasses can never react to it.
 */
public class PlaybackAdapter implements PlaybackController.PlaybackListener {
    @Override
    public void onPlayStateChanged(int playbackState) {
        // Do nothing
    }

    @Override
    public void onProgressChanged(int currentPosition, int duration) {
        // Do nothing
    }

    @Override
    public void onSongChanged(Music song, boolean changeSongManually) {
        // Do nothing
    }

    @Override
    public void onLyricChanged(String lyric) {
        // Do nothing
    }

    @Override
    public void onLyricsLoaded(String currentSong, List<Sentence> lyrics) {
        // Do nothing
    }

    @Override
    public void onPlayModeChanged(int playModeRes) {
        // Do nothing
    }

    @Override
    public final void onPlaylistChanged() {
        // Do nothing
    }

    @Override
    public void onError(int errorCode, int errorType) {
        // Do nothing
    }
}
