package com.cytevia.music.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cytevia.music.R;

/**
 * Progress of the update download, in bytes. Its Cancel button closes the screen that shows it,
 * whose teardown stops the download; once cancelDownload is called the button only closes the
 * dialog.
 */
public final class DownloadDialog extends ProgressDialog {
    private boolean downloading;

    public DownloadDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setTitle(context.getString(R.string.downloading));
        setCancelable(false);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.action_cancel), this::onCancelClick);
    }

    private void onCancelClick(DialogInterface dialog, int which) {
        if (downloading && getOwnerActivity() != null) {
            getOwnerActivity().finish();
        }
    }

    /** The expected size, shown until the server tells the real one. */
    public void setFileSize(int size) {
        downloading = true;
        setMax(Math.max(size, 1));
        setProgress(0);
    }

    public void setProgress(int progress, int total) {
        if (total > 0) {
            setMax(total);
        }
        setProgress(progress);
    }

    /** The download is over or being stopped: nothing is left for the Cancel button to stop. */
    public void cancelDownload() {
        downloading = false;
    }
}
