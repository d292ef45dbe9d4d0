/*
 * Holds the views of one list row: root, cover, title, subtitle, divider, selection mark and menu
 * icon, each null until assigned.
 */
package com.cytevia.music.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class ViewHolder {
    public View      rootView;
    public ImageView coverView;
    public TextView  titleView;
    public TextView  subtitleView;
    public View      divider;
    public View      selectedView;
    public ImageView menuView;
}
