/*
 * Horizontal color bar. onSizeChanged fills the whole view with a left-to-right gradient through
 * the colors array. A touch maps its x position onto the same gradient by interpolating in
 * compositeHSVColor, and the resulting color goes to the listener on each down and move event.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HorizontalSquareColorPicker extends View {

    private int[] colors = new int[]{
            Color.RED, Color.MAGENTA, Color.BLUE,
            Color.CYAN, Color.GREEN, Color.YELLOW,
            Color.RED, Color.WHITE, Color.BLACK
    };

    private Paint paint;

    private RectF rect;

    private OnColorChangedListener listener;

    public HorizontalSquareColorPicker(Context context) {
        this(context, null);
    }

    public HorizontalSquareColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalSquareColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint = new Paint();
        rect = new RectF();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        rect.set(0, 0, w, h);

        // With null positions, the nine colors are spaced evenly from x 0 to w along the vertical
        // middle.
        LinearGradient shader = new LinearGradient(0, h / 2, w, h / 2, colors, null, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawRect(rect, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Touches right of the view give ratios above 1, which compositeHSVColor clamps to the
            // last color; touches left of it are clamped to the first.
            float ratio = event.getX() / getWidth();
            if (ratio < 0) {
                ratio = 0;
            }
            if (listener != null) {
                listener.onColorChanged(compositeHSVColor(ratio));
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Interpolates each ARGB channel linearly between the two neighbouring stops, matching the
     * drawn gradient. For example, rate 0.3125 gives position 2.5, halfway from BLUE to CYAN:
     * alpha 255, red 0, green 128, blue 255.
     */
    private int compositeHSVColor(float rate) {
        if (rate <= 0) {
            return colors[0];
        }
        // This check must come before indexing: at rate 1 the position equals the last index, and
        // c1 would read past the array.
        if (rate >= 1) {
            return colors[colors.length - 1];
        }
        float position = rate * (colors.length - 1);
        int i = (int) position;
        float p = position - i;
        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = interpolate(Color.alpha(c0), Color.alpha(c1), p);
        int r = interpolate(Color.red(c0), Color.red(c1), p);
        int g = interpolate(Color.green(c0), Color.green(c1), p);
        int b = interpolate(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    private static int interpolate(int a, int b, float amount) {
        // Rounds the weighted difference to the nearest integer before adding it to the start
        // value.
        return a + Math.round(amount * (b - a));
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public static interface OnColorChangedListener {
        void onColorChanged(int color);
    }
}
