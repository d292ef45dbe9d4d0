/*
 * Checks that running ImageUtils.makeCircle on a fully transparent bitmap leaves no transparent
 * pixels in the cover it makes next.
 */
package com.cytevia.music.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    @Test
    public void aTransparentCoverLeavesNoHoleInTheNext() {
        ImageUtils.makeCircle(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Point 150,150 lies outside the 10 x 10 input, so the cover is larger than its source;
        // red there shows the earlier transparent call left no mark.
        assertEquals(Color.RED, ImageUtils.makeCircle(red).cover.getPixel(150, 150));
    }
}
