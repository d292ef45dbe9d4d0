/*
 * Footer row for a list that shows a pluralised count in white text, inflated from
 * local_list_footer into this layout.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytevia.music.R;

public final class ListFooterView extends RelativeLayout {

    private TextView titleView;

    public ListFooterView(Context context) {
        super(context);
        titleView = (TextView) View.inflate(getContext(), R.layout.local_list_footer, this).findViewById(R.id.list_footer_title);
        resetTextColor();
    }

    /**
     * count both picks the plural form of the format resource and fills its argument.
     */
    public final void setCountText(int format, int count) {
        titleView.setText(getResources().getQuantityString(format, count, count));
    }

    public final void resetTextColor() {
        titleView.setTextColor(Color.WHITE);
    }
}
