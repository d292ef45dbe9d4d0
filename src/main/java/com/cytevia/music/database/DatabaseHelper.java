/*
 * Creates and upgrades the SQLite store of songs, play history, playlists and playlist entries,
 * and gives every caller one shared writable connection. getDatabase builds the single helper on
 * its first call and keeps its writable database in a static field, so all the DAOs work on the
 * same connection. The public constants name the tables and columns, and the SQL elsewhere is
 * built from them. The one exception is the music table that the upgrade recreates, whose column
 * names are written out in full.
 */
package com.cytevia.music.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 使用SQLite数据库存储音乐文件信息
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Created once by getDatabase and kept for the life of the process.
     */
    private static DatabaseHelper instance;
    /**
     * The connection that every DAO uses. Once it is set, later calls return it as it is, and
     * nothing in these classes closes it.
     */
    private static SQLiteDatabase sharedDatabase;

    private DatabaseHelper(Context context) {
        // Keeps the application context rather than the caller's, so a helper held in a static
        // field does not keep an Activity alive.
        super(context.getApplicationContext(), DATABASE_NAME, null,  DATABASE_VERSION);
    }

    /**
     * On the first call, getWritableDatabase opens or creates the file and runs onCreate or
     * onUpgrade as needed. Later calls return the cached connection and ignore context, so context
     * must be non-null only on the first call.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        if (sharedDatabase == null) {
            if (instance == null) {
                instance = new DatabaseHelper(context);
            }
            sharedDatabase = instance.getWritableDatabase();
        }
        return sharedDatabase;
    }

    /**
     * Runs when the file has no schema yet, and also from onUpgrade for versions below 10. The
     * music _id is a text primary key, so insertAll's REPLACE overwrites any row with the same id.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // 音乐文件列表
        String sql = "CREATE TABLE " + MUSIC_INFO_TABLE + " (" +
                _ID_COLUMN + " TEXT PRIMARY KEY, " +
                TITLE_COLUMN + " TEXT, " +
                ARTIST_COLUMN + " TEXT, " +
                ALBUM_COLUMN + " INTEGER, " +
                FOLDER_COLUMN + " TEXT, " +
                DATA_COLUMN + " TEXT, " +
                DURATION_COLUMN + " TEXT, " +
                FAVOURITE_COLUMN + " INTEGER, " +
                SHOW_LYRIC_COLUMN + " INTEGER, " +
                SHOW_PORTRAIT_COLUMN + " INTEGER, " +
                LYRIC_OFFSET + " INTEGER, " +
                SIZE_COLUMN + " INTEGER, " +
                DATE_ADDED + " INTEGER, " +
                DATE_MODIFIED + " INTEGER" +
            ");";
        db.execSQL(sql);

        // playHistory holds only song ids and has no key, so the same id can be stored twice. Its
        // rows are matched to music by _id when read.
        sql = "CREATE TABLE " + PLAY_HISTORY_TABLE +
               " (" + PLAY_HISTORY_ID_COLUMN + " TEXT" +
              ");";
        db.execSQL(sql);

        // 创建歌单表
        sql = "CREATE TABLE " + PLAYLIST_TABLE +
               " (" + _ID_COLUMN + " TEXT PRIMARY KEY, " +
                      NAME_COLUMN + " TEXT, " +
                      PLAYLIST_ICON + " TEXT, " +
                      DATE_ADDED + " INTEGER, " + // 添加时间
                      DATE_MODIFIED + " INTEGER, " + // 修改时间
                      ORDER_COLUMN + " INTEGER" + // 排序
             ");";
        db.execSQL(sql);

        // 创建歌单明细表
        sql = "CREATE TABLE " + PLAYLIST_DETAILS_TABLE +
               " (" + _ID_COLUMN + " TEXT PRIMARY KEY , " +
                      PLAYLIST_ID_COLUMN + " TEXT, " +
                      MUSIC_ID_COLUMN + " TEXT, " +
                      DATE_ADDED + " INTEGER, " + // 添加时间
                      DATE_MODIFIED + " INTEGER, " + // 修改时间
                      ORDER_COLUMN + " INTEGER" + // 排序
              ");";
        // Each detail row links one playlistId to one musicId. PlaylistDao counts these rows per
        // playlist.
        db.execSQL(sql);
    }

    /**
     * Each step is keyed on the old version. Below 10, all tables are dropped and recreated and
     * their data is lost. Version 10 adds play history, and 11 recreates it empty. Versions 10 to
     * 12 recreate the music table empty. A new version needs its own step here and a higher
     * DATABASE_VERSION.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 10 ) {
            db.execSQL("DROP TABLE IF EXISTS music");
            db.execSQL("DROP TABLE IF EXISTS playlist");
            db.execSQL("DROP TABLE IF EXISTS playlistDetails");
            onCreate(db);
        }

        if (oldVersion == 10) {
            db.execSQL("CREATE TABLE " + PLAY_HISTORY_TABLE + " (" + PLAY_HISTORY_ID_COLUMN + " TEXT);");
        }

        if (oldVersion == 11) {
            db.execSQL("DROP TABLE IF EXISTS " + PLAY_HISTORY_TABLE);
            db.execSQL("CREATE TABLE " + PLAY_HISTORY_TABLE + " (" + PLAY_HISTORY_ID_COLUMN + " TEXT);");
        }

        if (oldVersion >= 10 && oldVersion <= 12) {
            db.execSQL("DROP TABLE IF EXISTS music");
            // These column names must stay equal to the constants below. For example,
            // SHOW_PORTRAIT_COLUMN is stored as show_artist.
            db.execSQL("CREATE TABLE music (_id TEXT PRIMARY KEY, title TEXT, artist TEXT, album INTEGER, folder TEXT, " +
                    "data TEXT, duration TEXT, favourite INTEGER, show_lyric INTEGER, show_artist INTEGER, lyric_offset INTEGER, " +
                    "size INTEGER, date_added INTEGER, date_modified INTEGER);");
        }
    }

    private static final String DATABASE_NAME = "music_stroe";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
     */
    private static final int DATABASE_VERSION = 13;
    

    /**
     * 音乐文件表
     */
    public static final String MUSIC_INFO_TABLE = "music";
    public static final String TITLE_COLUMN = "title";
    public static final String ALBUM_COLUMN = "album";
    public static final String ARTIST_COLUMN = "artist";
    public static final String FOLDER_COLUMN = "folder";
    public static final String DATA_COLUMN = "data";
    public static final String DURATION_COLUMN = "duration";
    public static final String FAVOURITE_COLUMN = "favourite";
    public static final String SHOW_LYRIC_COLUMN = "show_lyric";
    public static final String SHOW_PORTRAIT_COLUMN = "show_artist";
    public static final String LYRIC_OFFSET = "lyric_offset";
    public static final String SIZE_COLUMN = "size";
    public static final String DATE_ADDED = "date_added";
    public static final String DATE_MODIFIED = "date_modified";

    public static final String PLAYLIST_TABLE = "playlist";
    public static final String PLAYLIST_DETAILS_TABLE = "playlistDetails";
    public static final String PLAYLIST_ID_COLUMN = "playlistId";
    public static final String MUSIC_ID_COLUMN = "musicId";
    public static final String _ID_COLUMN = "_id";
    public static final String NAME_COLUMN = "name";
    public static final String PLAYLIST_ICON = "icon";
    public static final String ORDER_COLUMN = "item_order";
    
    public static final String PLAY_HISTORY_TABLE = "playHistory";
    public static final String PLAY_HISTORY_ID_COLUMN = "play_history_id";

}
