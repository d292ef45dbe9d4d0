/*
 * Downloads one URL on a background-priority thread, buffering the whole body in memory and
 * posting progress and the result to the given Handler. The result goes through a ResultPoster
 * built on this thread, so the callback's parse runs here, while onSuccess or onError runs on the
 * handler's thread. The volatile cancelled flag, set from another thread, stops reading and
 * suppresses the result. url, callback and handler must be set before start.
 */
package com.cytevia.music.network;

import android.os.Handler;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class HttpThread<R> extends Thread {
    String                    url;
    Handler                   handler;
    volatile boolean          cancelled;
    ValueHolder.Callback<R>   callback;
    /**
     * Applied after the Content-Type default, so an entry with that key replaces it.
     */
    public HashMap<String, String> headers;

    HttpThread() {
        this.headers = new HashMap<>();
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        int code = -1;
        Exception error = null;
        ByteArrayOutputStream bos = null;
        InputStream is = null;

        try {
            URL url = new URL(this.url);
            // -Dmusic.server=http://HOST:PORT sends every request there, path and query kept.
            String server = System.getProperty("music.server");
            if (server != null) url = new URL(new URL(server), url.getFile());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            for (Map.Entry<String, String> entry : this.headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            this.headers.clear();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            // Reading the status first means code is already set if getInputStream then throws, as
            // HttpURLConnection does for error statuses, so the failure result still carries it.
            code = connection.getResponseCode();
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            is = connection.getInputStream();
            int length = connection.getContentLength();
            int bytes;
            boolean completed = true;
            while ((bytes = is.read(buffer)) != -1) {
                // Checked only after a read returns, so a cancel during a blocked read waits for
                // that read to finish or hit the 5 s timeout.
                if (cancelled) {
                    completed = false;
                    break;
                }
                bos.write(buffer, 0, bytes);
                int progress = bos.size();

                // http请求进度
                handler.post(() -> HttpThread.this.onProgress(progress, length));
            }
            // 中途取消时不返回数据
            byte[] result = completed ? bos.toByteArray() : null;

            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            try {
                bos.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // A cancel arriving after the loop ends still drops the finished body here, so no
            // callback fires.
            if (cancelled) {
                return;
            }

            HttpResult reply = new HttpResult(code, result, null);
            handler.post(new ResultPoster(reply));

        } catch (Exception e) {
            // Any failure, including an exception thrown by parse inside the ResultPoster
            // constructor above, lands here and is reported with a null body, so run calls
            // onError.
            error = e;
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if (cancelled) {
                return;
            }

            HttpResult reply = new HttpResult(code, null, error);
            handler.post(new ResultPoster(reply));
        } catch (Throwable t) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            // Errors such as OutOfMemoryError still post a result with neither body nor exception,
            // then are rethrown to end the thread.
            if (!cancelled) {
                HttpResult reply = new HttpResult(code, null, null);
                handler.post(new ResultPoster(reply));
            }
            throw t;
        }
    }

    private void onProgress(int progress, int length) {
    }

    final class ResultPoster implements Runnable {
        private R          data;
        private HttpResult result;

        ResultPoster(HttpResult result) {
            this.result = result;
            if (result.body != null)
                // 这里解析数据
                this.data = callback.parse(result);
        }

        @Override
        public final void run() {
            // Success needs both status 200 and a non-null parse result. Every other case reaches
            // onError, whose argument is null when nothing was thrown, for example on a 204 reply.
            if (result.code == HttpURLConnection.HTTP_OK && data != null) {
                callback.onSuccess(this.data);
            } else {
                callback.onError(this.result.error);
            }
        }
    }
}
