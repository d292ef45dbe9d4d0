/*
 * Configures the shared Universal Image Loader once, when the application process starts, before
 * any activity can request an image.
 */
package com.cytevia.music;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;

public class MuiscAplication extends Application {

    public void initImageLoader() {

        // Uses three loader threads and names disk cache files by the MD5 of each image key. The
        // in-memory LRU cache is capped at 3 * 1024 * 1024 = 3,145,728 bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .threadPoolSize(3)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .memoryCache(new LruMemoryCache(3 * 1024 * 1024))
                .build();
        // init must run before any ImageLoader display call; Application.onCreate runs ahead of
        // every activity in the process.
        ImageLoader.getInstance().init(config);
        L.writeLogs(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader();
    }
}
