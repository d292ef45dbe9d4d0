/*
 * Holds the app's folder paths under primary external storage and the storage helpers the music
 * actions rely on. Besides plain directory, delete and FileProvider helpers, it supports deletion
 * on a removable card. getStorageRoots lists card roots, and getStorageRootOf and isOnSdCard test
 * a file against them. findDocumentFile turns the file into a DocumentFile under the saved tree
 * URI, and getMediaUriForPath finds or adds the file's MediaStore row. Every path constant ends in
 * a separator except iconTempPath and iconPath.
 */
package com.cytevia.music.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.os.EnvironmentCompat;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class StorageUtils {

    /**
     * Read once when the class loads; the joined constants below build on it.
     */
    public static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    public static final String appDirName = "GreenMusic" + File.separator;
    public static final String lyricDirName = "lyric" + File.separator;
    public static final String portraitDirName = "portrail" + File.separator;
    public static final String skinDirName = "skin" + File.separator;
    public static final String musicDirName = "music" + File.separator;

    public static final String appRootPath = storageRoot + appDirName;
    public static final String lyricPath = storageRoot + appDirName + lyricDirName;
    public static final String skinPath = storageRoot + appDirName + skinDirName;
    public static final String musicPath = storageRoot + appDirName + musicDirName;
    public static final String portraitPath = storageRoot + appDirName + portraitDirName;
    public static final String iconTempPath = appRootPath + "icon_temp.jpg";
    public static final String iconPath = appRootPath + "icon";

    /**
     * True when the path already exists, even as a plain file, or when mkdirs creates it with its
     * parents.
     */
    public static boolean ensureDirectory(String path) {
        return mkdirsIn(path, "");
    }

    private static boolean mkdirsIn(String parent, String child) {
        File file = new File(parent, child);
        if (!file.exists()) {
            return file.mkdirs();
        }
        return true;
    }

    /**
     * 删除文件，返回删除结果
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }

    /**
     * 通过FileProvider创建一个content类型的Uri
     */
    public static Uri getUriForFile(Context context, String filePath) {
        File file = new File(filePath);
        // The authority is the package name plus ".provider", which must match the provider the
        // app declares; FileProvider throws for a file outside its configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * Only returns a file URI named by the current time in milliseconds; the image file itself is
     * not created here.
     */
    public static Uri newSkinImageUri() {
        mkdirsIn(appRootPath, "skin");
        return Uri.fromFile(new File(skinPath, System.currentTimeMillis() + ".jpg"));
    }

    /**
     * Returns null when the file lies on no card root. With root /storage/1A2B-3C4D and file
     * /storage/1A2B-3C4D/Music/a.mp3 the relative path is Music/a.mp3; a file equal to the root,
     * or a non-IO failure, returns the tree root itself.
     */
    public static DocumentFile findDocumentFile(File externalFile, Context context) {
        String basePath = getStorageRootOf(externalFile, context);
        if (basePath == null) {
            return null;
        }
        String relativePath = null;
        boolean shouldUseSingleFileMode = false;
        try {
            String fullPath = externalFile.getCanonicalPath();
            if (!basePath.equals(fullPath)) {
                relativePath = fullPath.substring(basePath.length() + 1);
            } else {
                shouldUseSingleFileMode = true;
            }
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            shouldUseSingleFileMode = true;
        }

        DocumentFile document = null;

        SharedPreferences sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The saved tree URI must be the card's root for the relative segments to line up; below
        // API 21 document stays null.
        Uri uri = Uri.parse(sharedPreferences.getString("equalizer_band_levels", ""));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            document = DocumentFile.fromTreeUri(context, uri);
        }
        if (shouldUseSingleFileMode)
            return document;

        // Walks one path segment at a time from the tree root. A child whose name equals the
        // segment is reused; otherwise inner segments are created once with createDirectory, and
        // only the last segment is passed with "image".
        String[] parts = relativePath.split("/");
        for (int i = 0; i < parts.length; i++) {
            DocumentFile nextDocument = null;
            for (DocumentFile file : document.listFiles()) {
                if (parts[i].equals(file.getName())) {
                    nextDocument = file;
                    break;
                }
            }
            if (nextDocument == null) {
                if (i < parts.length - 1) {
                    nextDocument = document.createDirectory(parts[i]);
                    if (nextDocument == null)
                        return null;
                } else {
                    // A missing last segment is created as a new empty file.
                    nextDocument = document.createFile("image", parts[i]);
                }
            }
            document = nextDocument;
        }
        return document;
    }

    /**
     * Returns the first root that prefixes the canonical path, or null; an IOException also gives
     * null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getStorageRootOf(File file, Context context) {
        String[] storageRoots = getStorageRoots(context);
        for (int i = 0; i < storageRoots.length; i++) {
            try {
                if (file.getCanonicalPath().startsWith(storageRoots[i]))
                    return storageRoots[i];
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * True only when getStorageRoots lists a root that prefixes the file's path.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isOnSdCard(File file, Context context) {
        return getStorageRootOf(file, context) != null;
    }

    /**
     * Looks up the Files row whose _data equals the path, newest first, and returns external/<id>.
     * With no row it inserts one holding only the path and returns that insert's URI; a null
     * cursor gives null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Uri getMediaUriForPath(String path, Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri intentUri = MediaStore.Files.getContentUri("external");
        Cursor cursor = resolver.query(intentUri, new String[]{MediaStore.Files.FileColumns._ID},
                MediaStore.Files.FileColumns.DATA + " = ?",
                new String[]{path},
                MediaStore.Files.FileColumns.DATE_ADDED + " desc");
        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, path);
            return resolver.insert(MediaStore.Files.getContentUri("external"), values);
        } else {
            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));

            Uri uri = MediaStore.Files.getContentUri("external")
                    .buildUpon()
                    .appendPath(Integer.toString(imageId))
                    .build();

            cursor.close();
            return uri;
        }
    }

    /**
     * Get a list of external SD card paths.
     *
     * @return A list of external SD card paths.
     */
    public static String[] getStorageRoots(Context context) {
        List<String> paths = new ArrayList<>();
        // First approach: take the roots of the app's external files dirs on removable or mounted storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] files = context.getExternalFilesDirs(null);
            for (File file : files) {
                if (file != null && !TextUtils.isEmpty(file.getPath())) {
                    // Keeps the part before "/Android": /storage/1A2B-3C4D/Android/data/pkg/files
                    // becomes /storage/1A2B-3C4D.
                    String path = file.getPath().split("/Android")[0];
                    boolean addPath;
                    // API 21+ keeps removable volumes; API 19 and 20 keep any mounted one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        addPath = Environment.isExternalStorageRemovable(file);
                    } else {
                        addPath = Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file));
                    }
                    if (addPath) {
                        paths.add(path);
                    }
                }
            }
        }

        // Second approach: parse the mount points from the output of the mount command.
        if (paths.isEmpty()) {
            // Runs only when the first approach found nothing, which is always the case below
            // KitKat.
            String rawStorageId = "";
            try {
                ProcessBuilder processBuilder = new ProcessBuilder();
                // The pipe needs a shell; as one program name it would not start at all.
                processBuilder.command("sh", "-c", "mount | grep /dev/block/vold");
                processBuilder.redirectErrorStream(true);
                Process process = processBuilder.start();
                process.waitFor();
                InputStream is = process.getInputStream();
                byte[] buffer = new byte[1024];
                int count;
                // Only the bytes read count; the rest of the buffer would add NULs or stale text.
                while ((count = is.read(buffer)) != -1) {
                    rawStorageId = rawStorageId + new String(buffer, 0, count);
                }
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!rawStorageId.trim().isEmpty()) {
                // Each output line is split on single spaces and its third field taken, so every
                // line needs at least three fields.
                String[] devMountInfo = rawStorageId.split("\n");
                for (String aDevMountInfo : devMountInfo) {
                    String[] info = aDevMountInfo.split(" ");
                    paths.add(info[2]);
                }
            }
        }

        // Keep only the paths that look like an external SD card.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+ a path survives only if it ends in two groups of four hex digits joined
            // by a hyphen, checked in lower case: /storage/1a2b-3c4d stays, /storage/emulated/0
            // goes.
            for (int i = 0; i < paths.size(); i++) {
                if (!paths.get(i).toLowerCase().
                        matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
                    paths.remove(i);
                    // Steps back after a removal so the element that moved into slot i is checked
                    // too.
                    i--;
                }
            }
        } else {
            // Check if folder name contains keywords
            // ("ext" or "sdcard") (dirty approach).
            for (int i = 0; i < paths.size(); i++) {
                if (!paths.get(i).toLowerCase().contains("ext")
                        && !paths.get(i).toLowerCase().contains("sdcard")) {
                    paths.remove(i);
                    i--;
                }
            }
        }

        // An empty array means no card was found, and callers then see every file as off the card.
        String[] result = new String[paths.size()];
        for (int i = 0; i < paths.size(); i++) {
            result[i] = paths.get(i);
        }

        return result;
    }
}
