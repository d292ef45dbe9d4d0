/*
 * A FrameLayout subclass whose one- and two-argument constructors chain to the three-argument one,
 * passing null attributes and a default style of 0.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ShadowDownView extends FrameLayout {

    public ShadowDownView(Context context) {
        this(context, null);
    }

    public ShadowDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
    }
}
