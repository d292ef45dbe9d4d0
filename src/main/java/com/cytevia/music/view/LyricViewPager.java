/*
 * A ViewPager subclass that adds nothing beyond the constructor used when inflating from XML.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class LyricViewPager extends ViewPager {

    public LyricViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

}
