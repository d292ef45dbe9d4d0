/*
 * Covers skin choice and the theme colour under Robolectric's native graphics mode, so bitmaps
 * hold real pixels and decoded sizes are exact. One test taps an asset skin and checks the pixels
 * shown behind an already open ColorActivity. Another runs the custom-skin path end to end: a
 * stubbed gallery pick, CropActivity's result handed back by hand, a check of the saved file's
 * size, then deletion through a long press. The last drives the ColorPicker by touch to save
 * white. The tile helper inflates a fresh view from the adapter for each call.
 */
package com.cytevia.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.cytevia.music.R;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.view.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinActivityTest {

    @Test
    public void tappedSkinIsSavedAndShownBehindEveryScreen() {
        // The colour screen is created before the skin is picked, so its background shows whether
        // the change reaches a screen that is already open.
        Activity color = Robolectric.buildActivity(ColorActivity.class).setup().get();
        SkinActivity skins = Robolectric.buildActivity(SkinActivity.class).setup().get();

        tile(skins, 1).performClick(); // background2.jpg, a blue placeholder
        ShadowLooper.idleMainLooper();

        assertEquals("background2.jpg", SettingPrefs.getSkinName(skins));
        Bitmap shown = ((BitmapDrawable) ((ImageView) color.findViewById(R.id.artist_default_bg)).getDrawable()).getBitmap();
        // The pixel at (10, 10) is checked with a tolerance of 8 per channel, which allows for
        // JPEG decoding.
        assertEquals(0x3F, Color.red(shown.getPixel(10, 10)), 8);
        assertEquals(0xB5, Color.blue(shown.getPixel(10, 10)), 8);
    }

    @Test
    public void pickedImageIsCroppedToNineBySixteenAndListed() throws Exception {
        File picked = new File(Environment.getExternalStorageDirectory(), "Pictures/wide.jpg");
        picked.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SkinActivity skins = Robolectric.buildActivity(SkinActivity.class).setup().get();
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Pick";
        // A fake gallery activity is registered for the image GET_CONTENT intent that the add tile
        // sends.
        shadowOf(skins.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT)
                .setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), gallery);
        // count is read before anything is added, so the add tile sits at count - 1.
        int count = grid(skins).getAdapter().getCount();

        tile(skins, count - 1).performClick(); // the "add" tile
        Intent pick = shadowOf(skins).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The pick result is delivered by hand, as a file Uri to the 800×600 JPEG written above.
        shadowOf(skins).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = shadowOf(skins).getNextStartedActivity();
        assertEquals(new ComponentName(skins, CropActivity.class), crop.getComponent());
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        Toolbar toolbar = cropper.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.right_action, 0);
        assertTrue(cropper.isFinishing());
        // Each activity runs under its own controller, so CropActivity's result code and intent
        // are passed back to SkinActivity by hand.
        shadowOf(skins).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        assertEquals(count + 1, grid(skins).getAdapter().getCount());
        // The new custom skin takes position count - 1, just before the add tile, which has moved
        // to count.
        String saved = ((com.cytevia.music.model.SkinItem) grid(skins).getAdapter().getItem(count - 1)).path;
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved, size);
        assertEquals(600, size.outHeight);
        // The crop keeps the full height of 600, and the width is 600 * 9 / 16 = 337.5, which
        // gives 338.
        assertEquals(338, size.outWidth); // 600 * 9 / 16, rounded

        View custom = tile(skins, count - 1);
        // When the custom tile's view is reused for position 0, an asset skin, its long-click
        // listener must be cleared, or an asset skin could offer deletion through a reused view.
        View recycled = grid(skins).getAdapter().getView(0, custom, grid(skins)); // now an asset skin
        assertNull(shadowOf(recycled).getOnLongClickListener());
        assertTrue(tile(skins, count - 1).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete dialog should remove both the tile and the saved file once the
        // looper has run.
        ShadowLooper.idleMainLooper();
        assertEquals(count, grid(skins).getAdapter().getCount());
        assertFalse(new File(saved).exists());
    }

    @Test
    public void opaqueWhiteCanBeSavedAsTheThemeColour() {
        ColorActivity activity = Robolectric.buildActivity(ColorActivity.class).setup().get();
        ColorPicker picker = activity.findViewById(R.id.colorPickerView);
        // The first touch, at the wheel's centre, gives no saturation. The second, at the far
        // right of the value slider near the bottom edge, gives full brightness.
        touch(picker, picker.getWidth() / 2, picker.getWidth() / 2); // wheel centre: no saturation
        touch(picker, picker.getWidth(), picker.getHeight() - 1);           // value slider, far right

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.right_action, 0);

        // White is -1 as an int, yet it must be stored as a real colour. The skin name then
        // becomes that number as text.
        assertEquals(Color.WHITE, SettingPrefs.getThemeColor(activity)); // -1, once "nothing picked"
        assertEquals(String.valueOf(SettingPrefs.getThemeColor(activity)), SettingPrefs.getSkinName(activity));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static void touch(View view, float x, float y) {
        // Only an ACTION_DOWN is sent, with no move or up, so the picker is expected to act on the
        // down alone.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private static GridView grid(SkinActivity skins) {
        return skins.findViewById(R.id.skin_gridview);
    }

    private static View tile(SkinActivity skins, int position) {
        ListAdapter adapter = grid(skins).getAdapter();
        // A null convertView makes the adapter inflate a new view on each call.
        return adapter.getView(position, null, grid(skins));
    }
}
