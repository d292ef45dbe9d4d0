/*
 * Colours views, drawables, dialogs, switches, check boxes and text cursors or selection handles
 * with one theme colour. The colour is read from SettingPrefs once and kept in static fields until
 * resetCache, so most methods go through getCachedThemeColor. Those methods then tint a mutated,
 * DrawableCompat-wrapped drawable or set a colour state list. On API Q and later, the cursor and
 * handle methods use public TextView accessors. On earlier versions they reach TextView's hidden
 * fields and its Editor by reflection, and any failure leaves the default look. Dialog buttons and
 * the progress view only exist once the dialog has been created, so tint it after that.
 */
package com.cytevia.music.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Applies the theme colour to views, drawables and dialogs.
 */
public final class ThemeUtils {

    /**
     * Unchecked tint of active check boxes, and the whole tint of inactive ones.
     */
    private static final int GREY = 0xFF9E9E9E;
    /**
     * ColorStateList picks the first state set that matches, and the empty set matches every
     * state, so it must stay last. Index 0 is the checked colour and index 1 the fallback.
     */
    private static final int[][] CHECKED_STATES = {
            {android.R.attr.state_checked},
            {}
    };

    /**
     * Process-wide cache shared by every caller. A separate flag, not a zero check, marks it
     * valid, so any colour value can be cached.
     */
    private static int cachedThemeColor;
    private static boolean themeColorCached;

    private ThemeUtils() {
    }

    /** The theme colour, read from the settings once and then kept until resetCache. */
    public static int getCachedThemeColor(Context context) {
        if (!themeColorCached) {
            cachedThemeColor = SettingPrefs.getThemeColor(context);
            themeColorCached = true;
        }
        return cachedThemeColor;
    }

    /** Forgets the cached theme colour, so the next read picks up a changed setting. */
    public static void resetCache() {
        // Only the flag is cleared; the old value stays until the next read overwrites it.
        themeColorCached = false;
    }

    /**
     * Keeps hue, saturation and alpha and scales the HSV value by 0.8. For example, a value of 1.0
     * becomes 0.8, and black stays black.
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** Null-safe; a colour of 0 means the theme colour. */
    public static void setViewBackgroundColor(View view, int color) {
        if (view == null) {
            return;
        }
        // Because 0 is taken as the theme colour, transparent black cannot be set through this
        // method.
        if (color == 0) {
            color = getCachedThemeColor(view.getContext());
        }
        view.setBackgroundColor(color);
    }

    /** Draws any drawable resource, vectors and shapes included, into a bitmap. */
    public static Bitmap drawableToBitmap(Context context, int resId) {
        Drawable drawable = AppCompatResources.getDrawable(context, resId);
        if (drawable == null) {
            return null;
        }
        // A bitmap drawable's own bitmap is returned directly, without drawing into a new one.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Vector, colour and shape drawables can report -1 as their intrinsic size, and
        // createBitmap rejects sizes below 1. Clamping turns a drawable with no size into a 1x1
        // bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Returns a tinted wrapper of the drawable; null stays null. */
    public static Drawable tintDrawable(Context context, Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // Mutating first keeps the tint from spreading to other drawables loaded from the same
        // resource, which share its constant state.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, getCachedThemeColor(context));
        return wrapped;
    }

    /** Colours the dialog buttons; buttons only exist once the dialog has been created. */
    public static void tintDialogButtons(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        int color = getCachedThemeColor(dialog.getContext());
        // getButton gives null for a button the dialog was built without, hence the null check
        // below.
        int[] whichButtons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL};
        for (int which : whichButtons) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }

    /**
     * Finds the view with android.R.id.progress inside the dialog and returns when it is not a
     * ProgressBar, for example before the dialog is created. From Lollipop on, both tint lists are
     * set. Below that, only the indeterminate drawable is replaced by a tinted wrapper.
     */
    public static void tintProgressDialog(ProgressDialog dialog) {
        if (dialog == null) {
            return;
        }
        View view = dialog.findViewById(android.R.id.progress);
        if (!(view instanceof ProgressBar)) {
            return;
        }
        ProgressBar progressBar = (ProgressBar) view;
        ColorStateList tint = ColorStateList.valueOf(getCachedThemeColor(dialog.getContext()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setIndeterminateTintList(tint);
            progressBar.setProgressTintList(tint);
        } else if (progressBar.getIndeterminateDrawable() != null) {
            progressBar.setIndeterminateDrawable(
                    tintDrawable(dialog.getContext(), progressBar.getIndeterminateDrawable()));
        }
    }

    /** Theme colour when checked, grey when not. */
    public static void tintSwitch(SwitchCompat switchCompat) {
        if (switchCompat == null) {
            return;
        }
        int color = getCachedThemeColor(switchCompat.getContext());
        // The thumb takes the theme colour when checked and the opaque 0xFFECECEC otherwise. The
        // track keeps the colour's RGB and forces alpha 0x4D, so 0xFF2196F3 becomes 0x4D2196F3,
        // and the unchecked track is 0x4D000000.
        ColorStateList thumb = new ColorStateList(CHECKED_STATES, new int[]{color, 0xFFECECEC});
        ColorStateList track = new ColorStateList(CHECKED_STATES,
                new int[]{(color & 0x00FFFFFF) | 0x4D000000, 0x4D000000});
        // The drawables are set back on the switch because wrap may return a different object from
        // the one it was given.
        Drawable thumbDrawable = switchCompat.getThumbDrawable();
        if (thumbDrawable != null) {
            thumbDrawable = DrawableCompat.wrap(thumbDrawable.mutate());
            DrawableCompat.setTintList(thumbDrawable, thumb);
            switchCompat.setThumbDrawable(thumbDrawable);
        }
        Drawable trackDrawable = switchCompat.getTrackDrawable();
        if (trackDrawable != null) {
            trackDrawable = DrawableCompat.wrap(trackDrawable.mutate());
            DrawableCompat.setTintList(trackDrawable, track);
            switchCompat.setTrackDrawable(trackDrawable);
        }
    }

    /** Theme colour when checked, grey when not. */
    public static void tintCheckBoxActive(Context context, CheckBox checkBox) {
        // The list is built with the colour current at call time, so after a colour change the box
        // must be tinted again.
        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(CHECKED_STATES,
                new int[]{getCachedThemeColor(context), GREY}));
    }

    /** Grey whatever the checked state. */
    public static void tintCheckBoxInactive(Context context, CheckBox checkBox) {
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(GREY));
    }

    /** Best effort: the cursor drawable is tinted through the API on Q and later, by reflection before. */
    public static void tintCursor(EditText editText) {
        // On Q and later, the public cursor drawable is tinted and set back, and the early return
        // skips the reflection path.
        int color = getCachedThemeColor(editText.getContext());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Drawable cursor = editText.getTextCursorDrawable();
                if (cursor != null) {
                    cursor = DrawableCompat.wrap(cursor.mutate());
                    DrawableCompat.setTint(cursor, color);
                    editText.setTextCursorDrawable(cursor);
                }
                return;
            }
            // Before Q, the cursor resource id sits in TextView's hidden mCursorDrawableRes. A
            // value of 0 means there is no cursor resource to tint.
            Field resField = TextView.class.getDeclaredField("mCursorDrawableRes");
            resField.setAccessible(true);
            int resId = resField.getInt(editText);
            if (resId == 0) {
                return;
            }
            Drawable cursor = tintedDrawable(editText.getContext(), resId, color);
            Object editor = getEditor(editText);
            Field cursorField = editor.getClass().getDeclaredField("mCursorDrawable");
            cursorField.setAccessible(true);
            // The Editor field is a two-element array on some versions and a single Drawable on
            // others, so its type is checked at run time and the array gets the same drawable in
            // both slots.
            if (cursorField.getType().isArray()) {
                cursorField.set(editor, new Drawable[]{cursor, cursor});
            } else {
                cursorField.set(editor, cursor);
            }
        } catch (Exception ignored) {
            // Hidden fields differ between versions; the default cursor stays.
        }
    }

    /**
     * Best effort: tints a selection handle. editorField names the handle drawable field in the
     * TextView's Editor (e.g. "mSelectHandleLeft"); resField names the TextView field holding its
     * resource id (e.g. "mTextSelectHandleLeftRes").
     */
    public static void tintSelectHandle(TextView textView, String editorField, String resField) {
        int color = getCachedThemeColor(textView.getContext());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later, only resField decides which public handle is tinted: "Left",
                // then "Right", otherwise the centre handle.
                if (resField.contains("Left")) {
                    textView.setTextSelectHandleLeft(tinted(textView.getTextSelectHandleLeft(), color));
                } else if (resField.contains("Right")) {
                    textView.setTextSelectHandleRight(tinted(textView.getTextSelectHandleRight(), color));
                } else {
                    textView.setTextSelectHandle(tinted(textView.getTextSelectHandle(), color));
                }
                return;
            }
            // Before Q, the handle's resource id is read from the named TextView field, and a
            // tinted copy of that resource is stored into the named Editor field.
            Field res = TextView.class.getDeclaredField(resField);
            res.setAccessible(true);
            int resId = res.getInt(textView);
            if (resId == 0) {
                return;
            }
            Object editor = getEditor(textView);
            Field handle = editor.getClass().getDeclaredField(editorField);
            handle.setAccessible(true);
            handle.set(editor, tintedDrawable(textView.getContext(), resId, color));
        } catch (Exception ignored) {
            // Hidden fields differ between versions; the default handle stays.
        }
    }

    /**
     * mEditor can be null on a TextView that is not editable. Then the callers' getClass call
     * throws a NullPointerException, which their catch blocks absorb.
     */
    private static Object getEditor(TextView textView) throws ReflectiveOperationException {
        Field editorField = TextView.class.getDeclaredField("mEditor");
        editorField.setAccessible(true);
        return editorField.get(textView);
    }

    /**
     * ContextCompat.getDrawable may return null, in which case tinted throws and the calling
     * method's catch keeps the default.
     */
    private static Drawable tintedDrawable(Context context, int resId, int color) {
        return tinted(ContextCompat.getDrawable(context, resId), color);
    }

    /**
     * Unlike tintDrawable, this expects a non-null drawable.
     */
    private static Drawable tinted(Drawable drawable, int color) {
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }
}
