/*
 * An AppCompatImageView that only changes how it answers rectangle-on-screen requests; its three
 * constructors pass straight to the superclass.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class PopupAnchorImageView extends AppCompatImageView {

    public PopupAnchorImageView(Context context) {
        super(context);
    }

    public PopupAnchorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupAnchorImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // 忽略让父布局滚动以显示该区域的请求
    @Override
    public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
        // The superclass walk up the parent chain is never started, and false reports that nothing
        // scrolled.
        return false;
    }
}
