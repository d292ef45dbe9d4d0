/*
 * Wraps Universal Image Loader calls for an image view. Each constructor builds the instance's
 * display options, and loadImage hands a URI and this view to the shared ImageLoader singleton.
 * The static helpers turn local file paths, drawable resource ids and asset names into
 * scheme-prefixed URIs that such a load accepts. getSkinOptions builds a separate option set on
 * each call, for callers outside the view.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

/**
 * Image view that loads through ImageLoader with display options built once per instance in initOptions.
 */
public class AsyncImageView extends AppCompatImageView {

    /**
     * All three constructors fill both sets through initOptions, so neither is null once
     * construction returns.
     */
    private DisplayImageOptions options;
    private DisplayImageOptions roundedOptions;

    public AsyncImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initOptions();
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOptions();
    }

    public AsyncImageView(Context context) {
        super(context);
        initOptions();
    }

    private void initOptions() {
        // 默认图片处理
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        // RGB_565 uses two bytes per pixel and has no alpha channel, so transparency in loaded
        // images is not kept.
        options = builder.bitmapConfig(Bitmap.Config.RGB_565).build();

        DisplayImageOptions.Builder roundedBuilder = new DisplayImageOptions.Builder();
        roundedBuilder.cacheInMemory(true);
        roundedBuilder.cacheOnDisk(true);
        roundedBuilder.imageScaleType(ImageScaleType.EXACTLY);
        DisplayImageOptions.Builder configuredBuilder = roundedBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        // Same settings as options, plus a displayer that crops the bitmap to a circle when it is
        // shown.
        configuredBuilder.displayer(new CircleBitmapDisplayer());
        roundedOptions = configuredBuilder.build();
    }

    /**
     * 加载图片
     *
     * @param imageUrl
     */
    public final void loadImage(String imageUrl) {
        // Loads asynchronously with memory and disk caching, and the image is decoded scaled to
        // the view's target size.
        ImageLoader.getInstance().displayImage(imageUrl, this, options);
    }

    /**
     * Unlike the instance options, ARGB_8888 keeps alpha at four bytes per pixel, and a new
     * options object is built on each call.
     */
    public static DisplayImageOptions getSkinOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        return builder.bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }

    public static String toFileUri(String localFilePath) {
        return ImageDownloader.Scheme.FILE.wrap(localFilePath);
    }

    /**
     * The id is written in decimal before wrapping, so id 42 becomes the string 42 behind the
     * drawable scheme prefix.
     */
    public static String toDrawableUri(int resId) {
        return ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(resId));
    }

    public static String toAssetsUri(String assetsName) {
        return ImageDownloader.Scheme.ASSETS.wrap(assetsName);
    }
}
