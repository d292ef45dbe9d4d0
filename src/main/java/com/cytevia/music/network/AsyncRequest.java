/*
 * Runs one request on a worker HttpThread and delivers its callbacks on the main looper; cancel
 * only sets a flag the worker checks.
 */
package com.cytevia.music.network;

import android.os.Handler;
import android.os.Looper;

public final class AsyncRequest<R> {
    public HttpThread<R> worker = new HttpThread<>();

    /**
     * A Thread can start only once, so each instance serves a single request.
     */
    public final void request(String url, ValueHolder.Callback<R> callback) {
        worker.url = url;
        worker.callback = callback;
        worker.handler = new Handler(Looper.getMainLooper());
        worker.start();
    }

    public final void cancel() {
        if (worker != null)
            worker.cancelled = true;
    }
}
