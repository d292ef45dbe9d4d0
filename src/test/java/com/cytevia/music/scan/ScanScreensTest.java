/*
 * Exercises the scan screens: a whole-library scan, scan settings and excluded folders, the file
 * browser, the older scan screens, and scans that outlive rotation or cancellation. setUp resets
 * singletons, runs AsyncTask background work in place and roots MediaStoreProvider in the
 * temporary folder. Tests that need control over timing replace the executor with a list, so each
 * background step runs only when the test calls it. The helpers create tagged audio files, count
 * the library and reach the scan fragment inside ScanActivity.
 */
package com.cytevia.music.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.TestSupport;
import com.cytevia.music.activity.scan.CustomFolderActivity;
import com.cytevia.music.activity.scan.ScanActivity;
import com.cytevia.music.activity.scan.ScanCustomActivity;
import com.cytevia.music.activity.scan.ScanCustomFolderActivity;
import com.cytevia.music.activity.scan.ScanSelectFolderActivity;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.database.QueryTypes.Scope;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.ScanResult;
import com.cytevia.music.ui.local.ScanFragment;
import com.cytevia.music.util.StorageUtils;

import host.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanScreensTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private int duration = 1000;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // Background work runs in place; its results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreProvider.folder = temp.getRoot();
    }

    /** A 200 KB audio file with its own duration, so every song gets its own id. */
    private File audio(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[200 * 1024]);
        }
        // The counter starts at 1000, so the first file gets 2000 ms, the second 3000 ms and so
        // on.
        duration += 1000;
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(duration));
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int librarySize() {
        return MusicManager.getInstance().queryMusic(RuntimeEnvironment.getApplication(), null, Scope.MUSIC).size();
    }

    private static ScanFragment scanFragment(Activity activity) {
        // The scan fragment sits in the content container of the newer ScanActivity.
        return (ScanFragment) ((ScanActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Runs a whole-library scan on a fresh scan screen; a second press of the button closes it. */
    private static String scanLibrary() {
        Activity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        Button button = scan.findViewById(R.id.scan_btn);
        // The first press starts the scan; idling delivers its result and the reload broadcast.
        button.performClick();
        idle();
        // The check looks at every broadcast the application has sent so far for the RELOAD_MUSIC
        // action.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.cytevia.music.RELOAD_MUSIC".equals(i.getAction())));
        button.performClick();
        assertTrue(scan.isFinishing());
        // The result text stays readable after the screen has started to finish.
        return ((TextView) scan.findViewById(R.id.scan_result_info)).getText().toString();
    }

    @Test
    public void aFolderExcludedOnTheSettingsScreenLeavesTheLibraryWithItsSubfolders() throws Exception {
        audio(temp.getRoot(), "one.mp3");
        audio(temp.getRoot(), "two.mp3");
        File voice = new File(temp.getRoot(), "voice");
        audio(voice, "memo.mp3");
        audio(new File(voice, "old"), "memo2.mp3");
        // All four files count before anything is excluded: two in the root, memo.mp3 in voice and
        // memo2.mp3 in voice/old.
        assertEquals("Songs in the library: 4", scanLibrary());

        // Scan settings: the small-file switch is saved, and a row opens the folders not to scan.
        Activity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ((Toolbar) scan.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.right_action, 0);
        Intent custom = shadowOf(scan).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(ScanCustomActivity.class, custom).setup().get();
        // The small-file switch starts on, so one click saves scanSmallMusic as false.
        settings.findViewById(R.id.scan_small_music).performClick();
        assertFalse(settings.getSharedPreferences("setting", 0).getBoolean("scanSmallMusic", true));
        settings.findViewById(R.id.scan_select_folder).performClick();
        Intent folders = shadowOf(settings).getNextStartedActivity();
        assertEquals(CustomFolderActivity.class.getName(), folders.getComponent().getClassName());

        Activity exclude = Robolectric.buildActivity(CustomFolderActivity.class, folders).setup().get();
        // Idling lets the folder list load before its rows are read.
        idle();
        ListView list = exclude.findViewById(R.id.scan_select_folder_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only the row whose path is the voice folder is clicked, which marks it unscan in the
            // saved customFolder JSON.
            if (((ScanResult) list.getAdapter().getItem(i)).path.equals(voice.getPath())) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.scan_folder_item).performClick();
            }
        }
        assertTrue(exclude.getSharedPreferences("setting", 0).getString("customFolder", "").contains("\"unscan\":true"));

        // The rescan keeps the two root files and drops both voice files, including the one in the
        // old subfolder.
        assertEquals("Songs in the library: 2", scanLibrary());
        assertEquals(2, librarySize());
    }

    @Test
    public void filesAndFoldersPickedInTheBrowserAreScanned() throws Exception {
        // The browser lists the storage root, so these files go there and not into the temporary
        // folder.
        File picked = new File(StorageUtils.storageRoot, "Picked");
        File one = audio(picked, "one.mp3");
        File two = audio(new File(picked, "album"), "two.flac");
        Activity browser = Robolectric.buildActivity(ScanCustomFolderActivity.class).setup().get();
        ListView list = browser.findViewById(R.id.scan_custom_folder_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals("Picked")) {
                // Clicking the Picked row selects that folder; the toolbar action and the scan
                // button then send its files to the scan screen.
                list.getAdapter().getView(i, null, list).performClick();
                break;
            }
        }
        ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.right_action, 0);
        browser.findViewById(R.id.scan_btn).performClick();
        Intent files = shadowOf(browser).getNextStartedActivity();
        // Two files are passed, so picking a folder includes one.mp3 and also two.flac from its
        // album subfolder.
        assertEquals(2, ((List<?>) files.getSerializableExtra("files")).size());

        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
        // newIntent hands the picked files to a scan screen that is already running.
        scan.newIntent(files);
        idle();
        List<String> paths = new ArrayList<>();
        for (Music music : MusicManager.getInstance().queryMusic(scan.get(), null, Scope.MUSIC)) {
            paths.add(music.data);
        }
        // Sorting by path puts ".../Picked/album/two.flac" before ".../Picked/one.mp3", since 'a'
        // sorts before 'o'.
        paths.sort(null);
        assertEquals(Arrays.asList(two.getPath(), one.getPath()), paths);
        assertTrue(scanFragment(scan.get()).scanFinished);
    }

    @Test
    public void backLeavesTheBrowserWhenTheStorageRootListsNothing() {
        // An empty storage root gives the browser nothing to list, which is the case where back
        // must close it.
        File root = new File(StorageUtils.storageRoot);
        deleteTree(root);
        root.mkdirs();
        Activity browser = Robolectric.buildActivity(ScanCustomFolderActivity.class).setup().get();
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    /**
     * Deletes children first, because File.delete does not remove a directory that still has
     * entries; listFiles returns null for a plain file.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    public void theOlderScanScreensScanAndListTheFolders() throws Exception {
        audio(new File(temp.getRoot(), "a"), "one.mp3");
        // This is the older ScanActivity in the activity package, with its own layout ids, not the
        // one in activity.scan.
        Activity old = Robolectric.buildActivity(com.cytevia.music.activity.ScanActivity.class).setup().get();
        assertEquals("Back", ((TextView) old.findViewById(R.id.activity_scan_back)).getText().toString());
        old.findViewById(R.id.activity_scan_scan_button).performClick();
        idle();
        assertEquals("Songs in the library: 1", ((TextView) old.findViewById(R.id.activity_scan_count)).getText().toString());
        // As on the newer screen, a second press of the scan button closes the screen once the
        // scan is done.
        old.findViewById(R.id.activity_scan_scan_button).performClick();
        assertTrue(old.isFinishing());

        Activity folders = Robolectric.buildActivity(ScanSelectFolderActivity.class).setup().get();
        idle();
        ListView list = folders.findViewById(R.id.folderList_view);
        // The only folder with audio, "a", is the first row of the older folder list.
        assertEquals(new File(temp.getRoot(), "a").getPath(), ((ScanResult) list.getAdapter().getItem(0)).path);
    }

    @Test
    public void aScanGoesOnWhenTheScreenTurns() throws Exception {
        File one = audio(temp.getRoot(), "one.mp3");
        File two = audio(temp.getRoot(), "two.mp3");
        // Background runnables are collected instead of run, so the test chooses when each scan's
        // work happens.
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        controller.newIntent(new Intent().putExtra("files", new ArrayList<>(Arrays.asList(one))));
        // The first scan runs and is delivered before the second one starts.
        queued.get(0).run();
        idle();
        // The second scan is running when the screen turns.
        controller.newIntent(new Intent().putExtra("files", new ArrayList<>(Arrays.asList(two))));
        // The second scan's work runs only after the rebuild, so its result must reach the
        // recreated fragment.
        controller.recreate();
        queued.get(1).run();
        idle();
        // Both files are in the library, one from each scan.
        assertEquals(2, librarySize());
        assertTrue(scanFragment(controller.get()).scanFinished);
    }

    @Test
    public void aScanCancelledWithItsViewLetsBackLeave() throws Exception {
        File song = audio(temp.getRoot(), "one.mp3");
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity scan = controller.get();
        controller.newIntent(new Intent().putExtra("files", new ArrayList<>(Arrays.asList(song))));
        // While the scan is queued and not run, back is held and the screen stays open.
        scan.onBackPressed();
        assertFalse(scan.isFinishing());

        // The scan runs; before its result is shown the view goes away, which cancels it.
        queued.get(0).run();
        ScanFragment fragment = scanFragment(scan);
        // Detaching the fragment removes its view after the work ran but before idle() delivers
        // the result; the scan is then cancelled and back no longer holds the screen.
        scan.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        idle();
        scan.onBackPressed();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aRecreatedScanScreenScansPickedFilesAndHoldsBackMeanwhile() throws Exception {
        File song = audio(temp.getRoot(), "one.mp3");
        // The queued work is never run, so the scan stays pending for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup().recreate();
        controller.newIntent(new Intent().putExtra("files", new ArrayList<>(Arrays.asList(song))));
        // A screen rebuilt before the files arrive still holds back while their scan is pending.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
    }
}
