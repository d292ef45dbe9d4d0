/*
 * Fills the ArtistImages given to the constructor from a downloaded bitmap: the original, a
 * circular cover and a thumbnail from ImageUtils.makeCircle, a square crop when the AppUtils
 * device check holds, and a copy saved to the portrait cache under the holder's name.
 */
package com.cytevia.music.network2;

import android.graphics.Bitmap;

import com.cytevia.music.model.ArtistImages;
import com.cytevia.music.model.CoverImages;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.ImageUtils;

public final class BitmapResponseHandler extends BitmapRequest<ArtistImages> {

    private ArtistImages holder;

    public BitmapResponseHandler(ArtistImages holder) {
        super();
        this.holder = holder;
    }

    @Override
    final ArtistImages parse(Bitmap bitmap) {
        if (bitmap != null) {
            holder.bitmap = bitmap;
            // result.cover is ImageUtils' single shared mask bitmap, so smallBitmap is redrawn by
            // the next makeCircle call.
            CoverImages result = ImageUtils.makeCircle(bitmap);
            holder.smallBitmap = result.cover;
            holder.largeBitmap = result.thumbnail;
            if (AppUtils.isXiaomi()) {
                holder.defaultBitmap = ImageUtils.cropSquare(bitmap);
            }
            ImageUtils.saveBitmap(bitmap, holder.name);
        }
        // The same holder comes back when decoding failed, with its image fields left as they
        // were.
        return holder;
    }
}
