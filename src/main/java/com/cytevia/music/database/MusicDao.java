/*
 * Reads and writes the music table and keeps musicCache, an in-memory map from mediaId to the last
 * known Music. queryMusic is the main read path: it drops rows whose local file no longer exists,
 * skips repeated file paths, counts favourites into favouriteCount and, for the full scope,
 * refills the cache. insertAll calls queryMusic first. It then uses the cache so that user-set
 * fields survive a rescan, and it skips songs whose path is already stored under another id.
 * update can change a song's id; it moves the cache entry and passes the old and new id to
 * PlaylistDetailStore.
 */
package com.cytevia.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.cytevia.music.R;
import com.cytevia.music.util.StringUtils;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.CustomFolderUtils;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.ScanResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 操作music表
 */
public final class MusicDao {
    /**
     * Keyed by mediaId. It is filled by queryMusic for the MUSIC scope, by update and by
     * MusicManager.scanMusic, and entries leave through deleteById and update. It is
     * package-visible so MusicManager can add scanned songs.
     */
    HashMap<String, Music> musicCache = new HashMap<>();

    /**
     * Returns 1 when the song is written. Returns 0 for null input, or when insertAll skips the
     * song as a duplicate path.
     */
    public final int insert(Context context, Music music) {
        if (context == null || music == null) {
            return 0;
        }

        Set<Music> musics = new HashSet<>(1);
        musics.add(music);
        return insertAll(context, musics);
    }

    /**
     * Writes each song with REPLACE INTO, which overwrites any row with the same _id. All rows go
     * through one compiled statement inside one transaction.
     */
    public final int insertAll(Context context, Set<Music> musics) {
        if (context == null || musics == null || musics.size() == 0) {
            return 0;
        }

        String sql = "replace into " + DatabaseHelper.MUSIC_INFO_TABLE +
                "(" +
                DatabaseHelper._ID_COLUMN + "," +
                DatabaseHelper.TITLE_COLUMN + "," +
                DatabaseHelper.ALBUM_COLUMN + "," +
                DatabaseHelper.ARTIST_COLUMN + "," +
                DatabaseHelper.FAVOURITE_COLUMN + "," +
                DatabaseHelper.FOLDER_COLUMN + "," +
                DatabaseHelper.DATA_COLUMN + "," +
                DatabaseHelper.DURATION_COLUMN + "," +
                DatabaseHelper.SIZE_COLUMN + "," +
                DatabaseHelper.SHOW_LYRIC_COLUMN + "," +
                DatabaseHelper.SHOW_PORTRAIT_COLUMN + "," +
                DatabaseHelper.LYRIC_OFFSET + "," +
                DatabaseHelper.DATE_ADDED + "," +
                DatabaseHelper.DATE_MODIFIED + ") " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        int repeatCount = 0;
        // Called only for its side effects: it refreshes musicCache from the table, deletes rows
        // for missing local files and resets favouriteCount. The returned list is not used.
        queryMusic(context, "", QueryTypes.Scope.MUSIC);// 获取缓存数据
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);

        // Reverse lookup from file path to cached id. If two cached songs share a path, the one
        // iterated last wins.
        HashMap<String, String> cachedIdByData = new HashMap<>();
        for (Music music : musicCache.values()) {
            cachedIdByData.put(music.data, music.mediaId);
        }
        database.beginTransaction();
        SQLiteStatement statement = database.compileStatement(sql);
        for (Music music : musics) {
            statement.bindString(1, music.mediaId);

            Music cached = musicCache.get(music.mediaId);
            String cachedId = cachedIdByData.get(music.data);
            // For example, the cache holds /sdcard/a.mp3 under id 4096000215000, and the incoming
            // song has the same path but id 4096000. That song is not written and counts as a
            // repeat. A path with no cached id, or one cached under the same id, passes.
            if (cachedId != null && !cachedId.equals(music.mediaId)) {// 跳过 data 相同但 mediaId 不同的重复项
                repeatCount++;
                continue;
            }
            // When the id is already known, the user-set fields come from the cached copy, so
            // rewriting a scanned song keeps them. The file facts bound below always come from the
            // incoming song.
            if (cached != null) {
                statement.bindString(2, valueOrDefault(cached.title, ""));
                statement.bindString(3, valueOrDefault(cached.album, ""));
                statement.bindString(4, valueOrDefault(cached.artist, ""));
                statement.bindLong(5, cached.favourite);
                statement.bindLong(10, cached.showLyric);
                statement.bindLong(11, cached.showPortrait);
                statement.bindLong(12, cached.lyricOffset);
            } else {
                statement.bindString(2, valueOrDefault(music.title, ""));
                statement.bindString(3, valueOrDefault(music.album, ""));
                statement.bindString(4, valueOrDefault(music.artist, ""));
                statement.bindLong(5, music.favourite);
                statement.bindLong(10, music.showLyric);
                statement.bindLong(11, music.showPortrait);
                statement.bindLong(12, music.lyricOffset);
            }

            // An empty folder becomes 在线歌曲, the key that getFolders uses for its online bucket.
            statement.bindString(6, valueOrDefault(music.folder, "在线歌曲"));
            statement.bindString(7, valueOrDefault(music.data, ""));
            statement.bindString(8, valueOrDefault(music.duration, ""));
            statement.bindLong(9, music.size);
            statement.bindLong(13, music.dateAdded);
            statement.bindLong(14, music.dateModified);

            statement.execute();
            statement.clearBindings();
        }
        statement.close();
        database.setTransactionSuccessful();
        database.endTransaction();

        // 返回插入数量，不含跳过的重复项
        return musics.size() - repeatCount;
    }

    /**
     * 根据传入类型和值条件查询music
     *
     * @param context Context对象，不可为空
     * @param value   任意值，可为空
     * @param scope   查询数据的类型，详见{@link QueryTypes.Scope}
     * @return 查询到的music列表
     */
    public final List<Music> queryMusic(Context context, String value, QueryTypes.Scope scope) {
        List<Music> list = new ArrayList<>();

            if (context == null) {
                return list;
            }

            //查询条件
            StringBuilder condition = new StringBuilder();
            String[] columns = {DatabaseHelper._ID_COLUMN,
                    DatabaseHelper.TITLE_COLUMN,
                    DatabaseHelper.DATA_COLUMN,
                    DatabaseHelper.DURATION_COLUMN,
                    DatabaseHelper.FOLDER_COLUMN,
                    DatabaseHelper.FAVOURITE_COLUMN,
                    DatabaseHelper.ALBUM_COLUMN,
                    DatabaseHelper.ARTIST_COLUMN,
                    DatabaseHelper.SIZE_COLUMN,
                    DatabaseHelper.SHOW_LYRIC_COLUMN,
                    DatabaseHelper.SHOW_PORTRAIT_COLUMN,
                    DatabaseHelper.LYRIC_OFFSET,
                    DatabaseHelper.DATE_ADDED,
                    DatabaseHelper.DATE_MODIFIED,
            };
            // MUSIC adds no condition, so the query gets an empty selection and returns every row.
            switch (scope) {
                case MUSIC:
                    break;
                case ARTIST:
                    condition.append(DatabaseHelper.ARTIST_COLUMN + " = '" + StringUtils.escapeSql(value) + "'");
                    break;
                case ALBUM:
                    condition.append(DatabaseHelper.ALBUM_COLUMN + " = '" + StringUtils.escapeSql(value) + "'");
                    break;
                case FOLDER:
                    condition.append(DatabaseHelper.FOLDER_COLUMN + " = '" + StringUtils.escapeSql(value) + "'");
                    break;
                case FAVOURITE:
                    // value must be a decimal integer string, such as 1 for favourites. Anything
                    // else, null included, makes Integer.valueOf throw NumberFormatException.
                    condition.append(DatabaseHelper.FAVOURITE_COLUMN + " = " + Integer.valueOf(value));
                    break;
            }
            new StringBuilder("query sql : ").append(condition.toString());

            Cursor cursor = DatabaseHelper.getDatabase(context).query(DatabaseHelper.MUSIC_INFO_TABLE,
                    columns, condition.toString(), null, null, null, null);

            if (cursor != null) {
                // Counts only the rows this call returns. For example, after an ARTIST query it
                // holds that artist's favourites, not the overall total.
                favouriteCount = 0;
                // Holds the paths already returned in this call. The first row for a path wins,
                // and later rows with the same path are skipped but stay in the table.
                Set<String> datas = new HashSet<>(list.size());
                while (cursor.moveToNext()) {
                    Music music = new Music();
                    music.mediaId = cursor.getString(cursor.getColumnIndex(DatabaseHelper._ID_COLUMN));
                    music.title = cursor.getString(cursor.getColumnIndex(DatabaseHelper.TITLE_COLUMN));
                    music.data = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DATA_COLUMN));
                    if (TextUtils.isEmpty(music.data)) {
                        continue;
                    }

                    // 会直接从数据库移除已经不存在的文件
                    if (music.data.startsWith("/")) {
                        // The existence check is made only for paths starting with /. deleteById
                        // also drops the cache entry, and because this runs for any scope, any
                        // scope can shrink the table.
                        if (!new File(music.data).exists()) {
                            deleteById(context, music.mediaId);
                            continue;
                        }
                        // The folder is rebuilt from the path, and the stored folder column is
                        // ignored here. For example, /sdcard/Music/a.mp3 gives /sdcard/Music.
                        int index = music.data.lastIndexOf(File.separator);
                        if (index != -1) {
                            music.folder = music.data.substring(0, index);
                        } else {
                            music.folder = "/";
                        }
                    } else {
                        // Paths not starting with / are online songs, labelled with the
                        // online_music string as their folder.
                        music.folder = context.getString(R.string.online_music);
                    }

                    // This check runs after the existence check, so a missing duplicate is still
                    // deleted.
                    if (datas.contains(music.data)) { // 查询所有内容过程中过滤掉相同数据源的数据
                        continue;
                    }
                    datas.add(music.data);

                    music.artist = cursor.getString(cursor.getColumnIndex(DatabaseHelper.ARTIST_COLUMN));
                    music.album = cursor.getString(cursor.getColumnIndex(DatabaseHelper.ALBUM_COLUMN));
                    music.favourite = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.FAVOURITE_COLUMN));
                    // Only the value 1 counts as a favourite.
                    if (music.favourite == 1) { //统计收藏歌曲数量
                        favouriteCount++;
                    }
                    music.duration = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DURATION_COLUMN));
                    music.size = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.SIZE_COLUMN));
                    music.showLyric = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.SHOW_LYRIC_COLUMN));
                    music.showPortrait = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.SHOW_PORTRAIT_COLUMN));
                    music.lyricOffset = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.LYRIC_OFFSET));
                    music.dateAdded = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.DATE_ADDED));
                    music.dateModified = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.DATE_MODIFIED));

                    list.add(music);
                    // Other scopes return only a subset, so only the full scope refreshes the
                    // cache. A fresh copy replaces any entry with the same id.
                    if (scope == QueryTypes.Scope.MUSIC) {
                        musicCache.put(music.mediaId, music);
                    }
                }
                cursor.close();
            }
            return list;
        }


    /**
     * 查询所有音乐文件夹
     */
    public static HashMap<String, ScanResult> getFolders(Context context) {
        if (context == null) {
            return null;
        }

        // Groups the music table by its stored folder column, giving one ScanResult per folder
        // keyed by path, with its song count. Returns null for a null context or a null cursor;
        // rows with an empty folder are left out.
        String[] columns = new String[]{DatabaseHelper.FOLDER_COLUMN, "count(" + DatabaseHelper.FOLDER_COLUMN + ") as count"};
        String groupBy = DatabaseHelper.FOLDER_COLUMN;
        String orderBy = DatabaseHelper.FOLDER_COLUMN;

        Cursor cursor = DatabaseHelper.getDatabase(context).
                query(DatabaseHelper.MUSIC_INFO_TABLE, columns, null, null, groupBy, null, orderBy);

        if (cursor != null) {
            HashMap<String, ScanResult> list = new HashMap<>();
            while (cursor.moveToNext()) {
                ScanResult scanResult = new ScanResult();
                scanResult.path = cursor.getString(cursor.getColumnIndex(DatabaseHelper.FOLDER_COLUMN));
                if (!TextUtils.isEmpty(scanResult.path)) {
                    // A folder containing / is local and is named after its last segment. For
                    // example, /sdcard/Music gives Music, and / gives an empty name.
                    if (scanResult.path.lastIndexOf("/") != -1) {
                        scanResult.name = scanResult.path.substring(scanResult.path.lastIndexOf("/") + 1);
                        list.put(scanResult.path, scanResult);
                    } else {
                        // Both online labels share one entry, and their counts add up.
                        if (list.containsKey("在线歌曲")) {
                            scanResult = list.get("在线歌曲");
                        }
                        scanResult.path = "在线歌曲";
                        scanResult.name = context.getString(R.string.online_music);
                        list.put(scanResult.path, scanResult);
                    }
                    // GROUP BY yields one row per local folder, so this adds once there. For the
                    // online bucket it sums every label without a /.
                    scanResult.count += cursor.getInt(cursor.getColumnIndex("count"));
                }
            }
            cursor.close();
            return list;
        }
        return null;
    }

    /**
     * Removes the row and its cache entry; a null or empty id does nothing. Playlist entries are
     * left alone, and MusicManager.deleteMusic clears those separately.
     */
    public final void deleteById(Context context, String id) {
        if (context == null || TextUtils.isEmpty(id)) {
            return;
        }

        int delete = DatabaseHelper.getDatabase(context).delete(DatabaseHelper.MUSIC_INFO_TABLE,
                DatabaseHelper._ID_COLUMN + " = ?", new String[] {id});
        musicCache.remove(id);

        new StringBuilder("delete music ").append(id).append(delete > 0 ? " success"  : " failure");
    }

    /**
     * Returns the number of rows changed: 1 when a row with the song's current mediaId exists,
     * otherwise 0, which saveMusic takes as the cue to insert.
     */
    public final int update(Context context, Music music) {
        if (context == null || music == null) {
            return 0;
        }

        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        ContentValues values = new ContentValues();

        // 由大小和时长重新生成mediaId
        String newId = music.size + music.duration;
        // For example, size 4096000 and duration 215000 give 4096000215000, the same form that
        // scanMusic builds when a duration is present.
        values.put(DatabaseHelper._ID_COLUMN, newId);
        values.put(DatabaseHelper.TITLE_COLUMN, music.title);
        values.put(DatabaseHelper.ALBUM_COLUMN, music.album);
        values.put(DatabaseHelper.ARTIST_COLUMN, music.artist);
        values.put(DatabaseHelper.FAVOURITE_COLUMN, music.favourite);
        values.put(DatabaseHelper.FOLDER_COLUMN, music.folder);
        values.put(DatabaseHelper.SHOW_LYRIC_COLUMN, music.showLyric);
        values.put(DatabaseHelper.SHOW_PORTRAIT_COLUMN, music.showPortrait);
        values.put(DatabaseHelper.LYRIC_OFFSET, music.lyricOffset);
        values.put(DatabaseHelper.DATA_COLUMN, music.data);
        values.put(DatabaseHelper.DURATION_COLUMN, music.duration);
        values.put(DatabaseHelper.SIZE_COLUMN, music.size);
        values.put(DatabaseHelper.DATE_ADDED, music.dateAdded);
        values.put(DatabaseHelper.DATE_MODIFIED, music.dateModified);

        int result = 0;
        try {
            // The WHERE uses the old id while _id is set to newId, so the row is re-keyed in
            // place.
            result = database.update(DatabaseHelper.MUSIC_INFO_TABLE, values,
                    DatabaseHelper._ID_COLUMN + " = ?", new String[]{music.mediaId});
            if (!newId.equals(music.mediaId)) {
                new StringBuilder("更新媒体文件属性，媒体文件id改变，现在更新... newId = ").append(newId)
                        .append("----id = ").append(music.mediaId);
                // The old key has to leave the cache before mediaId is overwritten below, because
                // after that it is no longer known.
                musicCache.remove(music.mediaId);

                MusicManager.getInstance();
                PlaylistDetailStore.replaceMusicId(context, music.mediaId, newId);
                // This changes the caller's object, so afterwards music.mediaId holds the new id
                // even if no row was updated.
                music.mediaId = newId;
            }
            // Runs even when no row matched, so the cache can hold a song the table lacks until
            // saveMusic inserts it.
            musicCache.put(newId, music);
        } catch (Exception e) {
            e.getMessage();
        }
        return result;
    }

    /**
     * Both null and the empty string give replace.
     */
    private static String valueOrDefault(String value, String replace) {
        return TextUtils.isEmpty(value) ? replace : value;
    }

    /**
     * Deletes rows the current scan settings exclude. When isScanSmallMusic is true, these are
     * songs under 102400 bytes (100 * 1024); otherwise they are songs of size 0 or less. It also
     * deletes songs in a selected custom folder or any of its subfolders. The size clause always
     * exists, so the WHERE clause is never empty.
     */
    public static void removeCustomScanned(Context context) {
        if (context == null) {
            return;
        }

        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        StringBuilder whereStr = new StringBuilder();
        if (SettingPrefs.isScanSmallMusic(context)) {
            whereStr.append(DatabaseHelper.SIZE_COLUMN + " < " + 100 * 1024);
        } else {
            whereStr.append(DatabaseHelper.SIZE_COLUMN + " <= 0");
        }
        Collection<ScanResult> results = CustomFolderUtils.loadCustomFolders(context).values();
        for (ScanResult result: results) {
            if (result.selected) {
                // For path /sdcard/Rec, the two clauses match the folders /sdcard/Rec and
                // /sdcard/Rec/x, but not /sdcard/Records.
                whereStr.append(" OR ").append(DatabaseHelper.FOLDER_COLUMN).append(" = ").append("'").append(StringUtils.escapeSql(result.path)).append("'");
                whereStr.append(" OR ").append(DatabaseHelper.FOLDER_COLUMN).append(" LIKE ").append("'").append(StringUtils.escapeSql(result.path)).append("/%'");
            }
        }

        if (whereStr.length() > 0) {
            int delete = database.delete(DatabaseHelper.MUSIC_INFO_TABLE, whereStr.toString(), null);
            new StringBuilder("removeMusicByCustomScan ").append(whereStr.toString()).append(delete >= 0 ? " success" : " failure");
        }
    }

/**
 * Written only by queryMusic and read by callers after a query.
 */
public int favouriteCount;

}
