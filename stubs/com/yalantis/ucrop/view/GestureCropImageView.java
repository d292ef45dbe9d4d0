package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.yalantis.ucrop.callback.BitmapCropCallback;

import java.io.OutputStream;

/**
 * Stand-in for uCrop's cropping view (see com.yalantis.ucrop.UCrop). It crops the largest centred
 * frame of the target aspect ratio from the loaded image, scales it down to the maximum result
 * size and writes it to the output Uri. Gestures are not replaced: the scale and rotate switches
 * are kept but the frame stays centred.
 */
public class GestureCropImageView extends TransformImageView {

    private float targetAspectRatio;
    private int maxResultWidth;
    private int maxResultHeight;
    boolean scaleEnabled;
    boolean rotateEnabled;

    public GestureCropImageView(Context context) {
        super(context);
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setRotateEnabled(boolean enabled) {
        rotateEnabled = enabled;
    }

    public void setTargetAspectRatio(float ratio) {
        targetAspectRatio = ratio;
    }

    public void setMaxResultImageSizeX(int width) {
        maxResultWidth = width;
    }

    public void setMaxResultImageSizeY(int height) {
        maxResultHeight = height;
    }

    public void cancelAllAnimations() {
        clearAnimation();
    }

    public void cropAndSaveImage(Bitmap.CompressFormat format, int quality, BitmapCropCallback callback) {
        if (bitmap == null) {
            callback.onCropFailure(new IllegalStateException("no image loaded"));
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (targetAspectRatio > 0) {
            // Width over height: a wider image loses its sides, a taller one its top and bottom.
            width = Math.min(width, Math.round(bitmap.getHeight() * targetAspectRatio));
            height = Math.min(height, Math.round(width / targetAspectRatio));
        }
        int offsetX = (bitmap.getWidth() - width) / 2;
        int offsetY = (bitmap.getHeight() - height) / 2;
        float scale = 1f;
        if (maxResultWidth > 0 && width > maxResultWidth) {
            scale = Math.min(scale, maxResultWidth / (float) width);
        }
        if (maxResultHeight > 0 && height > maxResultHeight) {
            scale = Math.min(scale, maxResultHeight / (float) height);
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, offsetX, offsetY, width, height);
        if (scale < 1f) {
            cropped = Bitmap.createScaledBitmap(cropped, Math.round(width * scale), Math.round(height * scale), true);
        }
        try (OutputStream out = getContext().getContentResolver().openOutputStream(outputUri)) {
            cropped.compress(format, quality, out);
        } catch (Exception e) {
            callback.onCropFailure(e);
            return;
        }
        callback.onBitmapCropped(outputUri, offsetX, offsetY, cropped.getWidth(), cropped.getHeight());
    }
}
