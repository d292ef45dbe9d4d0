/*
 * Gives the app one MusicManager that fronts the DAOs and runs the media scan. scanMusic reads
 * audio rows from MediaStore, filtered by the small-file setting and the selected custom folders.
 * It turns them into Music objects with ids built from size and duration, writes them through
 * MusicDao.insertAll, prunes excluded and missing songs, and seeds play history when it is empty.
 * Most other methods forward to MusicDao, PlaylistDao, PlayHistoryDao or PlaylistDetailStore.
 * createPlaylist writes the playlist table itself and keeps PlaylistDao's cached list in step.
 */
package com.cytevia.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.cytevia.music.util.CustomFolderUtils;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.StringUtils;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.Playlist;
import com.cytevia.music.model.ScanResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p/>
 * 歌曲数据库操作管理类
 */
public class MusicManager {

    /* Database operation objects */
    public MusicDao musicDao = new MusicDao();
    private PlayHistoryDao playHistoryDao = new PlayHistoryDao();
    public PlaylistDao playlistDao = new PlaylistDao();
    private PlaylistDetailStore playlistDetailDao = new PlaylistDetailStore();

    private MusicManager() {
    }

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private volatile static MusicManager instance;

    public static MusicManager getInstance() {
        if (instance == null) {
            synchronized (MusicManager.class) {
                if (instance == null) {
                    instance = new MusicManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the number of songs in the table after scanning and pruning. It returns 0 and leaves
     * the table as it was when context is null, MediaStore returns no cursor, or no song passes
     * the filter.
     */
    public final int scanMusic(Context context) {
        // add media to DB
        Set<Music> musics = null;
        if (context == null) {
            return 0;
        }

        String[] projection = {MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DATE_MODIFIED,};

        // 获取指定最小提取条件
        String selection;
        StringBuilder whereStr = new StringBuilder();
        if (SettingPrefs.isScanSmallMusic(context)) {
            // 100 * 1024 is 102400 bytes. Without the setting, only files of size 0 are excluded.
            whereStr.append(MediaStore.Audio.Media.SIZE + " > " + 100 * 1024);
        } else {
            whereStr.append(MediaStore.Audio.Media.SIZE + " > 0");
        }
        Collection<ScanResult> results = CustomFolderUtils.loadCustomFolders(context).values();
        for (ScanResult result: results) {
            if (result.selected) {
                // Excludes files below each selected custom folder, such as /sdcard/Rec/a.mp3 for
                // /sdcard/Rec.
                whereStr.append(" AND ").append(MediaStore.Audio.AudioColumns.DATA).append(" NOT LIKE ").append("'").append(StringUtils.escapeSql(result.path)).append("/%'");
            }
        }
        selection = whereStr.toString();

        // Results come back sorted by artist_key.
        Cursor cursor = context.getContentResolver().
                query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, "artist_key");
        if (cursor != null) {
            musics = new HashSet<>();
            while (cursor.moveToNext()) {

                Music music = new Music();
                music.duration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                music.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                // Size 4096000 with duration 215000 gives the id 4096000215000; with no duration
                // the id is just 4096000.
                if (TextUtils.isEmpty(music.duration)) {
                    music.mediaId = music.size + "";
                } else {
                    music.mediaId = music.size + music.duration;
                }

                music.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                music.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                music.album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                music.data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                if (TextUtils.isEmpty(music.data)) {
                    continue;
                }

                int index = music.data.lastIndexOf(File.separator);
                if (index != -1) {
                    music.folder = music.data.substring(0, index);
                } else {
                    music.folder = "/";
                }

                // Scanned songs start with the lyric and portrait flags off and no offset.
                // insertAll replaces these with cached values when the id is already known.
                music.showLyric = 0;
                music.showPortrait = 0;
                music.lyricOffset = 0;
                music.dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                music.dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                // 加入到音乐列表
                musics.add(music);

                // 刷新缓存
                // Only adds missing ids, so an existing cached copy and its user edits stay in
                // place.
                if (!musicDao.musicCache.containsKey(music.mediaId)) {
                    musicDao.musicCache.put(music.mediaId, music);
                }
            }
            cursor.close();
        }

        int result = 0;
        if (musics != null && musics.size() != 0) {
            // insertAll first reloads the cache from the table, so the stored copies of known ids
            // replace the scanned objects before the merge.
            musicDao.insertAll(context, musics);
            // 移除自定义过滤掉的歌曲数据
            MusicDao.removeCustomScanned(context);

            // Re-reading also deletes rows for files that no longer exist and refreshes the cache.
            List<Music> scanMusics = musicDao.queryMusic(context, "", QueryTypes.Scope.MUSIC);
            // History is seeded only when it is empty, with every song. The first song becomes the
            // current one under play_item_id, the key that getPlayHistory reads.
            if (scanMusics.size() > 0 && PlayHistoryDao.getPlayHistory(context).musics.size() == 0) {
                // 添加到播放历史记录
                savePlayHistory(context, scanMusics);
                // 设置当前播放歌曲
                SettingPrefs.saveString(context, "play_item_id", scanMusics.get(0).mediaId);
            }

            // This counts the rows queryMusic returns after duplicate paths are skipped, not the
            // number inserted.
            result = scanMusics.size();
        }

        return result;
    }

    public final List<Music> queryMusic(Context context, String value, QueryTypes.Scope scope) {
        return musicDao.queryMusic(context, value, scope);
    }

    public final int addMusic(Context context, Music music) {
        return musicDao.insert(context, music);
    }

    public final int addMusics(Context context, Set<Music> musics) {
        return musicDao.insertAll(context, musics);
    }

    public final int updateMusic(Context context, Music music) {
        return musicDao.update(context, music);
    }

    /**
     * If no row had the old id, update has already set music.mediaId to the size-and-duration id,
     * so insert writes the row under that id.
     */
    public final void saveMusic(Context context, Music music) {
        if (musicDao.update(context, music) == 0) {
            musicDao.insert(context, music);
        }
    }

    /**
     * Removes the song from the table and the cache first, then removes its playlist entries by
     * the same id.
     */
    public final void deleteMusic(Context context, String musicId) {
        musicDao.deleteById(context, musicId);
        PlaylistDetailStore.deleteByMusicId(context, musicId);
    }

    /**
     * Replaces the whole history with these songs.
     */
    public static long savePlayHistory(Context context, List<Music> musics) {
        return PlayHistoryDao.saveHistory(context, musics);
    }

    public final List<Playlist> getPlaylists(Context context) {
        return playlistDao.loadPlaylists(context);
    }

    /**
     * 获取缓存中的歌单列表，缓存为空时从数据库加载
     */
    public final List<Playlist> getCachedPlaylists(Context context) {
        // Returns PlaylistDao's own list, not a copy, so later loads and createPlaylist change
        // what callers hold.
        if (playlistDao.playlists.size() > 0) {
            return playlistDao.playlists;
        }
        return playlistDao.loadPlaylists(context);
    }

    /**
     * Returns -2 when a cached playlist has the same name ignoring case. Otherwise it returns
     * SQLiteDatabase.insert's row id, which is -1 on failure. The name check only sees playlists
     * already in PlaylistDao's list, and playlist.name must be non-null. item_order is not set, so
     * it stays NULL.
     */
    public final long createPlaylist(Context context, Playlist playlist) {
        // 同名歌单已存在
        if (playlistDao.containsName(playlist.name)) {
            return -2L;
        }
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper._ID_COLUMN, playlist.playlistId);
        values.put(DatabaseHelper.NAME_COLUMN, playlist.name);
        values.put(DatabaseHelper.PLAYLIST_ICON, playlist.icon);
        values.put(DatabaseHelper.DATE_ADDED, playlist.dateAdded);
        values.put(DatabaseHelper.DATE_MODIFIED, playlist.dateModified);
        long insert = database.insert(DatabaseHelper.PLAYLIST_TABLE, null, values);
        // Only a successful insert adds the playlist to the cached list, keeping the list in step
        // with the table.
        if (insert > 0L) {
            playlistDao.playlists.add(playlist);
            new StringBuilder("Create playlist successfully ").append(playlist.toString());
        }
        return insert;
    }

    public static int addMusicsToPlaylist(Context context, String playlistId, List<Music> musics) {
        return PlaylistDetailStore.addMusics(context, playlistId, musics);
    }

    /**
     * Wraps the single song in a list so both methods share PlaylistDetailStore.addMusics.
     */
    public static int addMusicToPlaylist(Context context, String playlistId, Music music) {
        List<Music> musics = new ArrayList<>(1);
        musics.add(music);
        return PlaylistDetailStore.addMusics(context, playlistId, musics);
    }

}
