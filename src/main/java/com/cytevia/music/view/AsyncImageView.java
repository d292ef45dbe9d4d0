package com.cytevia.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.a.a.b.a.d;
import com.a.a.b.c_2;
import com.a.a.b.d_2;

/**
 * Image view that loads through d_2 with display options built once per instance in initOptions.
 */
public class AsyncImageView extends AppCompatImageView {

    private c_2 options;
    private c_2 roundedOptions;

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

    /**
     * Every constructor calls this, so the options exist whichever constructor layout inflation
     * uses.
     */
    private void initOptions() {
        // 默认图片处理
        c_2.a_2 builder = new c_2.a_2();
        builder.h = true;
        builder.i = true;
        builder.j = d.e;
        // RGB_565 has no alpha channel and uses two bytes per pixel, so images loaded with these
        // options lose transparency.
        options = builder.a(Bitmap.Config.RGB_565).a();

        c_2.a_2 roundedBuilder = new c_2.a_2();
        roundedBuilder.h = true;
        roundedBuilder.i = true;
        roundedBuilder.j = d.e;
        c_2.a_2 configuredBuilder = roundedBuilder.a(Bitmap.Config.RGB_565);
        configuredBuilder.q = new com.a.a.b.c.b();
        roundedOptions = configuredBuilder.a();
    }

    /**
     * 加载图片
     *
     * @param imageUrl
     */
    public final void loadImage(String imageUrl) {
        d_2.a().a(imageUrl, this, options);
    }

    public static c_2 getSkinOptions() {
        c_2.a_2 builder = new c_2.a_2();
        builder.h = true;
        builder.i = true;
        builder.j = d.e;
        // Skin images use ARGB_8888, which keeps alpha at four bytes per pixel.
        return builder.a(Bitmap.Config.ARGB_8888).a();
    }

    public static String toFileUri(String localFilePath) {
        return com.a.a.b.d.b.a_2.FILE.b(localFilePath);
    }

    public static String toDrawableUri(int resId) {
        // The resource id is passed as its decimal text.
        return com.a.a.b.d.b.a_2.DRAWABLE.b(String.valueOf(resId));
    }

    public static String toAssetsUri(String assetsName) {
        return com.a.a.b.d.b.a_2.ASSETS.b(assetsName);
    }
}
