/*
 * Switch that re-tints itself through ThemeUtils.tintSwitch after every setChecked call, once the
 * superclass has stored the new checked state.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.cytevia.music.util.ThemeUtils;

public class ColorSwitch extends SwitchCompat {

    public ColorSwitch(Context context) {
        super(context);
    }

    public ColorSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        ThemeUtils.tintSwitch(this);
    }
}
