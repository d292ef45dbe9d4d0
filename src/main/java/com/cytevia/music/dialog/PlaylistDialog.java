/*
 * Shows the player's current queue as a full-width dialog anchored to the bottom, where rows can
 * be played, deleted or dragged to new positions. The dialog reads the list object from
 * ServiceClient.getPlaylist and reorders that same list in place on drop, while deletes go through
 * removeSong. A PlaybackAdapter listener moves the highlight when the song changes and redraws
 * when the cover changes. Listeners and the adapter are set only when the queue is non-null.
 * unregisterListeners runs on both dismiss and detach.
 */
package com.cytevia.music.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.model.ArtistImages;
import com.cytevia.music.model.Music;
import com.cytevia.music.service.NowPlaying;
import com.cytevia.music.service.PlaybackAdapter;
import com.cytevia.music.service.ServiceClient;
import com.cytevia.music.util.ThemeUtils;
import com.cytevia.music.view.DragDropListView;

import java.util.List;

/**
 * 查看正在播放歌单
 */
public final class PlaylistDialog extends Dialog implements AdapterView.OnItemClickListener {
    private TextView titleView;
    private BaseAdapter adapter;
    private List<Music> playlist;
    private String playingMusicId;
    private DragDropListView listView;
    private ServiceClient playerService;
    /**
     * onSongChanged stores the new playing id and redraws so the highlight follows it;
     * onCoverChanged redraws so the playing row picks up the new bitmap.
     */
    private PlaybackAdapter playerListener = new PlaybackAdapter() {
        @Override
        public void onSongChanged(Music music, boolean songUpdated) {
            playingMusicId = music.mediaId;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCoverChanged(String artist) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    public PlaylistDialog(Context context, ServiceClient client) {
        super(context, R.style.MediaQueueStyle);
        Window window = getWindow();
        if (window != null) {
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            window.setAttributes(params);
        }
        playerService = client;
        // With a null queue no adapter or listener is installed, the title keeps its layout text
        // and the list stays empty.
        playlist = playerService.getPlaylist();
        // When nothing is playing, playingMusicId stays null, so mediaId.equals never matches and
        // no row is highlighted.
        if (playerService.getCurrentSong() != null) {
            playingMusicId = playerService.getCurrentSong().mediaId;
        }
        setContentView(R.layout.dialog_playlist);
        listView = (DragDropListView) findViewById(R.id.playlist_listview);
        listView.setOnItemClickListener(this);

        titleView = (TextView) findViewById(R.id.dialog_title);
        ImageButton closeButton = (ImageButton) findViewById(R.id.playlist_close_btn);
        closeButton.setOnClickListener(this::onCloseClick);
        setOnDismissListener(this::onDismiss);

        if (playlist != null) {
            playerService.addListener(playerListener);
            adapter = new PlaylistAdapter();
            listView.setAdapter(adapter);
            // Scrolls so the playing row sits about two rows below the top, e.g. current index 5
            // selects row 3.
            listView.setSelection(playerService.getCurrentIndex() - 2);
            // Rows are dragged by their right end, one row height wide.
            listView.setDropListener(dragListener);
            listView.setItemHeight(getContext().getResources().getDimensionPixelSize(R.dimen.drop_list_item_height));
            updateTitle();
        }
    }

    /**
     * Both this and the dismiss listener call unregisterListeners, so it can run twice for one
     * dialog.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterListeners();
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onDismiss(DialogInterface dialog) {
        unregisterListeners();
    }

    /**
     * Shows the queue size through a format string, e.g. 12 songs pass 12; a null queue passes 0.
     */
    private void updateTitle() {
        titleView.setText(getContext().getString(R.string.music_playlist,
                playlist == null ? 0 : playlist.size()));
    }

    /**
     * Removes the service listener and clears the list view's click, drop and adapter references
     * so none of them reach this dialog afterwards.
     */
    private void unregisterListeners() {
        if (playerService != null) {
            playerService.removeListener(playerListener);
        }
        if (listView != null) {
            listView.setOnItemClickListener(null);
            listView.setDropListener(null);
            listView.setAdapter(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map directly into the queue, since the adapter's rows are the list in order.
        playerService.playSong(((PlaylistAdapter) adapter).getMusic(position));
    }

    /**
     * Reads the queue list on every call, so any change to it appears after notifyDataSetChanged.
     */
    final class PlaylistAdapter extends BaseAdapter {
        int normalColor;
        int secondaryColor;

        /**
         * Colors are resolved once per adapter; the theme color for the playing row is looked up
         * on each bind.
         */
        private PlaylistAdapter() {
            normalColor = ContextCompat.getColor(getContext(), R.color.white);
            secondaryColor = ContextCompat.getColor(getContext(), R.color.half_white);
        }

        @Override
        public int getCount() {
            return playlist.size();
        }

        public Music getMusic(int position) {
            return playlist.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getMusic(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlaylistViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new PlaylistViewHolder();
                view = View.inflate(getContext(), R.layout.dialog_playlist_item, null);
                holder.indexView = (TextView) view.findViewById(R.id.playlist_index);
                holder.coverView = (ImageView) view.findViewById(R.id.playlist_artist_cover);
                holder.playingIcon = (ImageView) view.findViewById(R.id.playlist_artist_default);
                holder.titleView = (TextView) view.findViewById(R.id.playlist_item_title);
                holder.artistView = (TextView) view.findViewById(R.id.playlist_item_artist);
                holder.contentLayout = (RelativeLayout) view.findViewById(R.id.card_content);
                holder.deleteButton = (ImageButton) view.findViewById(R.id.playlist_delete_icon);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (PlaylistViewHolder) view.getTag();
            }

            Music music = getMusic(position);
            // Shows a one-based index, so position 0 displays "1".
            holder.indexView.setText(position + 1 + "");
            holder.titleView.setText(music.title);
            holder.artistView.setText(music.artist);

            // Rows are recycled, so each branch sets every view it changes: ordinary rows show the
            // index in white tones, and the playing row uses the theme color, a translucent dark
            // background and the playing icon in place of the index.
            if (!music.mediaId.equals(playingMusicId)) {
                holder.titleView.setTextColor(normalColor);
                holder.artistView.setTextColor(secondaryColor);
                holder.contentLayout.setBackgroundColor(Color.TRANSPARENT);
                holder.indexView.setVisibility(View.VISIBLE);
                holder.playingIcon.setVisibility(View.GONE);
                holder.coverView.setVisibility(View.GONE);
            } else {
                int themeColor = ThemeUtils.getCachedThemeColor(getContext());
                holder.titleView.setTextColor(themeColor);
                holder.artistView.setTextColor(themeColor);
                holder.contentLayout.setBackgroundColor(Color.parseColor("#20000000"));
                holder.indexView.setVisibility(View.GONE);
                holder.playingIcon.setVisibility(View.VISIBLE);
                ArtistImages artistImages = NowPlaying.getInstance().getCurrent();
                // The cover appears only when NowPlaying has a small bitmap for the current song.
                if (artistImages != null && artistImages.smallBitmap != null) {
                    holder.coverView.setVisibility(View.VISIBLE);
                    holder.coverView.setImageBitmap(artistImages.smallBitmap);
                }
            }

            // The click listener is set on every bind so it captures the Music of this position,
            // not the one a recycled view showed before.
            holder.deleteButton.setOnClickListener((v) -> onDeleteClick(music, v));
            return view;
        }

        /**
         * After removeSong, the title count and rows are re-read from the queue list.
         */
        private void onDeleteClick(Music music, View v) {
            playerService.removeSong(music);
            updateTitle();
            notifyDataSetChanged();
        }
    }

    static final class PlaylistViewHolder {
        TextView indexView;
        ImageView coverView;
        ImageView playingIcon;
        TextView titleView;
        TextView artistView;
        RelativeLayout contentLayout;
        ImageButton deleteButton;
    }

    /**
     * Moves a row in place, e.g. [A,B,C,D,E] with from 1 and to 3: removing B gives [A,C,D,E], and
     * inserting at 3 gives [A,C,D,B,E]. The list then redraws.
     */
    private final DragDropListView.OnDropListener dragListener =
            (from, to) -> {
                Music music = playlist.get(from);
                playlist.remove(from);
                playlist.add(to, music);
                adapter.notifyDataSetChanged();
            };
}
