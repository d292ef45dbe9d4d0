/*
 * Shows the themed dialogs behind per-track actions and carries out whatever the user picks in
 * them. Each public method builds a dialog whose listener hands the pressed index and the captured
 * Music to a private handler. The handlers change MusicManager, PlaylistDetailStore, the file or
 * its tags, then run the caller's ActionCallback and show a toast. Deleting from an SD card on API
 * 21+ may first open a folder picker with request code 13107; the caller must pass that result to
 * handleStoragePermissionResult, which keeps the granted tree URI for StorageUtils.
 */
package com.cytevia.music.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.dialog.CreatePlaylistDialog;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.database.PlaylistDetailStore;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.Playlist;
import com.cytevia.music.view.AlertDialogs;

import java.io.File;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

public final class MusicActions {

    /**
     * Sends an implicit broadcast with the reload action and the caller's from string in the
     * "from" extra.
     */
    public static void sendReloadBroadcast(Context context, String from) {
        Intent intent = new Intent("com.cytevia.music.RELOAD_MUSIC");
        intent.putExtra("from", from);
        context.sendBroadcast(intent);
    }

    /**
     * Only acts on API 21+ for request code 13107, the code deleteMusicFile starts the folder
     * picker with; any other request is ignored.
     */
    public static void handleStoragePermissionResult(Context context, int requestCode, int resultCode, Intent resultData) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri uri;
            if (requestCode == 13107) {
                if (resultCode == Activity.RESULT_OK) {
                    uri = resultData.getData();
                    // Accepts only a tree URI ending in an encoded colon, that is a volume root
                    // with no folder after the colon, and keeps its read and write grant across
                    // restarts; the string is saved under "equalizer_band_levels", the key
                    // StorageUtils.findDocumentFile reads.
                    if (uri.toString().endsWith("%3A")) {
                        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        SettingPrefs.saveString(context, "equalizer_band_levels", uri.toString());
                        ToastUtils.showToast(context, "授权成功");
                    } else {
                        ToastUtils.showToast(context, "授权外置sd根目录才行");
                    }
                } else {
                    ToastUtils.showToast(context, "授权失败");
                }
            }
        }
    }

    /**
     * On API 23+ changing the default ringtone needs the write-settings grant; without it the user
     * is sent to grant it and no dialog opens, so the action must be started again afterwards.
     */
    public static void setAsRingtone(Activity activity, Music music) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (!Settings.System.canWrite(activity))) {
            ToastUtils.showToast(activity, activity.getString(R.string.permission_write_settings));
            PermissionUtils.requestWriteSettings(activity);
        } else {
            showRingtoneDialog(activity, music);
        }
    }

    private static void showRingtoneDialog(final Activity activity,
                                           final Music music) {
        // The listener passes the tapped index to applyRingtone, whose cases 0, 1 and 2 must
        // follow the order of R.array.music_bell_actions.
        new AlertDialogs.ThemedAlertBuilder(activity)
                .setTitle(activity.getString(R.string.action_bell))
                .setItems(activity.getResources().getStringArray(R.array.music_bell_actions),
                        (dialog, which) -> applyRingtone(music, activity, dialog, which))
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * Marks the track as ringtone, notification or music by index and points the matching system
     * default at a freshly inserted MediaStore row for the file.
     */
    private static void applyRingtone(Music music, Activity activity, DialogInterface dialog, int which) {
        ContentValues values = new ContentValues();
        int ringtoneType = -1;
        switch (which) {
            case 0:
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                break;
            case 1:
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case 2:
                values.put(MediaStore.Audio.Media.IS_MUSIC, true);
                ringtoneType = RingtoneManager.TYPE_ALL;
                break;
            default:
                break;
        }
        values.put(MediaStore.Audio.Media.DATA, music.data);
        values.put(MediaStore.MediaColumns.TITLE, music.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(music.data);
        // Removes any existing row for the same path first, so the insert below leaves a single
        // row whose new URI becomes the default.
        activity.getContentResolver().delete(uri, "_data=?", new String[]{music.data});
        Uri newUri = activity.getContentResolver().insert(uri, values);

        RingtoneManager.setActualDefaultRingtoneUri(activity, ringtoneType, newUri);
        // TYPE_ALL names the ringtone setting alone here, so the other two defaults are set too.
        if (ringtoneType == RingtoneManager.TYPE_ALL) {
            RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION, newUri);
            RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM, newUri);
        }
        ToastUtils.showToast(activity, activity.getString(R.string.setting_success));
    }

    /**
     * Item 0 is the create-playlist entry and playlist i sits at item i+1; with playlists A and B
     * the items are create, A, B.
     */
    public static void showAddToPlaylistDialog(final Context context,
                                               final Music music,
                                               final ActionCallback callback) {
        List<Playlist> playlists = MusicManager.getInstance().getCachedPlaylists(context);
        int playlistCount = playlists.size();
        String[] playlistItems = new String[playlistCount + 1];
        playlistItems[0] = context.getString(R.string.create_playlist);
        int index = 0;
        while (index < playlistCount) {
            playlistItems[index + 1] = playlists.get(index).name;
            index++;
        }

        new AlertDialogs.ThemedAlertBuilder(context)
                .setTitle(context.getString(R.string.action_add_to))
                .setItems(playlistItems, (dialog, which) -> onPlaylistChosen(context, music, callback, playlists, dialog, which))
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * Maps the tapped item back to the list shown, so which 2 means playlists.get(1). Item 0 adds
     * the track only after a new playlist is made, since createPlaylist calls back only when no
     * duplicate is reported.
     */
    private static void onPlaylistChosen(Context context, Music music, ActionCallback callback, List<Playlist> playlists, DialogInterface dialog, int which) {
        if (which == 0) {
            createPlaylist(context, playlistId -> addMusicToNewPlaylist(context, music, callback, dialog, playlistId));
        } else {
            String playlistId = playlists.get(which - 1).playlistId;
            MusicManager.getInstance().addMusicToPlaylist(context, playlistId, music);
            if (callback != null) {
                callback.doAction();
            }
            dialog.cancel();
            ToastUtils.showToast(context,
                    context.getString(R.string.add_music_success));
        }
    }

    private static void addMusicToNewPlaylist(Context context, Music music, ActionCallback callback, DialogInterface dialog, String playlistId) {
        MusicManager.getInstance().addMusicToPlaylist(context, playlistId, music);
        if (callback != null) {
            callback.doAction();
        }
        dialog.cancel();
        ToastUtils.showToast(context, context.getString(R.string.add_music_success));
    }

    public static void createPlaylist(final Context context,
                                      final PlaylistCallback callback) {
        new CreatePlaylistDialog(context)
                .showEditor(name -> createPlaylistNamed(context, callback, name), "");
    }

    /**
     * The id is the decimal form of the name's hashCode, so a name always maps to the same id; for
     * example "ab" gives 97*31+98 = 3105, id "3105".
     */
    private static void createPlaylistNamed(Context context, PlaylistCallback callback, String name) {
        Playlist playlist = new Playlist();
        playlist.playlistId = String.valueOf(name.hashCode());
        playlist.name = name;
        playlist.icon = "";
        playlist.dateAdded = System.currentTimeMillis();
        playlist.dateModified = System.currentTimeMillis();

        // A result of -2 shows the "same playlist exists" toast and stops there.
        if (MusicManager.getInstance().createPlaylist(context, playlist) == -2L) {
            ToastUtils.showToast(context, R.string.existed_same_playlist);
            return;
        }
        if (callback != null) {
            callback.doAction(playlist.playlistId);
        }
    }

    /**
     * Shares a content URI from the FileProvider with a read grant so the receiving app can open
     * the file; the data must be a local path inside the provider's configured paths.
     */
    public static void shareMusic(Context context, Music music) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, StorageUtils.getUriForFile(context, music.data));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
    }

    public static void showDeleteDialog(Activity context,
                                        final Music music,
                                        final ActionCallback callback) {
        View view = View.inflate(context, R.layout.alert_music_delete_layout, null);
        CheckBox checkBox = view.findViewById(R.id.alert_delete_check);

        new AlertDialogs.ThemedAlertBuilder(context)
                .setTitle(context.getString(R.string.title_delete))
                .setMessage(music.data)
                .setView(view)
                .setPositiveButton(R.string.action_ok, (dialog, which) -> deleteMusic(checkBox, music, context, callback, dialog, which))
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private static void deleteMusic(CheckBox checkBox, Music music, Activity context, ActionCallback callback, DialogInterface dialog, int which) {
        // Files are touched only when the box is ticked and the data is not an http address. If
        // deletion fails or a permission request was just started, it returns before the callback
        // and toast; otherwise the callback runs even when no file was deleted.
        if (checkBox.isChecked() && !music.data.startsWith("http")) {
            if (!deleteMusicFile(context, music)) return;
            scanMediaFile(context, music.data);
        }
        callback.doAction();
        ToastUtils.showToast(context,
                context.getString(R.string.music_info_delete_success));
    }

    /**
     * Returns true only when the chosen route reports the file removed: API 21+ on an SD card goes
     * through the saved document tree, KitKat on an SD card through its MediaStore row, and
     * everything else through File.delete.
     */
    private static boolean deleteMusicFile(Activity context, Music music) {
        File f = new File(music.data);
        boolean onExtSdCard = StorageUtils.isOnSdCard(f, context);

        boolean success;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && onExtSdCard) {
            List<UriPermission> permissionList = context.getContentResolver().getPersistedUriPermissions();
            // Any persisted URI permission at all counts as access; with none, the picker starts
            // with code 13107 and false is returned, so the user must delete again after granting.
            if (permissionList.size() == 0) {
                // Ask the user to grant access to the SD card root first
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                context.startActivityForResult(intent, 13107);
                return false;
            }
            // findDocumentFile walks the saved tree down to this file; a null result counts as
            // failure.
            DocumentFile document = StorageUtils.findDocumentFile(f, context);
            success = document != null && document.delete();
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && onExtSdCard) {
            ContentResolver contentResolver = context.getContentResolver();
            int deletedRows = 0;
            try {
                // getMediaUriForPath may insert a row when the path has none; success means at
                // least one row was deleted, and any exception gives false.
                deletedRows = contentResolver
                        .delete(StorageUtils.getMediaUriForPath(music.data, context),
                                null, null);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            success = deletedRows > 0;
        } else {
            success = f.delete();
        }

        return success;
    }

    public static void showMusicInfoDialog(final Context context,
                                           final Music music,
                                           final ActionCallback callback) {
        // Missing values show as <unknown>; a file that does not exist, such as an http source,
        // shows a size of 0 because File.length returns 0 for it.
        View view = View.inflate(context, R.layout.alert_music_info, null);
        TextView musicTitleText = view
                .findViewById(R.id.music_info_title);
        TextView artistText = view
                .findViewById(R.id.music_info_artist);
        TextView albumText = view.findViewById(R.id.music_info_album);
        TextView durationText = view
                .findViewById(R.id.music_info_duration);
        TextView sizeText = view.findViewById(R.id.music_info_size);
        TextView pathText = view.findViewById(R.id.music_info_path);
        musicTitleText.setText(valueOrUnknown(music.title));
        artistText.setText(valueOrUnknown(music.artist));
        albumText.setText(valueOrUnknown(music.album));

        // Past valueOrUnknown the duration must be an integer string, or parseInt throws before
        // the dialog is shown.
        String duration = valueOrUnknown(music.duration);
        if (!duration.equals("<unknown>")) {
            duration = DurationFormat.formatDuration(Integer.parseInt(duration));
        }
        durationText.setText(duration);
        sizeText.setText(AppUtils.formatFileSize(new File(music.data).length()));
        pathText.setText(valueOrUnknown(music.data));

        new AlertDialogs.ThemedAlertBuilder(context)
                .setTitle(context.getString(R.string.music_info))
                .setView(view)
                .setPositiveButton(R.string.action_modify, (dialog, which) -> showEditMusicInfoDialog(context, music, callback, dialog, which))
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * Blank fields keep the old value, but a field still showing the prefilled <unknown> is saved
     * as that text. The callback runs before the tag write, so the caller sees the new values even
     * when writing the file fails.
     */
    private static void saveMusicInfo(EditText titleText, Music music, EditText artistText, EditText albumText, Context context, ActionCallback callback, DialogInterface dialog, int which) {
        if (!TextUtils.isEmpty(titleText.getText().toString())) {
            music.title = titleText.getText().toString();
        }
        if (!TextUtils.isEmpty(artistText.getText().toString())) {
            music.artist = artistText.getText().toString();
        }
        if (!TextUtils.isEmpty(albumText.getText().toString())) {
            music.album = albumText.getText().toString();
        }
        try {
            callback.doAction();

            File f = new File(music.data);

            // Puts jaudiotagger into its Android mode before the file is read.
            TagOptionSingleton.getInstance().setAndroid(true);

            // Read the audio file
            AudioFile audioFile = AudioFileIO.read(f);

            // Get the file's tag and set it on the audio file
            Tag tag = audioFile.getTagOrCreateAndSetDefault();
            audioFile.setTag(tag);

            tag.setField(FieldKey.TITLE, music.title);
            tag.setField(FieldKey.ARTIST, music.artist);
            tag.setField(FieldKey.ALBUM, music.album);

            // Writes the changed tag back into the file; any exception from reading through
            // scanning ends in the failure toast instead.
            audioFile.commit();

            // The size changes with the rewritten tag, so it is read again for local files.
            if (!music.data.startsWith("http")) {
                music.size = f.length();
            }
            scanMediaFile(context, music.data);
            ToastUtils.showToast(
                    context,
                    context.getString(R.string.music_info_modify_success));
        } catch (Exception e) {
            ToastUtils.showToast(
                    context,
                    context.getString(R.string.music_info_modify_failure));
            e.printStackTrace();
        }
    }

    /**
     * Passes no MIME type so the scanner decides from the file, no completion listener, and the
     * application context; failures are only logged.
     */
    private static void scanMediaFile(Context context, String path) {
        try {
            MediaScannerConnection
                    .scanFile(context.getApplicationContext(),
                            new String[]{path},
                            new String[]{null}, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showRemoveFromPlaylistDialog(final Context context,
                                                    final Playlist playlist,
                                                    final Music music,
                                                    final ActionCallback callback) {
        new AlertDialogs.ThemedAlertBuilder(context)
                .setTitle(context.getString(R.string.title_remove))
                .setMessage(context.getString(R.string.remove_music_from_playlist,
                        music.title, playlist.name))
                .setPositiveButton(R.string.action_ok, (dialog, which) -> removeMusicFromPlaylist(context, playlist, music, callback, dialog, which))
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * Removes the playlist row matching this track's mediaId, then runs the callback and the
     * toast.
     */
    private static void removeMusicFromPlaylist(Context context, Playlist playlist, Music music, ActionCallback callback, DialogInterface dialog, int which) {
        MusicManager.getInstance();
        PlaylistDetailStore.deleteFromPlaylistByMusicId(context, playlist.playlistId, music.mediaId);
        callback.doAction();
        ToastUtils.showToast(context,
                context.getString(R.string.music_info_delete_success));
    }

    public static void showSortDialog(Context context, ActionCallback callback) {
        // R.array.music_sortby_map holds the stored values parallel to the labels in
        // R.array.music_sortby, so one index selects both.
        String[] sortByMap = context.getResources().getStringArray(
                R.array.music_sortby_map);

        // 初始化checkedItem
        String musicOrderName = SettingPrefs.getMusicOrderName(context);
        // Stays 0 when the saved name is not in the map.
        int checkedItem = 0;
        for (int i = 0; i < sortByMap.length; i++) {
            if (sortByMap[i].equals(musicOrderName)) {
                checkedItem = i;
                break;
            }
        }

        final int checkItem = checkedItem;
        new AlertDialogs.ThemedAlertBuilder(context)
                .setTitle(context.getString(R.string.music_sort))
                .setSingleChoiceItems(R.array.music_sortby, checkedItem,
                        (dialog, which) -> saveSortOrder(checkItem, context, sortByMap, callback, dialog, which))
                .show();
    }

    private static void saveSortOrder(int checkItem, Context context, String[] sortByMap, ActionCallback callback, DialogInterface dialog, int which) {
        // Choosing the already checked item only closes the dialog: with index 2 checked, tapping
        // 2 saves nothing, while tapping 0 saves sortByMap[0] and runs the callback.
        if (checkItem != which) {
            SettingPrefs.saveString(context, "musicOrderName", sortByMap[which]);
            callback.doAction();
        }
        dialog.dismiss();
    }

    /**
     * Null, empty, blank, "null" in any case, or anything containing lowercase "unknown" becomes
     * "<unknown>"; other input is returned trimmed. So " Abba " gives "Abba", while "Unknown
     * Artist" stays as it is.
     */
    private static String valueOrUnknown(String input) {
        if (!TextUtils.isEmpty(input)) {
            input = input.trim();
            if ("".equals(input) || input.equalsIgnoreCase("null") || input.contains("unknown")) {
                input = "<unknown>";
            }
        } else {
            input = "<unknown>";
        }
        return input;
    }

    private static void showEditMusicInfoDialog(Context context, Music music, ActionCallback callback, DialogInterface dialog, int which) {
        View view = View.inflate(context, R.layout.alert_modify_music_info, null);
        final EditText titleText = view
                .findViewById(R.id.music_info_title);
        final EditText artistText = view
                .findViewById(R.id.music_info_artist);
        final EditText albumText = view
                .findViewById(R.id.music_info_album);

        // Prefills with the shown values and puts the cursor at the end of the title.
        titleText.setText(valueOrUnknown(music.title));
        artistText.setText(valueOrUnknown(music.artist));
        albumText.setText(valueOrUnknown(music.album));
        titleText.requestFocus();
        titleText.setSelection(titleText.getText().length());
        new AlertDialogs.ThemedAlertBuilder(context)
                .setTitle(context.getString(R.string.music_info_modify))
                .setView(view)
                .setPositiveButton(R.string.action_save, (dialog1, which1) -> saveMusicInfo(titleText, music, artistText, albumText, context, callback, dialog1, which1))
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * 执行操作的回调
     */
    public interface ActionCallback {
        void doAction();
    }

    /**
     * Receives the id of a playlist just created by createPlaylist.
     */
    public interface PlaylistCallback {
        void doAction(String playlistId);
    }
}
