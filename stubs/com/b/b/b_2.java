package com.b.b;

import android.content.Context;

/**
 * Stand-in for an analytics SDK's session hooks, which cannot be had here. BaseActivity calls
 * b(Context) on resume and a(Context) on pause; both do nothing.
 */
public final class b_2 {

    public static void b(Context context) {
    }

    public static void a(Context context) {
    }
}
