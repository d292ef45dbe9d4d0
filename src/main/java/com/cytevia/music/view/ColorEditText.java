/*
 * Edit text that re-themes itself whenever its background is set. The tint work is posted to run
 * later, and it tints the cursor and the background. Unless the AppUtils device check returns
 * true, it also sets the highlight color and tints the three selection handles from ThemeUtils.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.ThemeUtils;

public class ColorEditText extends AppCompatEditText {

    public ColorEditText(Context context) {
        super(context);
    }

    public ColorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        // Posting defers the tinting until the view's message queue runs, after setBackground has
        // returned.
        post(this::applyColorTheme);
    }

    private void applyColorTheme() {
        ThemeUtils.tintCursor(this);
        if (!AppUtils.isXiaomi()) {
            setHighlightColor(ThemeUtils.getCachedThemeColor(getContext()));
            ThemeUtils.tintSelectHandle(this, "mSelectHandleLeft", "mTextSelectHandleLeftRes");
            ThemeUtils.tintSelectHandle(this, "mSelectHandleRight", "mTextSelectHandleRightRes");
            ThemeUtils.tintSelectHandle(this, "mSelectHandleCenter", "mTextSelectHandleRes");
        }
        // Goes through super.setBackgroundDrawable rather than setBackground, because this class
        // overrides setBackground to post this method again.
        super.setBackgroundDrawable(ThemeUtils.tintDrawable(getContext(), getBackground()));
    }
}
