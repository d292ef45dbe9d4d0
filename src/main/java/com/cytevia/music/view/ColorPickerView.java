/*
 * Draws a round hue wheel and reports the color under a dragging finger to a listener.
 * onSizeChanged derives the radius from the width, and onDraw moves the origin to the center to
 * fill a circle with a sweep gradient. onTouchEvent turns the finger's angle around the center
 * into a 0..1 position and interpolates the same color array the shader uses.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 颜色选择器
 */
public class ColorPickerView extends View {

    private Paint paint;
    private OnColorChangedListener colorListener;
    private int radius;
    private int[] colors;

    public ColorPickerView(Context context) {
        super(context);
        initPaint();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * Rounds a linear blend; for example, start 0, end 255 and t 0.5 give round(127.5) = 128.
     */
    private int lerp(int start, int end, float t) {
        return Math.round((end - start) * t) + start;
    }

    /**
     * Spreads pos over the array and blends the two neighbouring entries channel by channel. With
     * 7 colors, pos 0.25 gives p = 1.5, so entries 1 and 2 are mixed half and half. The clamps
     * keep i + 1 inside the array, since pos 1 would otherwise index past the end.
     */
    private int colorAtPosition(int[] colors, float pos) {
        if (pos <= 0) {
            return colors[0];
        } else if (pos >= 1) {
            return colors[colors.length - 1];
        }

        float p = pos * (colors.length - 1);
        int i = (int) p;
        p -= i;

        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = lerp(Color.alpha(c0), Color.alpha(c1), p);
        int r = lerp(Color.red(c0), Color.red(c1), p);
        int g = lerp(Color.green(c0), Color.green(c1), p);
        int b = lerp(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    public void initPaint() {
        // The first and last entries are equal, so the gradient joins up where it starts, and
        // positions 0 and 1 give the same color.
        colors = new int[]{0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
        // Centered at (0, 0), which onDraw moves to the wheel's center with translate.
        Shader s = new SweepGradient(0, 0, colors, null);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(s);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setColorListener(OnColorChangedListener l) {
        this.colorListener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius;
        canvas.translate(r, r);
        canvas.drawOval(new RectF(-r, -r, r, r), paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the width sets the radius, so the wheel fits a square view; in a taller view it
        // leaves space below.
        radius = w / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates relative to the center; moves outside the circle report nothing.
        float x = event.getX() - radius;
        float y = event.getY() - radius;
        boolean inCircle = Math.hypot(x, y) <= radius;

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (inCircle) {
                    // atan2 gives -π..π, and dividing by 2π gives -0.5..0.5. Negatives wrap up by
                    // 1, so -π/2 gives -0.25 and then 0.75.
                    float angle = (float) Math.atan2(y, x);
                    // need to turn angle [-PI ... PI] into unit [0....1]
                    float unit = angle / 6.283185f;
                    if (unit < 0) {
                        unit += 1;
                    }
                    if (colorListener != null) {
                        colorListener.onColorChanged(colorAtPosition(colors, unit));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps move events coming. Only moves report
        // a color, so a tap without movement reports none.
        return true;
    }

    public interface OnColorChangedListener {

        void onColorChanged(int color);
    }
}
