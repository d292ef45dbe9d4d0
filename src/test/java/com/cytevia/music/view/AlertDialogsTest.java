/*
 * Checks that AlertDialogs.ThemedAlertBuilder shows a dialog whose buttons take the saved theme
 * colour and whose single-choice list marks the chosen item. The colour is saved to settings and
 * the ThemeUtils cache cleared before building, so the new colour is read; the cache is cleared
 * again at the end so later tests don't see it.
 */
package com.cytevia.music.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogsTest {

    @Test
    public void themedBuilderShowsTintedSingleChoiceDialog() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SettingPrefs.saveInt(activity, "theme_color", 0xFFE91E63);
        ThemeUtils.resetCache();

        AlertDialog dialog = new AlertDialogs.ThemedAlertBuilder(activity)
                .setTitle("Sort")
                .setSingleChoiceItems(android.R.array.phoneTypes, 1, (d, which) -> { })
                .setNegativeButton("Cancel", null)
                .show();

        assertTrue(dialog.isShowing());
        // The negative button's text colour must equal the saved theme colour exactly.
        assertEquals(0xFFE91E63, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getCurrentTextColor());
        ListView list = dialog.getListView();
        // Building row views from the adapter shows only position 1, the checked index passed
        // above, is marked.
        assertTrue(((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());
        assertFalse(((CheckedTextView) list.getAdapter().getView(0, null, list)).isChecked());
        ThemeUtils.resetCache();
    }
}
