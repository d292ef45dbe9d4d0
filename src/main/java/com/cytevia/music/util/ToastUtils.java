/*
 * Shows short toasts from any thread. The caller's context is swapped for the application context
 * so no Activity or Service is held. On the main thread the toast is shown at once; elsewhere it
 * is posted to a handler bound to the main looper.
 */
package com.cytevia.music.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts that may be shown from any thread, including from a Service.
 */
public final class ToastUtils {

    /**
     * Bound to the main looper when the class loads, so posts from any thread run there.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    public static void showToast(Context context, String message) {
        final Context appContext = context.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        } else {
            MAIN_HANDLER.post(() -> Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Resolves the string on the caller's thread, then goes through the thread check above.
     */
    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }
}
