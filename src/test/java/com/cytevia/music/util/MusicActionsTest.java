package com.cytevia.music.util;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicActionsTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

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
        createNamed("road", created);
        assertEquals(1, created.size());
        assertEquals(1, MusicManager.getInstance().getPlaylists(activity).size());
    }

    @Test
    public void removingASongLeavesItInOtherPlaylists() {
        Music song = new Music();
        song.mediaId = "42";
        song.title = "Rain";
        MusicManager.addMusicsToPlaylist(activity, "1", Arrays.asList(song));
        MusicManager.addMusicsToPlaylist(activity, "2", Arrays.asList(song));
        Playlist first = new Playlist();
        first.playlistId = "1";
        first.name = "First";
        int[] done = {0};

        MusicActions.showRemoveFromPlaylistDialog(activity, first, song, () -> done[0]++);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, done[0]);
        android.database.Cursor cursor = com.cytevia.music.database.DatabaseHelper.getDatabase(activity)
                .rawQuery("SELECT playlistId FROM playlistDetails WHERE musicId = ?", new String[]{"42"});
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("2", cursor.getString(0));
        cursor.close();
    }
}
