/*
 * Hands the bound playback service to CustomEffect. On connect it stores the binder on the
 * activity and then asks the activity to set up its equalizer. On disconnect it only drops the
 * binder reference.
 */
package com.cytevia.music.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cytevia.music.service.MusicPlaybackService;

/**
 * CustomEffect's connection: once bound, takes the player's equalizer.
 */
final class EffectServiceConnection implements ServiceConnection {
    private final CustomEffect activity;

    EffectServiceConnection(CustomEffect activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is stored before initEqualizer runs, so the activity holds it during that
        // call.
        activity.playbackService = (MusicPlaybackService.PlaybackBinder) service;
        activity.initEqualizer();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Nothing is rebuilt here; the activity keeps whatever initEqualizer set up earlier.
        activity.playbackService = null;
    }
}
