/*
 * Tests SettingsActivity's list dialogs, its update check against a local MusicServer, and the
 * broadcasts that restyle or close every open screen. Three static helpers here are also used by
 * other tests in the package. pickItem taps an entry in the latest dialog, lastBroadcast returns
 * the newest intent the application sent, and awaitDialogOtherThan polls for a dialog opened after
 * a background request. tearDown clears the "music.server" property, stops the server and resets
 * the ThemeUtils cache, so an address or colour from one test does not carry into the next.
 */
package com.cytevia.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.ThemeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import musicserver.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void tearDown() {
        System.clearProperty("music.server");
        MusicServer.stop();
        ThemeUtils.resetCache();
    }

    @Test
    public void shakeAndLanguageAreSavedAndAnnounced() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        activity.findViewById(R.id.shake_setting).performClick();
        // Position 2 is stored as level 2 and shown as "Normal". Picking position 0 afterwards
        // sends SHAKE_CLOSE instead of SHAKE_OPEN.
        pickItem(2);
        assertEquals(2, SettingPrefs.getShakeLevel(activity));
        assertEquals("Normal", ((TextView) activity.findViewById(R.id.shake)).getText().toString());
        assertEquals("com.cytevia.music.SHAKE_OPEN", lastBroadcast().getAction());
        activity.findViewById(R.id.shake_setting).performClick();
        pickItem(0);
        assertEquals("com.cytevia.music.SHAKE_CLOSE", lastBroadcast().getAction());

        activity.findViewById(R.id.language_setting).performClick();
        pickItem(3);
        // The chosen position is stored as the language code, and the screen then starts
        // MainActivity, which is read from the shadow's next started activity.
        assertEquals(3, SettingPrefs.getLanguageCode(activity));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkUpdateOffersTheNewerVersionFromTheServer() throws Exception {
        // The string MusicServer.start(0) returns is set as the "music.server" property before the
        // activity is built, so the update check is expected to go to this server.
        System.setProperty("music.server", MusicServer.start(0));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        activity.findViewById(R.id.setting_about).performClick();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 3.0.6", ((TextView) about.findViewById(R.id.about_versionName)).getText().toString());
        // The about dialog's negative button starts the update check. Its reply comes back from
        // another thread, so the test polls for the new dialog instead of reading the latest one
        // at once.
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        AlertDialog update = awaitDialogOtherThan(about);
        assertEquals("Faster online search\n\nLyrics are found for more songs",
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        assertTrue(update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals("Update"));
    }

    @Test
    public void finishThemeAndNavigationBroadcastsReachEveryOpenScreen() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Activity advanced = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        Activity[] screens = {settings, advanced};

        SettingPrefs.saveInt(settings, "theme_color", 0xFF8BC34A);
        // The cache is reset after saving the colour, so THEME_CHANGE makes ThemeUtils read the
        // new value instead of a cached one.
        ThemeUtils.resetCache();
        SettingPrefs.saveBoolean(settings, "tint_navigation", true);
        broadcast("com.cytevia.music.THEME_CHANGE");
        broadcast("com.cytevia.music.NAVIGATION_CHANGE");
        for (Activity screen : screens) {
            assertEquals(0xFF8BC34A, ((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor());
            // A set FLAG_TRANSLUCENT_NAVIGATION bit is taken as proof that NAVIGATION_CHANGE
            // applied the saved "tint_navigation" setting.
            assertTrue((screen.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0);
        }
        // ACTION_FINISH is sent only after the style checks, and every open screen is expected to
        // start finishing.
        broadcast("com.cytevia.music.ACTIVITY_FINISH");
        for (Activity screen : screens) {
            assertTrue(screen.isFinishing());
        }
    }

    static void pickItem(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The position is passed as both the position and the id. Idling the main looper then lets
        // the click's posted work, such as saving and broadcasting, run before the caller asserts.
        dialog.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last intent counts. If nothing was sent, get(-1) throws.
        return sent.get(sent.size() - 1);
    }

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // Idling after sending delivers the intent to the registered receivers before the caller
        // checks the screens.
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper while the request thread works, until a new dialog shows. */
    static AlertDialog awaitDialogOtherThan(Dialog before) throws InterruptedException {
        // The loop polls up to 200 times with a 50 ms sleep each time, about ten seconds, before
        // it fails. Each round idles the main looper first, so work the request thread posted can
        // show its dialog. It passes over the earlier dialog and any dialog that is not showing.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest instanceof AlertDialog && latest != before && latest.isShowing()) {
                return (AlertDialog) latest;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }
}
