/*
 * Check box that reapplies the theme tint through ThemeUtils.tintCheckBoxActive after every change
 * of checked state, so the new state is already set when the tint is computed.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.cytevia.music.util.ThemeUtils;

public class ColorCheckBox extends AppCompatCheckBox {

    public ColorCheckBox(Context context) {
        super(context);
    }

    public ColorCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        ThemeUtils.tintCheckBoxActive(getContext(), this);
    }
}
