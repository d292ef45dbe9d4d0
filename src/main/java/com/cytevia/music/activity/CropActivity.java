/*
 * Crops an image, given by URI, to a portrait frame using uCrop's views and returns the URI of the
 * saved file. onCreate sets up the crop view and reads the input and output URIs from the intent
 * extras. The toolbar's confirm item crops and saves as JPEG at quality 100, and the callback sets
 * the result. Each failure path shown calls setErrorResult and finishes. cropSucceeded is shared
 * by the crop callback and onDestroy, which deletes the output file unless a crop was saved.
 */
package com.cytevia.music.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;
import com.cytevia.music.R;
import com.cytevia.music.util.StorageUtils;

public class CropActivity extends BaseActivity {

    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;
    boolean cropSucceeded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("选择皮肤");
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        toolbar.inflateMenu(R.menu.menu_right_action);
        toolbar.getMenu().findItem(R.id.right_action).setTitle("确定");
        toolbar.setOnMenuItemClickListener(item -> onMenuItemClick(item));

        cropView = (UCropView) findViewById(R.id.ucrop);

        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();


        cropImageView.setTransformImageListener(transformListener);
        cropImageView.setScaleEnabled(true);
        cropImageView.setRotateEnabled(true);
        // 0.5625 is 1080 / 1920, so the crop frame has the same shape as the maximum output size
        // of 1080 by 1920 pixels set below.
        cropImageView.setTargetAspectRatio(0.5625f);
        cropImageView.setMaxResultImageSizeX(1080);
        cropImageView.setMaxResultImageSizeY(1920);

        overlayView.setShowCropGrid(false);

        Intent intent = getIntent();
        Uri inputUri = intent.getParcelableExtra("com.yalantis.ucrop.InputUri");
        Uri outputUri = intent.getParcelableExtra("com.yalantis.ucrop.OutputUri");

        // Both URIs are required: one to load from and one to write to. If either is absent, the
        // activity ends with an error result before any load starts.
        if (inputUri == null || outputUri == null) {
            setErrorResult(new NullPointerException("inputUri or outputUri is empty"));
            finish();
            return;
        }

        try {
            // Loading can throw right away; a failure that happens later arrives through
            // transformListener.onLoadFailure instead.
            cropImageView.setImageUri(inputUri, outputUri);
        } catch (Exception e) {
            setErrorResult(e);
            finish();
        }
    }

    private void onNavigationClick(View v) {
        finish();
    }

    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.right_action) {
            cropImageView.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 100, new BitmapCropCallback() {
                @Override
                public void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                    cropSucceeded = true;
                    // The saved file's URI is returned under the same extra key the caller used to
                    // pass the output URI.
                    setResult(RESULT_OK, new Intent().putExtra("com.yalantis.ucrop.OutputUri", resultUri));
                    finish();
                }

                @Override
                public void onCropFailure(Throwable t) {
                    setErrorResult(t);
                    finish();
                }
            });
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cropSucceeded is set only in onBitmapCropped. Back navigation, a load error or a crop
        // failure therefore all delete the output path named in the intent, if one was given.
        if (!cropSucceeded) {
            Uri uri = getIntent().getParcelableExtra("com.yalantis.ucrop.OutputUri");
            if (uri != null) {
                StorageUtils.deleteFile(uri.getPath());
            }
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (cropImageView != null) {
            cropImageView.cancelAllAnimations();
        }
    }

    /**
     * Errors are reported with result code 96 and the Throwable under the uCrop error extra, which
     * the caller can tell apart from RESULT_CANCELED.
     */
    protected final void setErrorResult(Throwable throwable) {
        setResult(96, new Intent().putExtra("com.yalantis.ucrop.Error", throwable));
    }

    private TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {

        @Override
        public void onRotate(float currentAngle) {

        }

        @Override
        public void onScale(float currentScale) {

        }

        @Override
        public void onLoadComplete() {
            // Fades the crop view to full opacity over 300 ms once the image has loaded.
            cropView.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());
        }

        @Override
        public void onLoadFailure(Exception e) {
            setErrorResult(e);
            finish();
        }

    };
}
