package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric, the host here,
 * does not have. It answers MediaStore.Audio queries from the real audio files under one folder,
 * given by {@link #folder} or the system property {@code music.media.dir}: each query lists the
 * files, reads their tags through MediaMetadataRetriever (file name as title when it has none)
 * and runs the caller's projection, selection and order against them. Rows put in through insert
 * (the file's columns filling what the caller leaves out) are kept until a delete matches them,
 * stand in for their file's row, and are answered by the content Uri insert returns. Register it
 * with {@code Robolectric.setupContentProvider(MediaStoreProvider.class, "media")}.
 */
public class MediaStoreProvider extends ContentProvider {

    public static File folder;

    private SQLiteDatabase db;

    private static final String[] AUDIO = {".mp3", ".flac", ".ape", ".midi", ".wav", ".aac", ".mp4", ".m4a", ".ogg"};

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, album TEXT, artist TEXT,"
                + " mime_type TEXT, _size INTEGER, duration INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " artist_key TEXT, is_ringtone INTEGER, is_notification INTEGER, is_music INTEGER, scanned INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The folder is read again for every query, as the media scanner would.
        db.delete("audio", "scanned = 1", null);
        File root = folder != null ? folder : new File(System.getProperty("music.media.dir", "/nonexistent"));
        addFiles(db, root);
        // One row's Uri, .../audio/media/<id>, as insert returns.
        if (TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        Cursor cursor = db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
        // Read now, before another query rebuilds the scanned rows.
        cursor.getCount();
        return cursor;
    }

    private void addFiles(SQLiteDatabase db, File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(db, file);
            } else if (isAudio(file.getName())
                    && DatabaseUtils.queryNumEntries(db, "audio", "_data = ?", new String[]{file.getPath()}) == 0) {
                ContentValues values = describe(file);
                values.put("scanned", 1);
                db.insert("audio", null, values);
            }
        }
    }

    private static boolean isAudio(String name) {
        for (String extension : AUDIO) {
            if (name.toLowerCase(Locale.US).endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private static ContentValues describe(File file) {
        ContentValues values = new ContentValues();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            values.put("title", title != null ? title : file.getName().replaceFirst("\\.[^.]*$", ""));
            values.put("artist", artist);
            values.put("artist_key", artist != null ? artist.toLowerCase(Locale.US) : null);
            values.put("album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            values.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            values.put("mime_type", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        } catch (RuntimeException e) {
            values.put("title", file.getName());
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to free
            }
        }
        values.put("_data", file.getPath());
        values.put("_size", file.length());
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        return values;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = describe(new File(values.getAsString("_data")));
        row.putAll(values);
        return ContentUris.withAppendedId(uri, db.insert("audio", null, row));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("audio", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
