/*
 * Binds local songs into rows with a title, an artist, a favourite heart and a more button,
 * shading the row that SongListAdapter reports as current. Click handling is passed to the owning
 * BaseSearchFragment: its FavouriteClickListener and MenuItemClickListener inner classes get the
 * row's song. The wrapper views replay taps on the inner icons with performClick, so a tap on
 * either wrapper does the same thing as a tap on its icon. Each bind builds a new PopupMenu, and
 * the fragment's list type decides which menu resource it uses.
 */
package com.cytevia.music.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.ViewHolder;
import com.cytevia.music.ui.local.BaseSearchFragment;

import java.util.List;

public final class LocalMusicAdapter extends SongListAdapter {

    private Activity activity;
    private BaseSearchFragment fragment;

    public LocalMusicAdapter(BaseSearchFragment fragment, List<Music> songs) {
        super(songs);
        this.fragment = fragment;
        // The activity is captured once and is then used to inflate every row and popup menu.
        this.activity = fragment.getActivity();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(activity, R.layout.local_music_music_item, null);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.local_music_title);
            viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.local_music_artist);
            viewHolder.rootView = convertView.findViewById(R.id.local_music_checked);
            viewHolder.coverView = (ImageView) convertView.findViewById(R.id.local_music_favourite);
            viewHolder.selectedView = convertView.findViewById(R.id.local_music_favourite_wrap);
            viewHolder.menuView = (ImageView) convertView.findViewById(R.id.local_music_more);
            viewHolder.divider = convertView.findViewById(R.id.local_music_more_wrap);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Music song = getSong(position);
        viewHolder.titleView.setText(song.title);
        viewHolder.subtitleView.setText(song.artist);
        if (isCurrent(song)) {
            // Rows for the current song get black at alpha 0x20, and every other row gets 0, which
            // is transparent, so recycled rows lose old shading.
            viewHolder.rootView.setBackgroundColor(Color.parseColor("#20000000"));
        } else {
            viewHolder.rootView.setBackgroundColor(0);
        }

        // A favourite value of 0 shows the empty heart, and any other value shows the filled one.
        if (song.favourite == 0) {
            viewHolder.coverView.setImageResource(R.drawable.ic_favorite_border);
        } else {
            viewHolder.coverView.setImageResource(R.drawable.ic_favorite);
        }

        // A new listener is made per bind with this row's song, so a recycled row never favourites
        // the song it showed before.
        viewHolder.coverView.setOnClickListener(fragment.new FavouriteClickListener(song));
        viewHolder.selectedView.setOnClickListener(v -> clickFavourite(viewHolder, v));

        PopupMenu popupMenu = new PopupMenu(activity, viewHolder.menuView);
        // List type 0 uses the local music actions, and any other value uses the playlist actions.
        if (fragment.getListType() == 0) {
            activity.getMenuInflater().inflate(R.menu.local_music_actions, popupMenu.getMenu());
        } else {
            activity.getMenuInflater().inflate(R.menu.local_playlist_music_actions, popupMenu.getMenu());
        }
        popupMenu.setOnMenuItemClickListener(fragment.new MenuItemClickListener(song));

        viewHolder.menuView.setOnClickListener(v -> showPopupMenu(popupMenu, v));

        // The divider field holds the more-button wrapper; a tap on it replays on menuView, which
        // ends in showPopupMenu.
        viewHolder.divider.setOnClickListener(v -> clickMoreButton(viewHolder, v));
        return convertView;
    }

    /**
     * The parameters fit the click lambda, and v is ignored; the click is replayed on coverView so
     * that it reaches the fragment's FavouriteClickListener.
     */
    private static void clickFavourite(ViewHolder viewHolder, View v) {
        viewHolder.coverView.performClick();
    }

    private static void clickMoreButton(ViewHolder viewHolder, View v) {
        viewHolder.menuView.performClick();
    }

    /**
     * The fragment keeps the menu shown, so it can close it with the page.
     */
    private void showPopupMenu(PopupMenu popupMenu, View v) {
        fragment.popupMenu = popupMenu;
        popupMenu.show();
    }
}
