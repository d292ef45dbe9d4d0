package com.cytevia.music.ui.local;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.cytevia.music.R;
import com.cytevia.music.adapter.LocalMusicAdapter;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.database.QueryTypes;
import com.cytevia.music.model.Music;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.SortKeyUtils;
import com.cytevia.music.view.ListFooterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the local song lists (one artist, album or folder; all songs; favourites). The layout
 * holds local_listview. Songs load in onReloadReceived, which also runs once when the view is
 * created, and are sorted by the saved musicOrderName; filterMusic shows the matching ones and
 * resetList all of them again.
 */
public class BaseLocalFragment extends BaseSearchFragment {

    /**
     * local_favourite_image_big of the page's layout.
     */
    protected ImageView favouriteImage;
    private ListFooterView footer;
    // The last query typed, applied again to each reload.
    private String query = "";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.local_listview);
        footer = new ListFooterView(getContext());
        listView.addFooterView(footer, null, false);
        musicList = new ArrayList<>();
        songAdapter = new LocalMusicAdapter(this, musicList);
        // The footer counts the songs shown.
        songAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                footer.setCountText(R.plurals.local_music_num, songAdapter.getCount());
            }
        });
        listView.setAdapter(songAdapter);
        listView.setOnItemClickListener(this);
        // A reload without "from" makes the page load its songs.
        onReloadReceived(new Intent("com.cytevia.music.RELOAD_MUSIC"));
    }

    public final void loadMusic(String key, QueryTypes.Scope scope) {
        new LoadMusicTask(key, scope).execute();
    }

    /**
     * Sorts the songs again by the saved order and shows them all.
     */
    public final void refreshList() {
        Collections.sort(musicList, new SortKeyUtils.TitleComparator(SettingPrefs.getMusicOrderName(getContext())));
        resetList();
    }

    /**
     * Shows every loaded song again after a filter.
     */
    public final void resetList() {
        if (songAdapter == null) {
            return;
        }
        songAdapter.songs = musicList;
        playlistId = musicList.hashCode();
        songAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the songs whose title or artist contains the text, ignoring case; blank text shows all.
     */
    public final void filterMusic(String query) {
        this.query = query;
        if (songAdapter == null) {
            return;
        }
        query = query.trim().toLowerCase();
        if (TextUtils.isEmpty(query)) {
            resetList();
            return;
        }
        List<Music> result = new ArrayList<>();
        for (Music music : musicList) {
            if (contains(music.title, query) || contains(music.artist, query)) {
                result.add(music);
            }
        }
        songAdapter.songs = result;
        playlistId = result.hashCode();
        songAdapter.notifyDataSetChanged();
    }

    private static boolean contains(String value, String query) {
        return value != null && value.toLowerCase().contains(query);
    }

    /**
     * Queries the songs off the main thread and sorts them there; the page shows them if still
     * added.
     */
    final class LoadMusicTask extends AsyncTask<Void, Void, List<Music>> {
        private final String key;
        private final QueryTypes.Scope scope;

        LoadMusicTask(String key, QueryTypes.Scope scope) {
            this.key = key;
            this.scope = scope;
        }

        @Override
        protected List<Music> doInBackground(Void... params) {
            Context context = getContext();
            List<Music> songs = MusicManager.getInstance().queryMusic(context, key, scope);
            if (context != null) {
                Collections.sort(songs, new SortKeyUtils.TitleComparator(SettingPrefs.getMusicOrderName(context)));
            }
            return songs;
        }

        @Override
        protected void onPostExecute(List<Music> songs) {
            if (isAdded()) {
                musicList = songs;
                filterMusic(query);
            }
        }
    }
}
