package com.cytevia.music.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cytevia.music.util.ImageUtils;

public final class ArtistImages {
    public String name;
    public String cachedPath;
    public String miniPath;
    public String url;
    public Bitmap bitmap;
    public Bitmap defaultBitmap;
    public Bitmap largeBitmap;
    public Bitmap smallBitmap;

    public ArtistImages(String name) {
        this.name = name;
        if (TextUtils.isEmpty(name))
            this.name = "";
        // Both lookups get the raw argument, which may still be null; only the name field is
        // turned into "". A cachedPath of "abc" gives a miniPath of "abc_mini".
        this.cachedPath = ImageUtils.findCachedImage(name);
        this.miniPath = this.cachedPath + "_mini";
        this.url = ImageUtils.getArtworkUrl(name);
    }
}
