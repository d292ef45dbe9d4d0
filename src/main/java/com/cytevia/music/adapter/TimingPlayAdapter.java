/*
 * Lists the timing-stop choices from a string array and marks the saved choice with a tinted check
 * icon on the right. The saved value is read once at construction from the "setting" preferences
 * key "timing_play_time", and it is -1 when the key is absent. A row is marked when the value is
 * -1 and the row is the first one, or when the row's text contains the value as a substring.
 */
package com.cytevia.music.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.ThemeUtils;

public final class TimingPlayAdapter extends ArrayAdapter<String> {

    public String[] stopItems;
    private Drawable checkIcon;
    /**
     * This field initializer runs after super(), so getContext is available here; it converts 23dp
     * to pixels.
     */
    private int iconSize = AppUtils.dpToPx(getContext(), 23);
    private int playTime;

    public TimingPlayAdapter(Context context) {
        super(context, -1);
        this.checkIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_check);
        this.checkIcon = ThemeUtils.tintDrawable(context, this.checkIcon);
        this.playTime = context.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("timing_play_time", -1);
        this.stopItems = context.getResources().getStringArray(R.array.timing_stop_play);
        addAll(this.stopItems);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TimingViewHolder timingViewHolder;
        if (convertView == null) {
            timingViewHolder = new TimingViewHolder();
            convertView = View.inflate(getContext(), R.layout.item_timing_play, null);
            timingViewHolder.textView = (TextView) convertView;
            convertView.setTag(timingViewHolder);
        } else {
            timingViewHolder = (TimingViewHolder) convertView.getTag();
        }
        timingViewHolder.textView.setText(getItem(position));
        // -1 means no saved time, and it marks only the first item.
        if (this.playTime == -1 && position == 0) {
            // The single shared icon needs bounds set first, because setCompoundDrawables draws
            // with the drawable's current bounds.
            this.checkIcon.setBounds(0, 0, this.iconSize, this.iconSize);
            timingViewHolder.textView.setCompoundDrawables(null, null, this.checkIcon, null);
        } else if (getItem(position).contains("" + this.playTime)) {
            this.checkIcon.setBounds(0, 0, this.iconSize, this.iconSize);
            timingViewHolder.textView.setCompoundDrawables(null, null, this.checkIcon, null);
        } else {
            // Clears the icon so that a recycled row does not keep an earlier row's check.
            timingViewHolder.textView.setCompoundDrawables(null, null, null, null);
        }
        return convertView;
    }

    static final class TimingViewHolder {
        TextView textView;
    }
}
