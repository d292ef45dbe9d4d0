/*
 * Drives two settings screens under Robolectric and checks that each user action both saves a
 * preference through SettingPrefs and sends the broadcast action the app listens for. It borrows
 * SettingsActivityTest's static helpers: pickItem taps an entry in the latest dialog and idles the
 * main looper, and lastBroadcast returns the newest intent the application sent. Because of that,
 * each broadcast assertion has to follow straight after the action that produced it.
 */
package com.cytevia.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.cytevia.music.R;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.view.ColorPickerView;
import com.cytevia.music.view.ColorSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    @Test
    public void advancedScreenSavesAndSendsTheActionsTheAppListensTo() {
        AdvancedActivity activity = Robolectric.buildActivity(AdvancedActivity.class).setup().get();

        activity.findViewById(R.id.shake_setting).performClick();
        // Picking list position 1 in the shake dialog is expected to store level 1 and announce
        // SHAKE_OPEN.
        SettingsActivityTest.pickItem(1);
        assertEquals(1, SettingPrefs.getShakeLevel(activity));
        assertEquals("com.cytevia.music.SHAKE_OPEN", SettingsActivityTest.lastBroadcast().getAction());

        ((ColorSwitch) activity.findViewById(R.id.advanced_immersive)).setChecked(true);
        assertTrue(SettingPrefs.isStatusImmersive(activity));
        assertEquals("com.cytevia.music.THEME_CHANGE", SettingsActivityTest.lastBroadcast().getAction());
    }

    @Test
    public void colourRingAndBrightnessBarSetTheThemeColour() {
        ColorSelectActivity activity = Robolectric.buildActivity(ColorSelectActivity.class).setup().get();
        ColorPickerView ring = activity.findViewById(R.id.pickerView);
        SeekBar brightness = activity.findViewById(R.id.brightSeekBar);

        // r is half the ring's width, so the point (2r - 1, r) sits one pixel inside the right
        // edge on the horizontal line through the centre, which the test labels 0°, red.
        float r = ring.getWidth() / 2f;
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2 * r - 1, r, 0)); // 0°: red
        // Half the bar's maximum should give a red channel near 128 (tolerance 1), with green and
        // blue both zero.
        brightness.setProgress(brightness.getMax() / 2);
        activity.findViewById(R.id.confirm_button).performClick();

        int colour = SettingPrefs.getThemeColor(activity);
        assertEquals(128, Color.red(colour), 1);
        assertEquals(0, Color.green(colour) + Color.blue(colour));
        assertEquals("com.cytevia.music.THEME_CHANGE", SettingsActivityTest.lastBroadcast().getAction());
        // Confirming is expected to close the screen as well.
        assertTrue(activity.isFinishing());
    }
}
