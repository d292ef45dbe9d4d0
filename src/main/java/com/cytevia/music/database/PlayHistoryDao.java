/*
 * Stores the play history as a list of song ids and reads it back as full songs. saveHistory
 * replaces every stored id in one transaction. getPlayHistory selects the music rows whose _id is
 * among those ids and marks the song saved as play_item_id. The history table holds no song data
 * of its own, so a song deleted from music drops out of the history when read.
 */
package com.cytevia.music.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.cytevia.music.R;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.MusicBundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 操作PlayHistory表
 */
public final class PlayHistoryDao {
    /**
     * context must be non-null. There is no ORDER BY, so rows come back in whatever order SQLite
     * returns them from music, not necessarily the saved order. An id stored twice yields one
     * song.
     */
    public static MusicBundle getPlayHistory(Context context) {
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        MusicBundle musicBundle = new MusicBundle();

        String playItemId = context.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("play_item_id", "");
        String sql = "SELECT * FROM " + DatabaseHelper.MUSIC_INFO_TABLE + " WHERE _id IN (SELECT " +
                DatabaseHelper.PLAY_HISTORY_ID_COLUMN + " FROM " + DatabaseHelper.PLAY_HISTORY_TABLE + ");";
        Cursor cursor = database.rawQuery(sql, null);
        List<Music> list = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Music music = new Music();
                music.mediaId = cursor.getString(cursor.getColumnIndex(DatabaseHelper._ID_COLUMN));
                music.title = cursor.getString(cursor.getColumnIndex(DatabaseHelper.TITLE_COLUMN));
                music.data = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DATA_COLUMN));
                if (TextUtils.isEmpty(music.data)) {
                    continue;
                }

                // 跳过已经不存在的文件
                if (music.data.startsWith("/")) {
                    // Unlike MusicDao.queryMusic, this only skips missing files and does not
                    // delete them from the table.
                    if (!new File(music.data).exists()) {
                        continue;
                    }

                    int index = music.data.lastIndexOf(File.separator);
                    if (index != -1) {
                        music.folder = music.data.substring(0, index);
                    } else {
                        music.folder = "/";
                    }
                } else {
                    music.folder = context.getString(R.string.online_music);
                }
                music.artist = cursor.getString(cursor.getColumnIndex(DatabaseHelper.ARTIST_COLUMN));
                music.album = cursor.getString(cursor.getColumnIndex(DatabaseHelper.ALBUM_COLUMN));
                music.favourite = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.FAVOURITE_COLUMN));
                music.duration = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DURATION_COLUMN));
                music.size = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.SIZE_COLUMN));
                music.dateAdded = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.DATE_ADDED));
                music.dateModified = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.DATE_MODIFIED));
                music.showLyric = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.SHOW_LYRIC_COLUMN));
                music.showPortrait = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.SHOW_PORTRAIT_COLUMN));
                music.lyricOffset = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.LYRIC_OFFSET));

                list.add(music);

                // 设置当前播放的歌曲
                if (music.mediaId.equals(playItemId)) {
                    // If no returned song matches, musicBundle.music is not set here.
                    musicBundle.music = music;
                }
            }
            cursor.close();
        }

        musicBundle.musics = list;
        return musicBundle;
    }

    /**
     * A null list returns 0 and keeps the old history. An empty list clears the history and
     * returns 0. Otherwise it returns the list size.
     */
    public static long saveHistory(Context context, List<Music> musics) {
        if (musics == null) {
            return 0;
        }

        clearHistory(context);

        String sql = "insert into " + DatabaseHelper.PLAY_HISTORY_TABLE +
                "(" + DatabaseHelper.PLAY_HISTORY_ID_COLUMN + ") " +
                "VALUES (?)";

        SQLiteDatabase database = DatabaseHelper.getDatabase(context);

        // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // the new ids.
        database.beginTransaction();
        SQLiteStatement statement = database.compileStatement(sql);
        try {
            for (Music music : musics) {
                statement.bindString(1, music.mediaId);
                statement.execute();
                statement.clearBindings();
            }
            database.setTransactionSuccessful();
        } finally {
            statement.close();
            database.endTransaction();
        }

        return musics.size();
    }

    /**
     * A null WHERE deletes every row; returns the number removed.
     */
    private static int clearHistory(Context context) {
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        return database.delete(DatabaseHelper.PLAY_HISTORY_TABLE, null, null);
    }
}
