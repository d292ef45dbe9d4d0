/*
 * Drives AboutActivity's update check against a local MusicServer whose address is given in the
 * music.server property. Each test starts the server, clicks about_new_version and inspects the
 * dialogs, preferences and toasts that follow. tearDown clears the property and stops the server
 * after every test, so the next one starts fresh.
 */
package com.cytevia.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.cytevia.music.R;
import com.cytevia.music.util.StorageUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import musicserver.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @After
    public void tearDown() {
        System.clearProperty("music.server");
        MusicServer.stop();
    }

    @Test
    public void newerVersionIsDownloadedWithProgressAndItsSignerChecked() throws Exception {
        System.setProperty("music.server", MusicServer.start(0));
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        activity.findViewById(R.id.about_new_version).performClick();
        AlertDialog update = SettingsActivityTest.awaitDialogOtherThan(null);
        // The check has stored 307 under has_new_version in the "setting" preferences before the
        // offer is tapped.
        assertEquals(307, activity.getSharedPreferences("setting", 0).getInt("has_new_version", 0));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the download, and idling runs the main-thread work it posted.
        ShadowLooper.idleMainLooper();

        // Polls up to 200 times at 50 ms, about 10 s at most, idling the main looper each time so
        // the download's progress updates and its final clearing of downloader can run.
        for (int i = 0; i < 200 && activity.downloader != null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNull(activity.downloader);
        assertFalse(activity.downloadDialog.isShowing());
        File apk = new File(StorageUtils.appRootPath, "update-3.0.7.apk");
        // The file length equals the dialog's max, and progress reached that max, so every byte
        // was counted.
        assertEquals(activity.downloadDialog.getMax(), apk.length());
        assertEquals(activity.downloadDialog.getMax(), activity.downloadDialog.getProgress());
        // The stand-in package is not signed by this app, so it is not installed.
        assertEquals(activity.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewerVersionWithNoChangeLinesIsStillOffered() throws Exception {
        // The server's update lines are read from its static field. Entries from index 3 on are
        // blanked in place.
        List<String> update = ReflectionHelpers.getStaticField(MusicServer.class, "update");
        List<String> kept = new ArrayList<>(update);
        Collections.fill(update.subList(3, update.size()), ""); // the message is "||"
        try {
            System.setProperty("music.server", MusicServer.start(0));
            Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.about_new_version).performClick();
            // Passing means an offer dialog still appears for an empty change message.
            SettingsActivityTest.awaitDialogOtherThan(null);
        } finally {
            // Restored in place so later tests see the original lines; copy needs equal sizes,
            // which fill preserves.
            Collections.copy(update, kept);
        }
    }

    @Test
    public void closingTheScreenDuringTheCheckClosesItsDialogs() throws Exception {
        System.setProperty("music.server", MusicServer.start(0));
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity activity = about.get();
        activity.findViewById(R.id.about_new_version).performClick();
        // The screen is closed right after the click, while the check is still running, and
        // destroy must dismiss the progress dialog.
        about.pause().stop().destroy();
        assertFalse(activity.progressDialog.isShowing());
        // The background check still finishes and stores 307, polled the same way as the download
        // above.
        for (int i = 0; i < 200 && activity.getSharedPreferences("setting", 0).getInt("has_new_version", 0) == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(307, activity.getSharedPreferences("setting", 0).getInt("has_new_version", 0));
        // The progress dialog is still the latest dialog, so no offer was shown on the destroyed
        // screen.
        assertSame(activity.progressDialog, ShadowDialog.getLatestDialog()); // no update offer on it
    }
}
