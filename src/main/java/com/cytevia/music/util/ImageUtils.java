/*
 * Artist image and background helpers built around a portrait cache and static bitmaps.
 * normalizeKey reduces an artist name to a lowercase key, and every image lives at
 * portraitPath/key/key, the path that findCachedImage checks and saveBitmap writes. makeCircle
 * reuses one static 300-by-300 mask bitmap with its canvas and paint, so the cover it returns is
 * shared and is redrawn by the next call. The default artist images, the lockscreen background and
 * the skin background are loaded lazily and kept in static fields; resetSkin clears only the skin
 * name.
 */
package com.cytevia.music.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.cytevia.music.R;
import com.cytevia.music.model.CoverImages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ImageUtils {

    /**
     * Lazily filled caches that are kept for the life of the process once loaded.
     */
    private static Bitmap defaultArtist;
    private static Bitmap defaultNotifyArtist;
    private static Bitmap lockscreenBackground;
    private static Bitmap skinBitmap;
    private static String skinName;

    /**
     * Side length of circular covers; the circle drawn at centre (150, 150) with radius 150 only
     * fits while this stays 300.
     */
    private static int size = 300;
    /**
     * Whole-square rectangle used as both source and destination when drawing the scaled cover.
     */
    private static Rect bounds = new Rect(0, 0, size, size);
    private static Paint paint = new Paint();
    private static Canvas canvas = null;
    /**
     * Single mask and output buffer for every makeCircle call; ARGB_4444 keeps the alpha channel
     * that shapes the circle.
     */
    private static Bitmap roundedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);

    static {
        paint.setAntiAlias(true);
        canvas = new Canvas(roundedBitmap);
        canvas.drawCircle(150, 150, 150, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    /**
     * Returns the cached file path for the normalized key, or null for an empty name or no such
     * file; for example, "Alice, Bob" looks up portraitPath/alice/alice.
     */
    public static String findCachedImage(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String key = normalizeKey(name);
        File file = new File(StorageUtils.portraitPath + File.separator + key, key);
        // An empty key names the portrait directory itself, which is no cached image.
        if (file.isFile()) {
            return file.getPath();
        }
        return null;
    }

    /**
     * Builds the remote portrait URL from the same normalized key, percent-encoded with
     * Uri.encode; for example, "Alice & Bob" puts "alice" in the path.
     */
    public static String getArtworkUrl(final String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String key = normalizeKey(name);
        return LocaleFormatter.format("https://images.example/portrail/%s/1.jpg", Uri.encode(key));
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to portraitPath/key/key, after
     * StorageUtils.ensureDirectory on the key directory. I/O errors are only printed, and the
     * stream is closed in finally either way.
     */
    public static void saveBitmap(Bitmap bitmap, String name) {
        if (bitmap == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            String fileName = normalizeKey(name);
            String absolutePath = new File(StorageUtils.portraitPath, fileName).getAbsolutePath();
            StorageUtils.ensureDirectory(absolutePath);
            File file = new File(absolutePath, fileName);
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Crops the top-left square, scales it to 300 by 300 and masks it into the shared circle; for
     * example, a 640-by-480 image uses its left 480-by-480 part. A null source returns an empty
     * CoverImages.
     */
    public static CoverImages makeCircle(Bitmap source) {
        CoverImages holder = new CoverImages();
        if (source == null) {
            return holder;
        }
        // This local size shadows the static field, which is why ImageUtils.size is spelled out on
        // the next line.
        int size = Math.min(source.getWidth(), source.getHeight());
        source = Bitmap.createBitmap(source, 0, 0, size, size);
        source = Bitmap.createScaledBitmap(source, ImageUtils.size, ImageUtils.size, false);
        // SRC_IN keeps the drawn alpha in the mask, so the circle is filled again before each
        // cover; otherwise a transparent pixel of one cover would stay a hole in the next.
        roundedBitmap.eraseColor(Color.TRANSPARENT);
        paint.setXfermode(null);
        canvas.drawCircle(150, 150, 150, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, bounds, bounds, paint);
        holder.cover = roundedBitmap;
        // thumbnail gets the scaled square only on Android O and later; on older versions it is
        // left unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            holder.thumbnail = source;
        }
        return holder;
    }

    /**
     * Keeps the top-left square, not a centred one; for example, a 480-by-640 portrait keeps its
     * upper 480-by-480 part. A null source gives null.
     */
    public static Bitmap cropSquare(Bitmap source) {
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        return Bitmap.createBitmap(source, 0, 0, size, size);
    }

    /**
     * Converted from the drawable once, then served from the static field on every later call.
     */
    public static Bitmap getDefaultArtist(Context context) {
        if (defaultArtist == null) {
            defaultArtist = ThemeUtils.drawableToBitmap(context, R.drawable.ic_default_artist);
        }
        return defaultArtist;
    }

    /**
     * Android 7.0 以下，通知使用单独的默认歌手图片
     */
    public static Bitmap getDefaultNotifyArtist(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (defaultNotifyArtist == null) {
                defaultNotifyArtist = ThemeUtils.drawableToBitmap(context, R.drawable.ic_default_notify_artist);
            }
            return defaultNotifyArtist;
        }
        return getDefaultArtist(context);
    }

    /**
     * Tried in order: a resource decoded fresh on each call when the AppUtils device check holds,
     * then the drawable kept by cacheBackground, then the skin background.
     */
    public static Bitmap getLockscreenBackground(Context context) {
        if (AppUtils.isXiaomi()) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.miui_default_lockscreen);
        }

        if (lockscreenBackground != null) {
            return lockscreenBackground;
        }

        return getSkinBackground(context);
    }

    public static void cacheBackground(Drawable drawable) {
        // Only the first non-null drawable is kept, and later calls return early. It must be a
        // BitmapDrawable, or the cast below throws ClassCastException.
        if (AppUtils.isXiaomi() || lockscreenBackground != null || drawable == null) {
            return;
        }
        lockscreenBackground = ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * Clearing skinName makes the next getSkinBackground reload the skin, and the THEME_CHANGE
     * broadcast lets receivers request it again.
     */
    public static void resetSkin(Context context) {
        skinName = null;
        context.sendBroadcast(new Intent("com.cytevia.music.THEME_CHANGE"));
    }

    /**
     * The skin name picks the source. A name starting with "background" is an asset under skin/, a
     * name containing a dot is a file under skinPath, and any other name is parsed as a colour int
     * and painted onto a 480-by-720 bitmap; for example, "-16777216" gives opaque black.
     */
    public static Bitmap getSkinBackground(Context context) {
        if (skinName == null || skinBitmap == null) {
            skinName = SettingPrefs.getSkinName(context);
            if (skinName.startsWith("background")) {
                skinBitmap = loadAsset(context, "skin/" + skinName);
            } else if (skinName.contains(".")) {
                skinBitmap = BitmapFactory.decodeFile(StorageUtils.skinPath + skinName);
            } else {
                int color = Integer.parseInt(skinName);
                skinBitmap = Bitmap.createBitmap(480, 720, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(skinBitmap);
                canvas.drawColor(color);
            }
            // A file or asset that fails to decode falls back to the bundled skin/background1.jpg
            // asset.
            if (skinBitmap == null) {
                skinBitmap = loadAsset(context, "skin/background1.jpg");
            }
        }
        return skinBitmap;
    }

    /**
     * Returns null for a missing or undecodable asset, which getSkinBackground treats as its cue
     * to fall back.
     */
    private static Bitmap loadAsset(Context context, String name) {
        AssetManager manager = context.getResources().getAssets();
        Bitmap bitmap = null;
        try {
            InputStream inputStream = manager.open(name);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 多个歌手时只取第一个，小写后作为缓存键
     */
    private static String normalizeKey(String key) {
        // Separators are tried in the order comma, ampersand, hyphen, slash, and the first one
        // that splits the name wins; for example, "Ann-Marie & Bo" splits on "&" and gives
        // "ann-marie". split drops trailing empty parts, so "Ann," stays whole and becomes "ann,",
        // and single-part names are lowercased without trimming.
        String[] sep = key.split(",");
        if (sep.length > 1) {
            return sep[0].trim().toLowerCase();
        }
        sep = key.split("&");
        if (sep.length > 1) {
            return sep[0].trim().toLowerCase();
        }
        sep = key.split("-");
        if (sep.length > 1) {
            return sep[0].trim().toLowerCase();
        }
        sep = key.split("/");
        if (sep.length > 1) {
            return sep[0].trim().toLowerCase();
        }
        return key.toLowerCase();
    }
}
