/*
 * Drives MusicActions dialogs in a Robolectric activity and checks their effects on the playlist
 * database, the system ringtone settings and a document tree. Each dialog test opens a dialog,
 * fetches it through ShadowDialog, clicks it and idles the main looper so posted work runs before
 * the assertions. The Tree provider records every document StorageUtils asks it to create, so the
 * last test can check which folders and files were made and in what order.
 */
package com.cytevia.music.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.cytevia.music.R;
import com.cytevia.music.TestSupport;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.Playlist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import host.MediaStoreProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicActionsTest {

    /**
     * Fresh activity from setUp, passed as the context to every MusicActions call and database
     * query.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // Runs before the activity is built, so each test starts from the state TestSupport resets
        // rather than one left by an earlier test.
        TestSupport.resetSingletons();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Opens the create-playlist dialog, types name into its playlist_name field and presses the
     * positive button; each name the callback reports is appended to created. Idling the main
     * looper lets work posted by the click finish before the caller checks.
     */
    private void createNamed(String name, List<String> created) {
        MusicActions.createPlaylist(activity, created::add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aSecondPlaylistOfTheSameNameIsNotCreated() {
        List<String> created = new ArrayList<>();
        createNamed("Road", created);
        // Differs from Road only in case, so the single expected entry shows names are compared
        // without regard to case.
        createNamed("road", created);
        assertEquals(1, created.size());
        assertEquals(1, MusicManager.getInstance().getPlaylists(activity).size());
    }

    @Test
    public void removingASongLeavesItInOtherPlaylists() {
        Music song = new Music();
        song.mediaId = "42";
        song.title = "Rain";
        // Song 42 is put into playlists 1 and 2 directly, so only the removal under test changes
        // the table.
        MusicManager.addMusicsToPlaylist(activity, "1", Arrays.asList(song));
        MusicManager.addMusicsToPlaylist(activity, "2", Arrays.asList(song));
        Playlist first = new Playlist();
        first.playlistId = "1";
        first.name = "First";
        // One-element array so the lambda can count calls; it must reach exactly 1 after the
        // confirm.
        int[] done = {0};

        MusicActions.showRemoveFromPlaylistDialog(activity, first, song, () -> done[0]++);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, done[0]);
        // Reads playlistDetails directly: the only row left for music 42 must belong to playlist
        // 2.
        android.database.Cursor cursor = com.cytevia.music.database.DatabaseHelper.getDatabase(activity)
                .rawQuery("SELECT playlistId FROM playlistDetails WHERE musicId = ?", new String[]{"42"});
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("2", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void theThirdRingtoneActionSetsAlarmAndNotificationToo() {
        // Registers MediaStoreProvider under the media authority so setAsRingtone has a media
        // provider to work with.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Music song = new Music();
        song.data = "/sdcard/Music/rain.mp3";
        song.title = "Rain";
        MusicActions.setAsRingtone(activity, song);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** The granted SD card tree, still empty: every document created in it is recorded. */
    public static class Tree extends ContentProvider {
        /**
         * Id of each created document, as parent id plus slash plus display name, in call order.
         */
        final List<String> made = new ArrayList<>();
        /**
         * Answers provider calls such as DocumentsContract.createDocument: records the new id and
         * returns a document URI under the same tree, so the caller can create children inside it.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            made.add(DocumentsContract.getDocumentId(parent) + "/" + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
            Bundle out = new Bundle();
            // Example: parent id root and name Music give root/Music, which becomes the parent id
            // for a.mp3.
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, made.get(made.size() - 1)));
            return out;
        }
        /**
         * An empty cursor with the requested columns makes every child lookup find nothing, so
         * each folder looks missing.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return new MatrixCursor(columns); }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void aMissingFolderOnTheSdCardIsCreatedOnce() {
        // Adds an external dir under that name and makes it the public external storage root.
        File card = ShadowEnvironment.addExternalDir("1a2b-3c4d");
        ShadowEnvironment.setExternalStoragePublicDirectory(card.toPath());
        // Marks every app external files dir as removable so the storage counts as an SD card.
        for (File dir : activity.getExternalFilesDirs(null)) ShadowEnvironment.setExternalStorageRemovable(dir, true);
        Tree tree = Robolectric.setupContentProvider(Tree.class, "tree");
        SettingPrefs.saveString(activity, "equalizer_band_levels", "content://tree/tree/root");
        StorageUtils.findDocumentFile(new File(card, "Music/a.mp3"), activity);
        // Music is created once as a folder, then a.mp3 once inside it, in that order.
        assertEquals(Arrays.asList("root/Music", "root/Music/a.mp3"), tree.made);
    }
}
