/*
 * Checks that a media-store scan leaves out files under a folder marked not to scan, including its
 * subfolders, and files that are too small. setUp resets the shared singletons, registers
 * MediaStoreProvider under the "media" authority and roots it in the temporary folder. The test
 * then writes the files and the exclusion setting before scanning, then checks the scan count, the
 * library query and the play history.
 */
package com.cytevia.music.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.cytevia.music.TestSupport;
import com.cytevia.music.model.Music;

import host.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaScanTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;

    /**
     * Resetting the singletons first keeps library state from an earlier test out of this test's
     * counts.
     */
    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreProvider.folder = temp.getRoot();
    }

    /**
     * Writes a file of the given number of zero bytes and registers an artist and a duration for
     * its path with the shadow metadata retriever, so a scan reads those tags without decoding the
     * file.
     */
    static File audio(File dir, String name, int bytes, String artist, int duration) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(duration));
        return file;
    }

    @Test
    public void mediaStoreScanSkipsExcludedFoldersAndSmallFiles() throws Exception {
        // Of the four files, only one.mp3 and the 300 KB two.flac in a subfolder should count:
        // ring.mp3 is 10 KB, and memo.mp3 lies in voice/old, below the folder marked unscan.
        audio(temp.getRoot(), "one.mp3", 200 * 1024, "Ann", 1000);
        audio(new File(temp.getRoot(), "albums"), "two.flac", 300 * 1024, "Bob", 2000);
        audio(temp.getRoot(), "ring.mp3", 10 * 1024, "Ann", 3000);
        File excluded = new File(temp.getRoot(), "voice");
        audio(new File(excluded, "old"), "memo.mp3", 200 * 1024, "Me", 4000);
        // The exclusion is a JSON list under "customFolder" in the "setting" preferences, and it
        // is committed before the scan reads it.
        context.getSharedPreferences("setting", 0).edit()
                .putString("customFolder", "[{\"path\":\"" + excluded.getPath() + "\",\"unscan\":true}]").commit();

        assertEquals(2, MusicManager.getInstance().scanMusic(context));
        List<Music> library = MusicManager.getInstance().queryMusic(context, null, QueryTypes.Scope.MUSIC);
        assertEquals(2, library.size());
        // The two scanned songs also appear in the play history, so the scan feeds the history as
        // well as the library.
        assertEquals(2, PlayHistoryDao.getPlayHistory(context).musics.size());
    }
}
