package com.cytevia.music.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cytevia.music.util.ImageUtils;

public final class ArtistImages {
    public String name;
    public String key;
    public String miniKey;
    public String path;
    public Bitmap bitmap;
    public Bitmap defaultBitmap;
    public Bitmap largeBitmap;
    public Bitmap smallBitmap;

    public ArtistImages(String name) {
        this.name = name;
        if (TextUtils.isEmpty(name))
            this.name = "";
        // Both lookups get the raw argument, which may still be null; only the name field is
        // turned into "". A key of "abc" gives a miniKey of "abc_mini".
        this.key = ImageUtils.findCachedImage(name);
        this.miniKey = this.key + "_mini";
        this.path = ImageUtils.getArtworkUrl(name);
    }
}
