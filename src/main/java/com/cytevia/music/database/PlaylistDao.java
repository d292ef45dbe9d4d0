/*
 * Loads playlists with their song counts into a list this object keeps, which MusicManager reads
 * as a cache and appends to. loadPlaylists refills the same list object in place, and containsName
 * checks names against it.
 */
package com.cytevia.music.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cytevia.music.model.Playlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 操作playlist表
 */
public final class PlaylistDao {
    public List<Playlist> playlists;

    public PlaylistDao() {
        playlists = new ArrayList<>();
    }

    public final List<Playlist> loadPlaylists(Context context) {

        // The LEFT JOIN keeps playlists with no entries. Counting playlistDetails.playlistId skips
        // the NULL this produces, so such a playlist gets size 0.
        String sql = "select playlist.*, count(playlistDetails.playlistId) as size from playlist left join " +
                "playlistDetails on playlist._id = playlistDetails.playlistId group by playlist._id";
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);

        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            // Cleared only when a cursor exists, so a failed query leaves the previous contents.
            playlists.clear();

            while (cursor.moveToNext()) {
                Playlist playlist = new Playlist();
                playlist.playlistId = cursor.getString(cursor.getColumnIndex(DatabaseHelper._ID_COLUMN));
                playlist.size = cursor.getInt(cursor.getColumnIndex("size"));
                playlist.name = cursor.getString(cursor.getColumnIndex(DatabaseHelper.NAME_COLUMN));
                playlist.icon = cursor.getString(cursor.getColumnIndex(DatabaseHelper.PLAYLIST_ICON));
                playlist.dateAdded = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.DATE_ADDED));
                playlist.dateModified = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.DATE_MODIFIED));

                playlists.add(playlist);
            }
            // The order comes from Playlist's compareTo.
            Collections.sort(playlists);
            cursor.close();
        }
        return playlists;
    }

    /**
     * Case-insensitive, so Rock matches rock. name must be non-null.
     */
    public final boolean containsName(String name) {
        for (int i = 0, size = playlists.size(); i < size; i++) {
            if (name.equalsIgnoreCase(playlists.get(i).name)) {
                return true;
            }
        }
        return false;
    }
}
