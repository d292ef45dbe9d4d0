/*
 * Implements every PlaybackListener callback as a no-op, so a subclass overrides only the events
 * it needs. onPlaylistChanged is final, so subclasses cannot react to playlist changes through it.
 */
package com.cytevia.music.service;

import com.cytevia.music.model.Music;
import com.cytevia.music.model.Sentence;

import java.util.List;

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
    public void onSongChanged(Music song, boolean songUpdated) {
        // Do nothing
    }

    @Override
    public void onCoverChanged(String artist) {
        // Do nothing
    }

    @Override
    public void onLyricsLoaded(String lyricText, List<Sentence> lyrics) {
        // Do nothing
    }

    @Override
    public void onPlayModeChanged(int playMode) {
        // Do nothing
    }

    @Override
    public final void onPlaylistChanged() {
        // Do nothing
    }

    @Override
    public void onBufferingUpdate(int percent, int duration) {
        // Do nothing
    }
}
