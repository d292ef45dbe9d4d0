package com.cytevia.music;

import android.app.Application;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;

/**
 * Sets up the image loading configuration once for the process, before any screen can request an
 * image.
 */
public class MusicApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        //初始化ImageLoader
        // 3 threads and a 2 * 1024 * 1024 byte LRU memory cache; executors, disk cache (hash-code
        // file names), downloader, decoder and display options keep the loader's defaults.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(3)
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .build();
        ImageLoader.getInstance().init(configuration);
        L.disableLogging();
    }
}
