/*
 * Quick Settings tile that mirrors and drives playback through a ServiceClient connection.
 * onStartListening binds the client and, once connected, registers playbackListener so that song
 * and play-state events restyle the tile through updateTile. onStopListening unbinds the client,
 * and onTileRemoved also releases it. Taps reach onClick, which counts quick taps with a 300 ms
 * Timer and sends play/pause, next or previous broadcasts, or opens MainActivity when no song is
 * current. Taps and timer threads share clickCount and timer, and both touch them only while
 * holding the service's monitor.
 */
package com.cytevia.music.service;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.text.TextUtils;

import com.cytevia.music.R;
import com.cytevia.music.activity.MainActivity;
import com.cytevia.music.model.Music;

import java.util.Timer;
import java.util.TimerTask;

//Quick Settings Tile
@TargetApi(Build.VERSION_CODES.N)
public class GreenMusicTileService extends TileService {

    /**
     * Quick taps counted so far, from 0 to 2; it returns to 0 once a gesture's action is sent.
     */
    int clickCount;

    /**
     * Created on the first onStartListening and reused by later binds until the tile is removed.
     */
    ServiceClient controller;
    /**
     * Pending decision timer for the current tap sequence, or null when none is waiting.
     */
    Timer timer;

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        // A freshly added tile starts inactive, and its label is left as it is because the label
        // argument is null.
        updateTile(Tile.STATE_INACTIVE, null);
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        // Removal passes true, so the client is released as well as unbound, unlike
        // onStopListening.
        unbindController(true);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        if (controller == null) {
            controller = new ServiceClient(this);
        }
        controller.bind(connectionCallback);
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        // The client is kept rather than released, so the next onStartListening can rebind the
        // same instance.
        unbindController(false);
    }

    @Override
    public synchronized void onClick() {
        super.onClick();

        // one click toggles playback, two clicks skip to next, three clicks go to previous. Taps
        // and timer tasks take turns on this object; a task whose count a later tap has moved on
        // leaves the new timer alone.
        if (controller.getCurrentSong() != null) {
            // Example with taps at 0 and 200 ms: the first tap sets the count to 1 and arms a 300
            // ms task. The second raises it to 2 and replaces that task with one due at 500 ms,
            // which finds 2, resets the count and sends next.
            if (clickCount == 0) {
                clickCount++;
                // A cancelled java.util.Timer cannot take new tasks, so each stage cancels the old
                // one and builds a new Timer.
                cancelTimer();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (GreenMusicTileService.this) {
                            if (clickCount == 1) {
                                cancelTimer();
                                clickCount = 0;
                                sendBroadcast(new Intent("com.cytevia.music.NOTIFY_PLAY_PAUSE"));
                                // Only the single-tap path follows the play/pause broadcast with
                                // NOTIFY_CLOSE.
                                sendBroadcast(new Intent("com.cytevia.music.NOTIFY_CLOSE"));
                            }
                        }
                    }
                }, 300);
            } else if (clickCount == 1) {
                clickCount++;
                cancelTimer();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (GreenMusicTileService.this) {
                            if (clickCount == 2) {
                                cancelTimer();
                                clickCount = 0;
                                sendBroadcast(new Intent("com.cytevia.music.NOTIFY_NEXT"));
                            }
                        }
                    }
                }, 300);
            } else if (clickCount == 2) {
                // The third tap sends previous at once with no timer, and the count ends at 0 so
                // the next tap starts a new sequence.
                clickCount++;
                cancelTimer();
                clickCount = 0;
                sendBroadcast(new Intent("com.cytevia.music.NOTIFY_PRE"));
            }
        } else {
            // With no current song, the tap opens MainActivity in a new task and collapses the
            // panel.
            startActivityAndCollapse(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private void updateTile(int state, String label) {
        Tile tile = getQsTile();
        // getQsTile can return null, and then nothing is changed.
        if (tile != null) {
            if (state != tile.getState()) {
                tile.setState(state);
            }
            // A null or empty label keeps the current text, so state-only updates pass null.
            if (!TextUtils.isEmpty(label)) {
                tile.setLabel(label);
            }
            // Changes made to the Tile object show only after updateTile pushes them.
            tile.updateTile();
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    PlaybackAdapter playbackListener = new PlaybackAdapter() {

        @Override
        public void onSongChanged(Music song, boolean ratingChanged) {
            super.onSongChanged(song, ratingChanged);
            // A null song leaves the tile as it is.
            if (song != null) {
                updateTile(Tile.STATE_ACTIVE, song.title);
            }
        }

        @Override
        public void onPlayStateChanged(int state) {
            super.onPlayStateChanged(state);
            // States 3 and 4 make the tile active and every other state makes it inactive; neither
            // case changes the label.
            switch (state) {
                case 3:
                case 4:
                    updateTile(Tile.STATE_ACTIVE, null);
                    break;
                default:
                    updateTile(Tile.STATE_INACTIVE, null);
                    break;
            }
        }
    };

    private void unbindController(boolean release) {
        if (controller != null) {
            // The listener is removed before unbinding, so no playback event reaches the tile
            // after it stops listening.
            controller.removeListener(playbackListener);
            controller.unbind();
            if (release) {
                controller.release();
            }
        }
    }

    ServiceClient.ServiceCallback connectionCallback = new ServiceClient.ServiceCallback() {
        @Override
        public void onConnected() {
            // The listener is added only here, once a connection exists, and it is added again on
            // each bind after unbindController removed it.
            controller.addListener(playbackListener);

            int state = Tile.STATE_INACTIVE;
            if (controller.isPlaying()) {
                state = Tile.STATE_ACTIVE;
            }

            Music song = controller.getCurrentSong();
            // The label falls back to the app name when no song is loaded.
            updateTile(state, song != null ? song.title : getString(R.string.app_name));
        }
    };
}
