/*
 * Writes and deletes rows of the playlistDetails table, each linking a playlist id to a music id.
 * addMusics and replaceMusicId run inside a transaction and reuse one compiled statement, binding
 * and executing it once per row. Both build each row's _id by concatenating the playlist id and
 * the music id. The delete methods call SQLiteDatabase.delete directly and return its deleted-row
 * count.
 */
package com.cytevia.music.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.cytevia.music.model.Music;
import com.cytevia.music.model.Playlist;

import java.util.List;

/**
 * 歌单的详情
 */
public final class PlaylistDetailStore {

    /**
     * 添加多首歌曲到一个歌单
     *
     * @param playlistId 歌单id
     * @param musics     歌曲集合
     */
    public static int addMusics(Context context, String playlistId, List<Music> musics) {
        // Returns 0 without touching the database when the context is null or the list is null or
        // empty; playlistId itself is not checked.
        if (context == null || musics == null || musics.size() <= 0) {
            return 0;
        }

        // One timestamp is taken for the whole batch and written to both date_added and
        // date_modified of every row.
        long dateAdded = System.currentTimeMillis();
        final SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        db.beginTransaction();
        // SQLite's "replace into" deletes any existing row that conflicts on a unique key before
        // inserting, so re-adding the same song overwrites that row instead of failing.
        String sql = "replace into playlistDetails" +
                "(_id,playlistId,musicId,date_added,date_modified) VALUES (?, ?, ?, ?, ?)";

        SQLiteStatement statement = db.compileStatement(sql);
        for (Music music : musics) {
            // _id is the playlist id followed by the media id, e.g. playlist "12" and song "345"
            // give "12345".
            statement.bindString(1, playlistId + music.mediaId);
            statement.bindString(2, playlistId);
            statement.bindString(3, music.mediaId);
            statement.bindLong(4, dateAdded);
            statement.bindLong(5, dateAdded);
            statement.execute();
            statement.clearBindings();
        }
        statement.close();

        db.setTransactionSuccessful();
        db.endTransaction();

        // Returns the size of the input list, not a count of rows the database reports as changed.
        return musics.size();
    }

    /**
     * Points each cached playlist's row for whereMusicId at replaceWithId and rebuilds its _id in
     * the same playlistId + musicId form; returns the number of playlists visited, not rows
     * updated.
     */
    public static int replaceMusicId(Context context, String whereMusicId, String replaceWithId) {
        if (context == null) {
            return 0;
        }

        final SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        db.beginTransaction();

        String sql = "update playlistDetails set _id = ?, musicId = ? where musicId = ? and playlistId = ?";
        SQLiteStatement statement = db.compileStatement(sql);

        // Only playlists in MusicManager's cached list are visited, so rows of any other playlist
        // keep the old music id.
        List<Playlist> playlists = MusicManager.getInstance().getCachedPlaylists(context);
        for (Playlist playlist : playlists) {
            statement.bindString(1, playlist.playlistId + replaceWithId);
            statement.bindString(2, replaceWithId);
            statement.bindString(3, whereMusicId);
            statement.bindString(4, playlist.playlistId);
            statement.execute();
            statement.clearBindings();
        }
        statement.close();

        db.setTransactionSuccessful();
        db.endTransaction();

        return playlists.size();
    }

    /**
     * Removes the song from the one playlist only; returns the number of deleted rows.
     */
    public static int deleteFromPlaylistByMusicId(Context context, String playlistId, String musicId) {
        return DatabaseHelper.getDatabase(context).delete("playlistDetails", "playlistId = ? AND musicId = ?",
                new String[]{playlistId, musicId});
    }

    /**
     * Deletes the song from every playlist at once, unlike deleteFromPlaylistByMusicId, and
     * returns the number of rows removed.
     */
    public static int deleteByMusicId(Context context, String musicId) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        String whereClause = "musicId = ?";
        int ret = db.delete("playlistDetails", whereClause, new String[]{musicId});
        new StringBuilder("DeleteByMusicId ").append(musicId).append(ret > 0 ? " success" : " failure");
        return ret;
    }
}
