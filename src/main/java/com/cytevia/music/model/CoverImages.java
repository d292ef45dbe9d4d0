/*
 * Pairs a cover bitmap with its thumbnail; both start null.
 */
package com.cytevia.music.model;

import android.graphics.Bitmap;

public final class CoverImages {
    public Bitmap cover;
    public Bitmap thumbnail;
}
