/*
 * Asks for a playlist name in an alert dialog and passes a non-blank name to a listener.
 * showEditor stores the listener, and when given an existing name it switches the title to the
 * modify text and pre-fills the field. It then shows the dialog. The OK button hands the text over
 * exactly as typed, untrimmed.
 */
package com.cytevia.music.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.cytevia.music.R;
import com.cytevia.music.util.ThemeUtils;
import com.cytevia.music.util.ToastUtils;

public final class CreatePlaylistDialog extends AlertDialog {
    private PlaylistCreatedListener listener;
    private EditText nameEdit;

    public CreatePlaylistDialog(Context context) {
        super(context);
        View view = View.inflate(getContext(), R.layout.dialog_create_playlist, null);
        nameEdit = (EditText) view.findViewById(R.id.playlist_name);
        setTitle(getContext().getString(R.string.create_playlist));
        setView(view);
        setButton(DialogInterface.BUTTON_POSITIVE,
                getContext().getString(R.string.action_ok),
                this::onPositiveClick);
        setButton(DialogInterface.BUTTON_NEGATIVE,
                getContext().getString(R.string.action_cancel),
                CreatePlaylistDialog::onNegativeClick);
        // Requests a visible soft keyboard so typing can start as soon as the dialog opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        String playlistName = nameEdit.getText().toString();
        // A blank or whitespace-only name shows a toast and skips the callback; AlertDialog still
        // dismisses itself after a button click.
        if (playlistName.trim().isEmpty()) {
            ToastUtils.showToast(getContext(), R.string.please_input_playlist_name);
            return;
        }
        if (listener != null) {
            // The untrimmed text is passed, so " Rock " keeps its spaces.
            listener.onCreatedPlaylist(playlistName);
        }
    }

    private static void onNegativeClick(DialogInterface dialog, int which) {

    }

    public interface PlaylistCreatedListener {
        void onCreatedPlaylist(String name);
    }

    /**
     * 显示编辑器
     *
     * @param callback 列表创建完成回调
     * @param name     列表名称
     */
    public void showEditor(PlaylistCreatedListener callback, String name) {
        this.listener = callback;
        // For a null or empty name the create title and empty field stay; setSelection puts the
        // cursor after the pre-filled text.
        if (!TextUtils.isEmpty(name)) {
            setTitle(getContext().getString(R.string.modify_playlist));
            nameEdit.setText(name);
            nameEdit.setSelection(name.length());
        }
        show();
        // Runs after show(), once AlertDialog has created its buttons.
        ThemeUtils.tintDialogButtons(this);
    }
}
