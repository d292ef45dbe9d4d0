/*
 * Draws an HSV color picker: a hue and saturation wheel on top and a value slider along the
 * bottom, both driven by the shared hsv array. onSizeChanged derives padding, wheel radius and
 * slider height from the width and paints the wheel once into a bitmap. onDraw copies that bitmap
 * to the canvas, then draws the thumb, the gradient slider and its marker from hsv. onTouchEvent
 * turns angle and distance into hue and saturation, or horizontal position into value, then
 * redraws and reports the new color to the listener. setColor and state restore also overwrite
 * hsv.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A HSV color picker.
 *
 */
public class ColorPicker extends View {

    /**
     * These three are multiples of one-hundredth of the width, applied in onSizeChanged to
     * padding, thumbSize and sliderHeight.
     */
    private final int paddingUnits = 2;

    private final int thumbSizeUnits = 5;

    private final int sliderHeightUnits = 15;

    /**
     * Hue is in degrees, and saturation and value are in 0..1. The picker starts as white.
     */
    private float[] hsv = {0, 0, 1};
    private Paint wheelPaint;
    private Paint thumbPaint;
    private Paint markerPaint;
    private Paint valuePaint;

    private RectF hueRect;
    private RectF thumbRect;

    private Bitmap colorBitmap;

    private OnColorChangedListener listener;

    private int thumbSize;
    private int padding;
    private int radius;
    private int sliderHeight;

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        wheelPaint = new Paint();
        wheelPaint.setAntiAlias(true);
        wheelPaint.setDither(true);

        valuePaint = new Paint();

        thumbPaint = new Paint();
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(2f);
        thumbPaint.setARGB(128, 0, 0, 0);

        markerPaint = new Paint();
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4f);

        hueRect = new RectF();
        thumbRect = new RectF();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(width, height);

        // The width is 80% of the smaller available side and the height is the full side. For
        // example, 500 by 600 available gives 400 wide by 500 tall, which leaves room below the
        // wheel for the slider.
        setMeasuredDimension(size - size * 20 / 100, size);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Sizes are integer hundredths of the width. For example, w = 400 gives unit 4, padding 8,
        // sliderHeight 60 and thumbSize 20. With h = 500, the slider then spans x 8..392 at y
        // 440..500.
        int unit = w / 100;
        thumbSize = unit * thumbSizeUnits;
        padding = unit * paddingUnits;
        sliderHeight = unit * sliderHeightUnits;

        hueRect.set(padding, h - sliderHeight, w - padding, h);

        // The wheel fits the width inside the padding: 400 wide gives radius 192 and a 384 by 384
        // bitmap, which onDraw places at (8, 8).
        radius = (w >> 1) - padding;

        final int W = radius << 1;
        final int H = radius << 1;

        final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_4444);

        int[] argbColors = new int[13];
        float[] hsvColors = new float[]{0, 1, 1};

        // Twelve hue stops sit 30 degrees apart, starting at 180. The sweep begins in the 3
        // o'clock direction, so hue 180 appears there, and onTouchEvent and onDraw use the same
        // 180 offset.
        for (int i = 0; i < argbColors.length; i++) {
            hsvColors[0] = (i * 30 + 180) % 360;
            argbColors[i] = Color.HSVToColor(hsvColors);
        }

        // Closing the ring with the first stop lets the sweep wrap from hue 150 back to 180
        // without a seam.
        argbColors[12] = argbColors[0];

        SweepGradient sweepShader = new SweepGradient(W >> 1, H >> 1, argbColors, null);
        // Opaque white at the center fades to transparent at the rim. Drawn over the sweep, this
        // makes saturation grow from 0 at the center to 1 at the edge, matching d / radius in
        // onTouchEvent.
        RadialGradient gradientShader = new RadialGradient(W >> 1, H >> 1, radius, 0xffffffff, 0x00ffffff, Shader.TileMode.CLAMP);

        ComposeShader shaderUnion = new ComposeShader(sweepShader, gradientShader, PorterDuff.Mode.SRC_OVER);
        wheelPaint.setShader(shaderUnion);

        new Canvas(bitmap).drawCircle(W >> 1, H >> 1, radius, wheelPaint);

        colorBitmap = bitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(colorBitmap, padding, padding, null);

        // draw thumb
        int centerX = padding + radius;
        int centerY = padding + radius;

        double rad = (float) Math.toRadians(hsv[0]);
        // Negating cosine and sine undoes the 180 added in onTouchEvent. This puts the thumb at
        // saturation times radius from the center, along the hue's angle.
        double x = -Math.cos(rad) * hsv[1] * radius;
        double y = -Math.sin(rad) * hsv[1] * radius;

        // The thumb diameter is 7.5% of the radius; the thumbSize field is not used for it.
        float size = radius * 0.075f;
        float left = (int) ((int) x + centerX - size / 2);
        float top = (int) ((int) y + centerY - size / 2);

        thumbRect.set(left,top,left + size,top + size);
        canvas.drawOval(thumbRect, thumbPaint);

        // draw value
        float[] hsvColors = {hsv[0], hsv[1], 1f};
        // The slider runs from black at value 0 to the current hue and saturation at full value.
        Shader shader = new LinearGradient(hueRect.left, hueRect.top, hueRect.right, hueRect.bottom, Color.BLACK, Color.HSVToColor(hsvColors), Shader.TileMode.CLAMP);

        valuePaint.setShader(shader);
        canvas.drawRect(hueRect, valuePaint);

        // The marker's gray is the inverse of the value, so it stays visible: dark at the bright
        // end and light at the dark end.
        float[] vHsv = {0, 0, 1 - hsv[2]};
        markerPaint.setColor(Color.HSVToColor(vHsv));
        // The marker x is value times the full width, clamped inside the padding. For example,
        // value 0.5 on a 400-wide view puts it at 200.
        float vx = hsv[2] * getWidth();
        if (vx < padding) {
            vx = padding;
        } else if (vx > getWidth() - padding) {
            vx = getWidth() - padding;
        }

        canvas.drawLine(vx, getHeight() - sliderHeight, vx, getHeight(), markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // These are offsets from the wheel center, which is at (w/2, padding + radius) because
            // radius was taken as half the width minus padding.
            int cx = x - getWidth() / 2;
            int cy = y - radius - padding;
            double d = Math.sqrt(cx * cx + cy * cy);
            if (d <= radius) {
                // atan2 gives -180..180 degrees, so adding 180 maps hue into 0..360. For example,
                // a touch straight right of center (cx > 0, cy = 0) gives hue 180.
                hsv[0] = (float)(Math.toDegrees(Math.atan2(cy, cx)) + 180);
                hsv[1] = Math.max(0f, Math.min(1f, (float)(d / radius)));
                invalidate();
                if (listener != null) {
                    listener.onColorChanged(Color.HSVToColor(hsv));
                }
            } else if (y >= getHeight() - sliderHeight) {
                // Outside the wheel, only the bottom sliderHeight strip changes value. Value is x
                // over the full width, floored at 0.
                hsv[2] = Math.max(0f, event.getX() / (float) getWidth());
                invalidate();
                if (listener != null) {
                    listener.onColorChanged(Color.HSVToColor(hsv));
                }
            }
            // Down and move events are consumed even when they miss both areas, so the view keeps
            // receiving the gesture.
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();

        bundle.putFloatArray("color", hsv);
        bundle.putParcelable("super", super.onSaveInstanceState());

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Replaces the hsv array with the one saved under the same key in onSaveInstanceState.
            hsv = bundle.getFloatArray("color");
            super.onRestoreInstanceState(bundle.getParcelable("super"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    public void setColor(int color) {
        // Converts into the existing hsv array in place and redraws; the listener is not called.
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public static interface OnColorChangedListener {

        void onColorChanged(int color);
    }
}
