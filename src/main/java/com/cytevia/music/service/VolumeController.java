/*
 * Reads and sets the music stream volume through the system AudioManager.
 */
package com.cytevia.music.service;

import android.content.Context;
import android.media.AudioManager;

public final class VolumeController {

    public AudioManager audioManager;

    public VolumeController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public final int getVolume() {
        // Returns the stream's volume index, not a percentage.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public final void setVolume(int volume) {
        // Plays a feedback tone without showing the volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
    }
}
