package com.cytevia.music.ui.local;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cytevia.music.R;
import com.cytevia.music.adapter.SongListAdapter;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.Playlist;
import com.cytevia.music.search.MusicReloadFragment;
import com.cytevia.music.service.ServiceClient;
import com.cytevia.music.util.MusicActions;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the song list pages: the list view, its songs and adapter, and a client of the playback
 * service. A tap plays the song, handing the player this page's songs first when it holds another
 * list. Rows of LocalMusicAdapter run the favourite and menu listeners below.
 */
public class BaseSearchFragment extends MusicReloadFragment implements AdapterView.OnItemClickListener {

    protected ListView listView;
    protected List<Music> musicList;
    protected SongListAdapter songAdapter;
    /**
     * Identifies the list shown to the player, which answers the id of the list it holds through
     * getPlaylistId().
     */
    protected int playlistId;
    protected ServiceClient musicPlayer;
    /**
     * Sent as "from" with this page's reload broadcasts; one per page, so a page skips only its own.
     */
    protected final String pageTag = getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    /**
     * The playlist this page shows, or null on pages that are not a playlist.
     */
    protected Playlist playlist;
    /**
     * The song menu last opened from a row, kept so it can be closed with the page.
     */
    public PopupMenu popupMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicPlayer = new ServiceClient(getContext());
        musicPlayer.bind(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        musicPlayer.unbind();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissPopupMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Music music = songAdapter.getSong(position);
        songAdapter.setCurrentSong(music);
        if (playlistId != musicPlayer.getPlaylistId()) {
            // A copy, so later filtering or reloading here leaves the player's list alone.
            musicPlayer.setPlaylist(new ArrayList<>(songAdapter.songs), playlistId);
        }
        musicPlayer.playSong(music);
    }

    public final void dismissPopupMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    /**
     * 0 for the plain song menu, 1 for the menu of a song in a playlist.
     */
    public int getListType() {
        return playlist == null ? 0 : 1;
    }

    /**
     * Takes the song at localPosition out of the list shown.
     */
    protected void removeItem(Music music, int localPosition) {
        songAdapter.songs.remove(localPosition);
        songAdapter.notifyDataSetChanged();
    }

    private void sendReload(Music music) {
        Intent intent = new Intent("com.cytevia.music.RELOAD_MUSIC");
        intent.putExtra("from", pageTag);
        intent.putExtra("musicId", music.mediaId);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Toggles the song's favourite mark, saves it and tells the other pages (and a favourites page
     * sending it, through "musicId").
     */
    public final class FavouriteClickListener implements View.OnClickListener {
        private final Music music;

        public FavouriteClickListener(Music music) {
            this.music = music;
        }

        @Override
        public void onClick(View v) {
            music.favourite = music.favourite == 0 ? 1 : 0;
            MusicManager.getInstance().updateMusic(getContext(), music);
            songAdapter.notifyDataSetChanged();
            sendReload(music);
        }
    }

    /**
     * The song menu of a row: ringtone, add to a playlist, share, delete, info with tag editing,
     * and remove from the playlist shown.
     */
    public final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private final Music music;

        public MenuItemClickListener(Music music) {
            this.music = music;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_ringtone:
                    MusicActions.setAsRingtone(getActivity(), music);
                    break;
                case R.id.action_add_to_playlist:
                    MusicActions.showAddToPlaylistDialog(getContext(), music, () -> requestReload(pageTag));
                    break;
                case R.id.action_share:
                    MusicActions.shareMusic(getContext(), music);
                    break;
                case R.id.action_delete:
                    MusicActions.showDeleteDialog(getActivity(), music, this::onDeleted);
                    break;
                case R.id.action_info:
                    MusicActions.showMusicInfoDialog(getContext(), music, this::onEdited);
                    break;
                case R.id.action_remove:
                    MusicActions.showRemoveFromPlaylistDialog(getContext(), playlist, music, this::onRemoved);
                    break;
            }
            return true;
        }

        private void onDeleted() {
            MusicManager.getInstance().deleteMusic(getContext(), music.mediaId);
            onRemoved();
        }

        private void onRemoved() {
            removeItem(music, songAdapter.songs.indexOf(music));
            sendReload(music);
        }

        private void onEdited() {
            MusicManager.getInstance().updateMusic(getContext(), music);
            songAdapter.notifyDataSetChanged();
            sendReload(music);
        }
    }
}
