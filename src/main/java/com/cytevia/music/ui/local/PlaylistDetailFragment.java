/*
 * Shows the songs of one playlist, passed as the "playlist" argument. onCreateView reads the
 * playlist and sets up the toolbar. Each reload broadcast that this page did not send starts
 * LoadPlaylistTask, which reads the playlist's song ids off the main thread, keeps the library
 * songs with those ids, and hands them to refreshList on the main thread to sort and show. The
 * first load comes from BaseLocalFragment.onViewCreated, whose intent carries no "from". Setting
 * the inherited playlist field makes getListType return 1, so rows open the playlist song menu.
 */
package com.cytevia.music.ui.local;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytevia.music.R;
import com.cytevia.music.database.DatabaseHelper;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.database.QueryTypes;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.Playlist;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The songs of one playlist, the "playlist" argument, with the playlist song menu: its remove
 * takes a song out of this playlist only.
 */
public final class PlaylistDetailFragment extends BaseLocalFragment {

    private Toolbar toolbar;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.local_playlist_detail, container, false);
        // The playlist has to be set here, before onViewCreated, because the first load started
        // there reads playlist.playlistId.
        playlist = (Playlist) getArguments().getSerializable("playlist");
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(playlist.name);
        toolbar.setNavigationOnClickListener(v -> goBack());
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Clears the listener so the toolbar no longer holds the lambda, and through it this
        // fragment, once the view is gone.
        toolbar.setNavigationOnClickListener(null);
    }

    @Override
    public final void onReloadReceived(Intent intent) {
        super.onReloadReceived(intent);
        // Reloads sent by this page are skipped; it has already updated its list.
        if (!pageTag.equals(intent.getStringExtra("from"))) {
            new LoadPlaylistTask().execute();
        }
    }

    /**
     * Keeps the library songs whose ids the playlist holds, in the saved sort order.
     */
    final class LoadPlaylistTask extends AsyncTask<Void, Void, List<Music>> {

        @Override
        protected List<Music> doInBackground(Void... params) {
            Context context = getContext();
            List<Music> songs = new ArrayList<>();
            // getContext() is null after the fragment is detached. An empty list is then returned,
            // and onPostExecute drops it because isAdded() is false.
            if (context == null) {
                return songs;
            }
            // A set gives quick lookups. A song listed twice in the playlist still appears once,
            // because the result is built from the library list.
            Set<String> ids = new HashSet<>();
            Cursor cursor = DatabaseHelper.getDatabase(context).rawQuery("SELECT music._id FROM music"
                            + " JOIN playlistDetails ON music._id = playlistDetails.musicId"
                            + " WHERE playlistDetails.playlistId = ?", new String[]{playlist.playlistId});
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
            cursor.close();
            // Songs keep the library query's order here; refreshList sorts them by the saved order
            // afterwards.
            for (Music music : MusicManager.getInstance().queryMusic(context, null, QueryTypes.Scope.MUSIC)) {
                if (ids.contains(music.mediaId)) {
                    songs.add(music);
                }
            }
            return songs;
        }

        @Override
        protected void onPostExecute(List<Music> songs) {
            // The task can finish after the page has gone, so the list is replaced only while the
            // page is still added. Unlike the base LoadMusicTask, refreshList shows all songs and
            // does not apply the last search text again.
            if (isAdded()) {
                musicList = songs;
                refreshList();
            }
        }
    }
}
