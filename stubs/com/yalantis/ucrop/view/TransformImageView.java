package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Stand-in for uCrop's image view (see com.yalantis.ucrop.UCrop): decodes the input image, shows
 * it and tells its listener whether loading worked.
 */
public class TransformImageView extends ImageView {

    public interface TransformImageListener {

        void onRotate(float currentAngle);

        void onScale(float currentScale);

        void onLoadComplete();

        void onLoadFailure(Exception e);
    }

    protected Bitmap bitmap;
    protected Uri outputUri;
    private TransformImageListener listener;

    public TransformImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setTransformImageListener(TransformImageListener listener) {
        this.listener = listener;
    }

    public void setImageUri(Uri inputUri, Uri outputUri) throws Exception {
        this.outputUri = outputUri;
        try (InputStream in = getContext().getContentResolver().openInputStream(inputUri)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            if (listener != null) {
                listener.onLoadFailure(new IllegalArgumentException("not an image: " + inputUri));
            }
            return;
        }
        setImageBitmap(bitmap);
        if (listener != null) {
            listener.onLoadComplete();
        }
    }
}
