/*
 * Gives UI code the PlaybackController calls of the playback service through its local binder.
 * bind starts and binds the service, and each call forwards to the binder once connected. Before
 * onServiceConnected stores the binder, calls do nothing and getters return null, 0 or -1. The
 * first connection that finds a non-empty play history restores it as the playlist and announces
 * the current song without playing it.
 */
package com.cytevia.music.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.IBinder;

import com.cytevia.music.database.MusicManager;
import com.cytevia.music.database.PlayHistoryDao;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.MusicBundle;
import com.cytevia.music.model.Sentence;

import java.util.List;

public final class ServiceClient implements PlaybackController {
    /**
     * Null until connected and again after a disconnect; every forwarding call checks it.
     */
    MusicPlaybackService.PlaybackBinder binder;
    ServiceCallback callback;
    Context context;
    /**
     * Prevents binding twice or unbinding without a binding.
     */
    private boolean bound;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself stays after a disconnect, so a later onServiceConnected stores a
            // fresh binder.
            binder = null;
            connected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (MusicPlaybackService.PlaybackBinder) service;
            // playlistLoaded is static, so history is restored once per process across clients. An
            // empty history leaves it false, and later connections read it again.
            if (!playlistLoaded) {
                MusicManager.getInstance();
                MusicBundle musicBundle = PlayHistoryDao.getPlayHistory(context);
                if (musicBundle.musics.size() > 0) {
                    playlistLoaded = true;
                    // The list's hashCode is passed as the player's playlist id.
                    setPlaylist(musicBundle.musics, musicBundle.musics.hashCode());
                    if (musicBundle.music != null) {
                        setCurrentSong(musicBundle.music);
                    } else {
                        setCurrentSong(musicBundle.musics.get(0));
                    }
                    // Only announces the restored song; nothing starts.
                    publishCurrentSong();
                }
            }
            // The callback runs before connected becomes true.
            if (callback != null) {
                callback.onConnected();
            }
            connected = true;
        }
    };
    boolean connected;
    static boolean playlistLoaded;

    public ServiceClient(Context context) {
        this.context = context;
    }

    /**
     * startService before bindService keeps the service running after unbind. A new callback
     * replaces the old one even when already bound, but it is called only when a connection is
     * made.
     */
    public final void bind(ServiceCallback callback) {
        this.callback = callback;

        if (!bound) {
            bound = true;
            Intent service = new Intent(context, MusicPlaybackService.class);
            context.startService(service);
            context.bindService(service, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Clears the callback and connected flag even when not bound.
     */
    public final void unbind() {
        callback = null;
        connected = false;

        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
    }

    @Override
    public void publishCurrentSong() {
        if (binder != null) {
            binder.publishCurrentSong();
        }
    }

    @Override
    public void play() {
        if (binder != null) {
            binder.play();
        }
    }

    @Override
    public void playSong(Music music) {
        // Null songs are dropped here, unlike MusicPlayer.playSong, where null stops playback.
        if (binder != null && music != null) {
            binder.playSong(music);
        }
    }

    @Override
    public void pause() {
        if (binder != null) {
            binder.pause();
        }
    }

    @Override
    public void next() {
        if (binder != null) {
            binder.next();
        }
    }

    @Override
    public void previous() {
        if (binder != null) {
            binder.previous();
        }
    }

    @Override
    public void stop(boolean fullStop) {
        if (binder != null) {
            binder.stop(fullStop);
        }
    }

    @Override
    public boolean isPlaying() {
        return binder != null && binder.isPlaying();
    }

    @Override
    public void seekTo(int position) {
        if (binder != null) {
            binder.seekTo(position);
        }
    }

    @Override
    public int getPlaylistId() {
        if (binder != null) {
            return binder.getPlaylistId();
        }
        return -1;
    }

    @Override
    public void setCurrentSong(Music music) {
        if (binder != null && music != null) {
            binder.setCurrentSong(music);
        }
    }

    @Override
    public void removeSong(Music music) {
        if (binder != null && music != null) {
            binder.removeSong(music);
        }
    }

    @Override
    public Music getCurrentSong() {
        if (binder != null) {
            return binder.getCurrentSong();
        }
        return null;
    }

    @Override
    public void updateSong(Music music) {
        if (binder != null) {
            binder.updateSong(music);
        }
    }

    @Override
    public void setPlaylist(List<Music> playlist, int playlistId) {
        // Null lists are ignored.
        if (binder != null && playlist != null) {
            binder.setPlaylist(playlist, playlistId);
        }
    }

    @Override
    public List<Music> getPlaylist() {
        if (binder != null) {
            return binder.getPlaylist();
        }
        return null;
    }

    @Override
    public int getCurrentIndex() {
        if (binder != null) {
            return binder.getCurrentIndex();
        }
        return -1;
    }

    @Override
    public int getAudioSessionId() {
        if (binder != null) {
            return binder.getAudioSessionId();
        }
        return 0;
    }

    @Override
    public int getPlayMode() {
        if (binder != null) {
            return binder.getPlayMode();
        }
        return 0;
    }

    @Override
    public Equalizer getEqualizer() {
        if (binder != null) {
            return binder.getEqualizer();
        }
        return null;
    }

    @Override
    public BassBoost getBassBoost() {
        if (binder != null) {
            return binder.getBassBoost();
        }
        return null;
    }

    @Override
    public void setPlayMode(int mode) {
        if (binder != null) {
            binder.setPlayMode(mode);
        }
    }

    @Override
    public int getState() {
        if (binder != null) {
            return binder.getState();
        }
        return 0;
    }

    @Override
    public List<Sentence> getLyrics() {
        if (binder != null) {
            return binder.getLyrics();
        }
        return null;
    }

    @Override
    public int getDuration() {
        if (binder != null) {
            return binder.getDuration();
        }
        return 0;
    }

    @Override
    public int getPosition() {
        if (binder != null) {
            return binder.getPosition();
        }
        return 0;
    }

    @Override
    public void setPosition(int position) {
        if (binder != null) {
            binder.setPosition(position);
        }
    }

    /**
     * Does nothing; listeners go through addListener and removeListener.
     */
    @Override
    public void setListener(PlaybackListener listener) {
    }

    /**
     * Works only while connected, so a listener added before the connection is dropped;
     * ServiceCallback.onConnected is the point where adding works.
     */
    public final void addListener(PlaybackListener listener) {
        if (binder != null) {
            binder.addListener(listener);
        }
    }

    public final void removeListener(PlaybackListener listener) {
        if (binder != null) {
            binder.removeListener(listener);
        }
    }

    /**
     * Forwards to exitAfterFinish only while connected, and does not unbind.
     */
    public final void release() {
        if (binder != null) {
            binder.exitAfterFinish();
        }
    }

    /**
     * Called after the binder is stored and any history is restored.
     */
    public interface ServiceCallback {
        void onConnected();
    }
}
