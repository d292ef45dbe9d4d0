package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Stand-in for uCrop's crop frame overlay (see com.yalantis.ucrop.UCrop): draws the frame that
 * GestureCropImageView crops, with an optional 3 x 3 grid.
 */
public class OverlayView extends View {

    private final Paint paint = new Paint();
    private boolean showCropGrid = true;
    float aspectRatio = 9f / 16f;

    public OverlayView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
    }

    public void setShowCropGrid(boolean show) {
        showCropGrid = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = Math.min(getWidth(), getHeight() * aspectRatio);
        float height = width / aspectRatio;
        float left = (getWidth() - width) / 2;
        float top = (getHeight() - height) / 2;
        canvas.drawRect(left, top, left + width, top + height, paint);
        if (showCropGrid) {
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(left + width * i / 3, top, left + width * i / 3, top + height, paint);
                canvas.drawLine(left, top + height * i / 3, left + width, top + height * i / 3, paint);
            }
        }
    }
}
