package com.cytevia.music;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.a.a.a.b.a.b;
import com.a.a.b.a_2;
import com.a.a.b.c_2;
import com.a.a.b.d_2;
import com.a.a.b.e_2;
import com.a.a.c.c;
import com.a.a.c.d$1;

/**
 * Sets up the image loading configuration once for the process, before any screen can request an
 * image.
 */
public class MusicApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        //初始化ImageLoader
        e_2.a_2 builder = new e_2.a_2(this);
        if (builder.c != null || builder.d != null) {
            c.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
        }
        // Must be assigned before the two a_2.a calls below, which read it.
        builder.g_3 = 3;
        // 2 * 1024 * 1024 = 2097152, passed to b as its size.
        b memoryCache = new b(2 * 1024 * 1024);
        if (builder.k != 0) {
            c.c("memoryCache() and memoryCacheSize() calls overlap each other");
        }
        // Because n is set here, the null branch below that sizes a cache from the memory class is
        // skipped; only the i wrapping can still change it.
        builder.n = memoryCache;
        if (builder.c == null) {
            // c and d each get their own a_2.a result when unset; e and f record that one was
            // supplied instead.
            builder.c = a_2.a(builder.g_3, builder.h, builder.j);
        } else {
            builder.e = true;
        }
        if (builder.d == null) {
            builder.d = a_2.a(builder.g_3, builder.h, builder.j);
        } else {
            builder.f = true;
        }
        if (builder.o == null) {
            if (builder.p == null) {
                builder.p = new com.a.a.a.a.b.b();
            }
            builder.o = a_2.a(builder.b, builder.p, builder.l, builder.m);
        }
        if (builder.n == null) {
            Context context = builder.b;
            int memoryCacheSize = builder.k;
            if (memoryCacheSize == 0) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
                int memoryClass = activityManager.getMemoryClass();
                //声明了largeHeap时按大内存计算
                if (Build.VERSION.SDK_INT >= 11 && (context.getApplicationInfo().flags & 0x100000) != 0) {
                    memoryClass = activityManager.getLargeMemoryClass();
                }
                // One eighth of the memory class in bytes: a class of 64 gives 64 * 1048576 / 8 =
                // 8388608.
                memoryCacheSize = memoryClass * 1048576 / 8;
            }
            builder.n = new b(memoryCacheSize);
        }
        if (builder.i) {
            builder.n = new com.a.a.a.b.a.a_2(builder.n, new d$1());
        }
        if (builder.q == null) {
            builder.q = new com.a.a.b.d.a_2(builder.b);
        }
        if (builder.r == null) {
            builder.r = new com.a.a.b.b.a_2(builder.t);
        }
        if (builder.s == null) {
            builder.s = new c_2.a_2().a();
        }
        e_2 configuration = new e_2(builder, (byte) 0);
        d_2.a().a(configuration);
        c.a();
    }
}
