/*
 * Tests MusicManager's SQLite-backed library: queries by scope, skipping duplicates, dropping
 * missing files, upgrading an old schema, changing ids, playlists and play history, plus the
 * equality rules of Music and Playlist. setUp resets singletons through TestSupport before it
 * fetches the manager, so no state from an earlier test's instance carries over. song writes a
 * 2048-byte file of zeros into the cache and builds a Music whose mediaId is its size followed by
 * its duration. library stores three such songs across two folders, two artists and two albums,
 * with one favourite.
 */
package com.cytevia.music.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cytevia.music.TestSupport;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.MusicBundle;
import com.cytevia.music.model.Playlist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryStoreTest {

    private Context context;
    private MusicManager manager;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        manager = MusicManager.getInstance();
    }

    static Music song(Context context, String folder, String name, String artist, String album) throws Exception {
        File dir = new File(context.getCacheDir(), folder);
        dir.mkdirs();
        File file = new File(dir, name + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        Music music = new Music();
        music.title = name;
        music.artist = artist;
        music.album = album;
        music.data = file.getAbsolutePath();
        music.folder = dir.getAbsolutePath();
        music.size = file.length();
        // The duration comes from the title's hash masked to 16 bits, a number from 0 to 65535, so
        // different titles will usually give different ids.
        music.duration = String.valueOf(name.hashCode() & 0xffff);
        // This is string concatenation: a size of 2048 with the duration "123" gives the mediaId
        // "2048123".
        music.mediaId = music.size + music.duration;
        return music;
    }

    private List<Music> library() throws Exception {
        Music a = song(context, "rock", "a", "Ann", "First");
        Music b = song(context, "rock", "b", "Bob", "First");
        Music c = song(context, "jazz", "c", "Ann", "Second");
        // c is the only favourite, so a FAVOURITE query for "1" should return it first.
        c.favourite = 1;
        manager.addMusics(context, new HashSet<>(Arrays.asList(a, b, c)));
        return Arrays.asList(a, b, c);
    }

    @Test
    public void songsAreQueriedByScope() throws Exception {
        List<Music> songs = library();
        assertEquals(3, manager.queryMusic(context, null, QueryTypes.Scope.MUSIC).size());
        assertEquals(2, manager.queryMusic(context, "Ann", QueryTypes.Scope.ARTIST).size());
        assertEquals(2, manager.queryMusic(context, "First", QueryTypes.Scope.ALBUM).size());
        // c alone sits in the "jazz" folder, so a query on that folder returns one song.
        assertEquals(1, manager.queryMusic(context, songs.get(2).folder, QueryTypes.Scope.FOLDER).size());
        List<Music> favourites = manager.queryMusic(context, "1", QueryTypes.Scope.FAVOURITE);
        assertEquals("c", favourites.get(0).title);
    }

    @Test
    public void sameFileUnderAnotherIdIsSkippedAndMissingFilesDropped() throws Exception {
        List<Music> songs = library();
        Music copy = (Music) songs.get(0).clone();
        copy.mediaId = "other";
        // The clone keeps a's data path under a new id, and addMusics reports 0 added, so a file
        // already stored is skipped even under a different id.
        assertEquals(0, manager.addMusics(context, new HashSet<>(Arrays.asList(copy))));

        // Once b's file is deleted, the next full query returns only 2 songs, so queries drop rows
        // whose file no longer exists.
        new File(songs.get(1).data).delete();
        assertEquals(2, manager.queryMusic(context, null, QueryTypes.Scope.MUSIC).size());
    }

    @Test
    public void upgradeFromVersion10RebuildsTheMusicTable() throws Exception {
        File path = context.getDatabasePath("music_stroe");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE music (_id TEXT PRIMARY KEY, title TEXT, data TEXT)");
        // The file is created first as version 10, with a three-column music table. The library()
        // call then opens it through the manager, which has to upgrade it before the full rows can
        // be stored.
        old.setVersion(10);
        old.close();
        library();
        assertEquals(3, manager.queryMusic(context, null, QueryTypes.Scope.MUSIC).size());
    }

    @Test
    public void updatedSongTakesItsNewId() throws Exception {
        Music song = library().get(0);
        song.duration = "12345";
        // updateMusic rewrites the mediaId on the object passed in, as size followed by the new
        // duration, for example 2048 and "12345" giving "204812345", and the stored row takes the
        // same id.
        manager.updateMusic(context, song);
        assertEquals(song.size + "12345", song.mediaId);
        Music stored = null;
        for (Music music : manager.queryMusic(context, null, QueryTypes.Scope.MUSIC)) {
            // The loop keeps the last row titled "a". If there is none, stored stays null and the
            // assertion below throws.
            stored = "a".equals(music.title) ? music : stored;
        }
        assertEquals(song.mediaId, stored.mediaId);
    }

    @Test
    public void playlistGetsSongsAndLosesDeletedOnes() throws Exception {
        List<Music> songs = library();
        Playlist playlist = new Playlist();
        playlist.playlistId = "7";
        playlist.name = "Road";
        assertTrue(manager.createPlaylist(context, playlist) > 0);
        // A second create with the same playlistId returns -2 instead of a new row id.
        assertEquals(-2L, manager.createPlaylist(context, playlist));

        MusicManager.addMusicsToPlaylist(context, "7", songs);
        assertEquals(3, manager.getPlaylists(context).get(0).size);
        // Deleting a song from the library also takes it out of the playlist, so the size drops
        // from 3 to 2.
        manager.deleteMusic(context, songs.get(0).mediaId);
        assertEquals(2, manager.getPlaylists(context).get(0).size);
    }

    @Test
    public void playlistsWithTheSameDateCompareEqual() {
        Playlist first = new Playlist();
        Playlist second = new Playlist();
        first.dateAdded = second.dateAdded = 5;
        // compareTo goes by dateAdded: equal dates give 0, and the earlier date sorts first.
        assertEquals(0, first.compareTo(second));
        second.dateAdded = 6;
        assertTrue(first.compareTo(second) < 0);
    }

    @Test
    public void songsWithTheSameIdHashAlike() throws Exception {
        Music song = song(context, "pop", "z", "Ann", "Third");
        Music copy = (Music) song.clone();
        // The clone keeps the same mediaId, so clearing its duration still leaves one entry in the
        // set. Hashing and equality follow the id, not the duration.
        copy.duration = null;
        assertEquals(1, new HashSet<>(Arrays.asList(song, copy)).size());
    }

    @Test
    public void playHistoryKeepsEachSongsSettings() throws Exception {
        Music a = song(context, "pop", "x", "Ann", "Third");
        a.showLyric = 1;
        a.showPortrait = 1;
        a.lyricOffset = 300;
        Music b = song(context, "pop", "y", "Ann", "Third");
        manager.addMusics(context, new HashSet<>(Arrays.asList(a, b)));
        MusicManager.savePlayHistory(context, new ArrayList<>(Arrays.asList(a, b)));
        // "play_item_id" in the "setting" preferences marks a as the current song, and commit
        // writes it before the history is read.
        context.getSharedPreferences("setting", 0).edit().putString("play_item_id", a.mediaId).commit();

        // history.music is the song whose id matches "play_item_id", and it must come back with
        // its own lyric and portrait flags and its 300 lyric offset.
        MusicBundle history = PlayHistoryDao.getPlayHistory(context);
        assertEquals(2, history.musics.size());
        assertEquals(a.mediaId, history.music.mediaId);
        assertEquals(1, history.music.showLyric);
        assertEquals(1, history.music.showPortrait);
        assertEquals(300, history.music.lyricOffset);
    }
}
