/*
 * Process-wide holder of the current artist images, created lazily by getInstance; its
 * synchronized accessors let threads read, test, clear and draw art from it.
 */
package com.cytevia.music.service;

import android.graphics.Bitmap;

import com.cytevia.music.model.ArtistImages;
import com.cytevia.music.util.AppUtils;

public final class NowPlaying {

    private static NowPlaying instance;

    ArtistImages current;

    private NowPlaying() {

    }

    public static NowPlaying getInstance() {
        if (instance == null) {
            instance = new NowPlaying();
        }
        return instance;
    }

    public synchronized ArtistImages getCurrent() {
        return current;
    }

    public synchronized void clear() {
        current = null;
    }

    public synchronized boolean isCurrent(String artist) {
        // A null current or a different name gives false; the name comparison is exact and
        // case-sensitive.
        return current != null && current.name.equals(artist);
    }

    public synchronized Bitmap getAlbumArt() {
        if (current != null) {
            // When the device check passes, defaultBitmap is returned; otherwise bitmap.
            if (AppUtils.isXiaomi()) {
                return current.defaultBitmap;
            } else {
                return current.bitmap;
            }
        }
        return null;
    }
}
