/*
 * An ImageView that loads images through the Universal Image Loader singleton, using one fixed set
 * of options for every instance. display follows the loader's display path inline. An empty uri
 * cancels any pending task for this view and shows the empty-uri image or nothing. Otherwise it
 * sizes the target, builds a memory cache key and binds it to the view. It then shows a cached
 * bitmap or queues a load task that fetches, caches and displays it. ImageLoader must be
 * initialised with a configuration before display is called.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.ImageLoaderEngine;
import com.nostra13.universalimageloader.core.ImageLoaderEngine$1;
import com.nostra13.universalimageloader.core.ImageLoadingInfo;
import com.nostra13.universalimageloader.core.LoadAndDisplayImageTask;
import com.nostra13.universalimageloader.core.ProcessAndDisplayImageTask;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.L;

public class AsynImageView extends AppCompatImageView {
  /**
   * Built once in the static block and shared by all instances.
   */
  private static final DisplayImageOptions displayOptions;

  static {
    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
    builder.cacheInMemory = true;
    builder.cacheOnDisk = true;
    // EXACTLY scales the decoded image to the target size; RGB_565 stores 2 bytes per pixel
    // instead of the 4 of ARGB_8888, halving bitmap memory.
    builder.imageScaleType = ImageScaleType.EXACTLY;
    Bitmap.Config config = Bitmap.Config.RGB_565;
    if (config == null) {
      throw new IllegalArgumentException("bitmapConfig can't be null");
    }
    builder.decodingOptions.inPreferredConfig = config;
    displayOptions = builder.build();
  }

  public AsynImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public AsynImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AsynImageView(Context context) {
    super(context);
  }

  // Shows the empty-uri image, a bitmap from the memory cache, or starts a background load.
  public final void display(String uri) {
    boolean showImageForEmptyUri = false;
    boolean showImageOnLoading = false;
    DisplayImageOptions options = displayOptions;
    ImageLoader imageLoader = ImageLoader.getInstance();
    ImageAware imageAware = new ImageViewAware(this);
    // Precondition: calling display before ImageLoader.init throws instead of loading.
    if (imageLoader.configuration == null) {
      throw new IllegalStateException("ImageLoader must be init with configuration before using");
    } else {
      ImageLoadingListener listener = imageLoader.defaultListener;
      if (options == null) {
        options = imageLoader.configuration.defaultDisplayImageOptions;
      }
      if (TextUtils.isEmpty(uri)) {
        // Cancels any task still bound to this view, so an older load cannot replace what is shown
        // for the empty uri.
        imageLoader.engine.cancelDisplayTaskFor(imageAware);
        imageAware.getWrappedView();
        if (options.imageForEmptyUri != null || options.imageResForEmptyUri != 0) {
          showImageForEmptyUri = true;
        }
        if (showImageForEmptyUri) {
          Resources res = imageLoader.configuration.resources;
          // A resource id for the empty-uri image takes precedence over a drawable set in the
          // options.
          if (options.imageResForEmptyUri != 0) {
            imageAware.setImageDrawable(res.getDrawable(options.imageResForEmptyUri));
          } else {
            imageAware.setImageDrawable(options.imageForEmptyUri);
          }
        } else {
          imageAware.setImageDrawable(null);
        }
        imageAware.getWrappedView();
      } else {
        ImageLoaderConfiguration configuration = imageLoader.configuration;
        DisplayMetrics displayMetrics = configuration.resources.getDisplayMetrics();
        // The configured memory cache limits bound the target size, with screen width or height
        // used when a limit is zero or less.
        int width = configuration.maxImageWidthForMemoryCache;
        if (width <= 0) {
          width = displayMetrics.widthPixels;
        }
        int height = configuration.maxImageHeightForMemoryCache;
        if (height <= 0) {
          height = displayMetrics.heightPixels;
        }
        // The target is the view's own size, bounded by the limits above.
        ImageSize imageSize = ImageSizeUtils.defineTargetSizeForView(imageAware, new ImageSize(width, height));
        StringBuilder append = new StringBuilder(uri).append("_").append(imageSize.width).append("x");
        int targetHeight = imageSize.height;
        // The key is the uri plus the target size; a uri U with a 200 by 150 target gives
        // "U_200x150".
        String memoryCacheKey = append.append(targetHeight).toString();
        // Records, under the view's id, the key this view now expects.
        imageLoader.engine.cacheKeysForImageAwares.put(imageAware.getId(), memoryCacheKey);
        imageAware.getWrappedView();

        Bitmap bmp = imageLoader.configuration.memoryCache.get(memoryCacheKey);
        // A recycled bitmap counts as a cache miss, the same as a missing one.
        if (bmp == null || bmp.isRecycled()) {
          if (options.imageOnLoading != null || options.imageResOnLoading != 0) {
            showImageOnLoading = true;
          }
          if (showImageOnLoading) {
            Resources res = imageLoader.configuration.resources;
            // The loading image resource id, if set, wins over the loading drawable.
            if (options.imageResOnLoading != 0) {
              imageAware.setImageDrawable(res.getDrawable(options.imageResOnLoading));
            } else {
              imageAware.setImageDrawable(options.imageOnLoading);
            }
          } else if (options.resetViewBeforeLoading) {
            imageAware.setImageDrawable(null);
          }
          // getLockForUri supplies the per-uri lock placed in the task's loading info.
          ImageLoadingInfo imageLoadingInfo = new ImageLoadingInfo(uri, imageAware, imageSize, memoryCacheKey, options, listener, imageLoader.engine.getLockForUri(uri));
          LoadAndDisplayImageTask loadTask = new LoadAndDisplayImageTask(imageLoader.engine, imageLoadingInfo, ImageLoader.defineHandler(options));
          // Sync loading runs the task on the calling thread; otherwise it is handed to the
          // engine's task distributor.
          if (options.isSyncLoading) {
            loadTask.run();
          } else {
            ImageLoaderEngine engine = imageLoader.engine;
            engine.taskDistributor.execute(new ImageLoaderEngine$1(engine, loadTask));
          }
        } else {
          L.d("Load image from memory cache [%s]", memoryCacheKey);
          // A cache hit that needs post-processing runs ProcessAndDisplayImageTask on the executor
          // for cached images, created first by initExecutorsIfNeed.
          if (options.shouldPostProcess()) {
            ImageLoadingInfo imageLoadingInfo = new ImageLoadingInfo(uri, imageAware, imageSize, memoryCacheKey, options, listener, imageLoader.engine.getLockForUri(uri));
            ProcessAndDisplayImageTask displayTask = new ProcessAndDisplayImageTask(imageLoader.engine, bmp, imageLoadingInfo, ImageLoader.defineHandler(options));
            if (options.isSyncLoading) {
              displayTask.run();
            } else {
              ImageLoaderEngine engine = imageLoader.engine;
              engine.initExecutorsIfNeed();
              engine.taskExecutorForCachedImages.execute(displayTask);
            }
          } else {
            LoadedFrom loadedFrom = LoadedFrom.MEMORY_CACHE;
            // A plain cache hit is shown at once on the calling thread by the options' displayer.
            options.displayer.display(bmp, imageAware);
            imageAware.getWrappedView();
          }
        }
      }
    }
  }

  public static String drawableUri(int drawableId) {
    return ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(drawableId));
  }
}
