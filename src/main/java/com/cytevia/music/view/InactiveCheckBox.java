/*
 * Check box that always stays grey: every setChecked call reapplies ThemeUtils' inactive tint,
 * which uses one colour for both checked and unchecked states.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.cytevia.music.util.ThemeUtils;

public class InactiveCheckBox extends AppCompatCheckBox {

    public InactiveCheckBox(Context context) {
        super(context);
    }

    public InactiveCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InactiveCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Like ColorCheckBox, but applies the inactive tint whatever the checked state.
     */
    @Override
    public void setChecked(boolean checked) {
        // The state changes first, then the tint is set again over whatever was applied before.
        super.setChecked(checked);
        ThemeUtils.tintCheckBoxInactive(getContext(), this);
    }
}
