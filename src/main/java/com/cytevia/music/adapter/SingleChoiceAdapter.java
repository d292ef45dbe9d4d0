/*
 * Shows a string-array resource as single-choice rows, and only the row whose position equals the
 * index given at construction is checked. On every bind, the row's left compound drawable is
 * tinted with the cached theme color. Nothing here changes selectedIndex after construction, so
 * the checked row stays the same for the adapter's lifetime.
 */
package com.cytevia.music.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.cytevia.music.R;
import com.cytevia.music.util.ThemeUtils;

public final class SingleChoiceAdapter extends ArrayAdapter<String> {

    private int selectedIndex;

    public SingleChoiceAdapter(Context context, int arrayId, int selectedIndex) {
        // The resource id -1 is never inflated by the superclass, because getView inflates its own
        // layout.
        super(context, -1);
        this.selectedIndex = selectedIndex;
        // Items keep the array's order, so selectedIndex counts from the first string.
        addAll(context.getResources().getStringArray(arrayId));
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        SingleChoiceViewHolder singleChoiceViewHolder;
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.dialog_single_check_item, null);
            singleChoiceViewHolder = new SingleChoiceViewHolder();
            singleChoiceViewHolder.checkedTextView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(singleChoiceViewHolder);
        } else {
            singleChoiceViewHolder = (SingleChoiceViewHolder) convertView.getTag();
        }
        singleChoiceViewHolder.checkedTextView.setText(getItem(position));
        singleChoiceViewHolder.checkedTextView.setChecked(selectedIndex == position);
        Drawable[] compoundDrawables = singleChoiceViewHolder.checkedTextView.getCompoundDrawables();
        // Requires the layout's CheckedTextView to have a left drawable in slot 0. SRC_IN keeps
        // the drawable's shape and fills it with the theme color.
        compoundDrawables[0].setColorFilter(ThemeUtils.getCachedThemeColor(getContext()), PorterDuff.Mode.SRC_IN);
        // Sets the tinted drawable back in the left slot and clears the other three slots.
        singleChoiceViewHolder.checkedTextView.setCompoundDrawables(compoundDrawables[0], null, null, null);
        return convertView;
    }

    static final class SingleChoiceViewHolder {
        CheckedTextView checkedTextView;
    }
}
