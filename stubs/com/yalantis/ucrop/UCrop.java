package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the uCrop image-cropping library, which no registry serves. Only the members the
 * app calls: {@code UCrop.of(source, destination).start(activity, cropActivityClass)} starts the
 * app's own crop screen for a result under {@link #REQUEST_CROP}, with the two Uris as extras.
 */
public class UCrop {

    public static final int REQUEST_CROP = 609;

    private final Uri source;
    private final Uri destination;

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public void start(Activity activity, Class<?> cropActivity) {
        Intent intent = new Intent(activity, cropActivity)
                .putExtra("com.yalantis.ucrop.InputUri", source)
                .putExtra("com.yalantis.ucrop.OutputUri", destination);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }
}
