package com.cytevia.music;

import android.app.Application;

import com.a.a.a.a.b.c;
import com.a.a.a.b.a.b;
import com.a.a.b.g_2;
import com.a.a.b.h;
import com.a.a.b.j;
import com.a.a.c.e;

public class MuiscAplication extends Application {

    /**
     * Must run before any screen loads images, which is why onCreate calls it once per process.
     */
    public void initImageLoader() {

        h config = new j(
                getApplicationContext())
                .a(3)
                .a(new c())
                .a(new b(3 * 1024 * 1024))
                .a();
        g_2.a().a(config);
        e.b(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader();
    }
}
