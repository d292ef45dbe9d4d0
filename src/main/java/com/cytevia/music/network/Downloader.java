/*
 * Streams one URL into a file on its own thread and reports back through a main-thread Handler.
 * Each buffer read posts a progress update. At the end, onComplete is posted with the file, or
 * with null after an IOException. The volatile cancelled flag is read by both threads: it stops
 * the read loop, deletes the file, and blocks a completion that is already posted.
 */
package com.cytevia.music.network;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file on a worker thread. The listener runs on the main thread: progress in bytes,
 * then onComplete with the file, or with null when the download failed. After cancel the listener
 * hears nothing more and the partial file is deleted.
 */
public final class Downloader {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public void download(final String url, final File file, final DownloadListener listener) {
        new Thread(() -> run(url, file, listener)).start();
    }

    private void run(String url, File file, DownloadListener listener) {
        File result = null;
        try {
            // Each request opens its own connection, with connect and read timeouts of 5 seconds
            // each.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // getContentLength returns -1 when the server gives no length; that value reaches
            // onProgress as the total.
            int total = connection.getContentLength();
            // Missing parent folders are created first so that FileOutputStream can open the file.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int done = 0;
                int bytes;
                // The flag is checked before each read, so cancelling stops within one buffer of
                // 8192 bytes.
                while (!cancelled && (bytes = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytes);
                    done += bytes;
                    // done changes on every pass, so its value is copied into a final local for
                    // the posted lambda.
                    final int progress = done;
                    handler.post(() -> listener.onProgress(progress, total));
                }
            }
            // Also reached when the loop ended by cancellation; the check below handles that case.
            result = file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A cancelled download posts nothing and leaves no partial file.
        if (cancelled) {
            file.delete();
            return;
        }
        final File downloaded = result;
        handler.post(() -> {
            // Checked again on the main thread, because cancel may come after the post but before
            // the callback runs.
            if (!cancelled) {
                listener.onComplete(downloaded);
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    public interface DownloadListener {
        void onProgress(int progress, int total);

        void onComplete(Object result);
    }
}
