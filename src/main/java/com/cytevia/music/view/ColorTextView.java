/*
 * Text view that, on each setText unless the AppUtils device check returns true, posts a task that
 * sets the highlight color to the cached theme color and tints the left and right selection
 * handles through ThemeUtils.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.ThemeUtils;

public class ColorTextView extends AppCompatTextView {

    public ColorTextView(Context context) {
        super(context);
    }

    public ColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        if (!AppUtils.isXiaomi()) {
            // Posted rather than run inline, so the tint runs on the view's queue after setText
            // returns.
            post(this::applyColorTheme);
        }
    }

    private void applyColorTheme() {
        setHighlightColor(ThemeUtils.getCachedThemeColor(getContext()));
        ThemeUtils.tintSelectHandle(this, "mSelectHandleLeft", "mTextSelectHandleLeftRes");
        ThemeUtils.tintSelectHandle(this, "mSelectHandleRight", "mTextSelectHandleRightRes");
    }
}
