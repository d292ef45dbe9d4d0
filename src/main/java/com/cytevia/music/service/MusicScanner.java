/*
 * Walks files and folders, reads the tags of each accepted audio file with one shared
 * MediaMetadataRetriever, and collects Music records in the songs set. scanDirectory recurses into
 * subfolders using acceptFile as its filter. It skips files whose parent folder is in excludedDirs
 * and checks stopped before each entry, so setting that flag ends the walk early. scanFile fills
 * in a record, reports the file to listener and asks the system media scanner to index it.
 * excludedDirs must be assigned before the walk reaches its first file.
 */
package com.cytevia.music.service;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

import com.cytevia.music.model.Music;
import com.cytevia.music.util.SettingPrefs;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class MusicScanner {

    public Context context;
    public Set<Music> songs;

    /**
     * Read from settings once, in the constructor. When true, acceptFile also requires a minimum
     * file size.
     */
    private boolean sizeFilterEnabled;
    public boolean stopped;

    public Set<String> excludedDirs;

    public MediaMetadataRetriever retriever;

    public MusicScanner(Context context) {
        this.context = context.getApplicationContext();
        songs = new HashSet<>();
        retriever = new MediaMetadataRetriever();
        sizeFilterEnabled = SettingPrefs.isScanSmallMusic(this.context);
    }

    public ScanListener listener;

    public void scanDirectory(File directory) {
        if (stopped) return;
        File[] files;
        if (directory.isDirectory()) {
            // Directories always pass the filter. A plain file passed in is wrapped without the
            // filter, so it is scanned whatever its extension or size.
            files = directory.listFiles(this::acceptFile);
        } else {
            files = new File[]{directory};
        }
        // listFiles can return null for an unreadable folder. Both null and an empty result end
        // the call here.
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (stopped) return;
                if (file.isDirectory()) {
                    scanDirectory(file);
                } else if (!excludedDirs.contains(file.getParent())) {
                    scanFile(file);
                }
            }
        }
    }

    public Music scanFile(File file) {
        new StringBuilder("retriever audio ").append(file.getAbsolutePath());
        try {
            Music song = new Music();
            retriever.setDataSource(file.getAbsolutePath());
            song.duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            song.size = file.length();
            if (TextUtils.isEmpty(song.duration)) {
                song.duration = "";
                // mediaId joins size and duration as strings. For example, size 4096000 and
                // duration "215000" give "4096000215000"; with no duration, it is the size alone.
                song.mediaId = "" + song.size;
            } else {
                song.mediaId = song.size + song.duration;
            }
            song.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (TextUtils.isEmpty(song.title)) {
                // Falls back to the file name before its last dot, so "song.live.mp3" gives
                // "song.live". A name with no dot keeps whatever the retriever returned.
                if (file.getName().lastIndexOf(".") != -1)
                    song.title = file.getName().substring(0, file.getName().lastIndexOf("."));
            }
            song.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (TextUtils.isEmpty(song.artist)) song.artist = "<unknown>";
            song.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            if (TextUtils.isEmpty(song.album)) song.album = "<unknown>";
            song.data = file.getAbsolutePath();
            song.folder = file.getParent();
            if (TextUtils.isEmpty(song.folder)) {
                song.folder = "";
            }
            song.showLyric = 0;
            song.showPortrait = 0;
            song.lyricOffset = 0;
            song.dateModified = file.lastModified();
            song.dateAdded = System.currentTimeMillis();
            // The record is added before the listener and media scanner calls. Any exception, for
            // example from setDataSource, skips the file and the method returns null.
            songs.add(song);
            if (listener != null) listener.onScan(file);
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
            return song;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface ScanListener {

        void onScan(File file);
    }

    /**
     * Matches by suffix only, and expects a name that is already lower case.
     */
    private static boolean isSupportedAudio(String lowerFileName) {
        return lowerFileName.endsWith(".mp3")
                || lowerFileName.endsWith(".flac")
                || lowerFileName.endsWith(".ape")
                || lowerFileName.endsWith(".midi")
                || lowerFileName.endsWith(".wav")
                || lowerFileName.endsWith(".aac")
                || lowerFileName.endsWith(".mp4")
                || lowerFileName.endsWith(".m4a");
    }

    private boolean acceptFile(File file) {
        if (file.isDirectory()) return true;
        String lowerFileName = file.getName().toLowerCase();
        if (sizeFilterEnabled) {
            boolean isAudMp4 = lowerFileName.endsWith(".mp4") || lowerFileName.endsWith(".m4a");
            // With the filter on, a .mp4 or .m4a needs more than 1,024,000 bytes, with no further
            // extension check. Other files need more than 102,400 bytes and a supported extension.
            // For example, a 500 KB .m4a is rejected, while a 500 KB .mp3 is accepted.
            return isAudMp4 ? file.length() > 1000 * 1024 : file.length() > 100 * 1024 && isSupportedAudio(lowerFileName);
        } else {
            return isSupportedAudio(lowerFileName);
        }
    }
}
