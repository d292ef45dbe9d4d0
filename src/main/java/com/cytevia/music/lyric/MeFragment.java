/*
 * Runs the "me" page: three entries that open the all-music, favourite and playlist screens, each
 * showing a count. On view creation, and on each reload, StatsLoadTask queries the music library
 * off the main thread, seeds the play history from the library when it is empty, rescans, and
 * returns a MediaCount whose numbers onPostExecute writes to the three text views. When the query
 * finds nothing, the music count shows the scan tip until the scan finishes, and onClick uses that
 * text to refuse opening the song list. The host is told to refresh its navigation bar after every
 * load.
 */
package com.cytevia.music.lyric;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.database.MusicDao;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.database.PlayHistoryDao;
import com.cytevia.music.database.QueryTypes.Scope;
import com.cytevia.music.model.MediaCount;
import com.cytevia.music.model.Music;
import com.cytevia.music.search.MusicReloadFragment;
import com.cytevia.music.ui.local.AllMusicFragment;
import com.cytevia.music.ui.local.FavouriteFragment;
import com.cytevia.music.ui.local.LocalPlaylistFragment;
import com.cytevia.music.util.PermissionUtils;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public final class MeFragment extends MusicReloadFragment implements View.OnClickListener {
    /**
     * Written only by StatsLoadTask; musicNumView's text also serves as the empty-library flag
     * read by onClick.
     */
    TextView musicNumView, favouriteNumView, playlistNumView;
    MeCallback meCallback;

    public interface MeCallback {
        void updateNavigationBar();
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement MeCallback, or attach fails on this cast.
        meCallback = (MeCallback) context;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.main_me, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        musicNumView = (TextView) view.findViewById(R.id.music_num);
        favouriteNumView = (TextView) view.findViewById(R.id.favourite_num);
        playlistNumView = (TextView) view.findViewById(R.id.playlist_num);
        view.findViewById(R.id.my_music_wrap).setOnClickListener(this);
        view.findViewById(R.id.my_favourite_wrap).setOnClickListener(this);
        view.findViewById(R.id.my_music_list_wrap).setOnClickListener(this);
        super.onViewCreated(view, savedInstanceState);

        // Stats load at start only when storage permission is already granted; otherwise they wait
        // for onReloadReceived.
        if (PermissionUtils.hasPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            onReloadReceived(null);
        }
    }

    @Override
    public final void onReloadReceived(Intent intent) {
        super.onReloadReceived(intent);
        new StatsLoadTask().execute(new Void[0]);
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_music_wrap:
                // Matching the scan tip means the library looked empty at the last load, so the
                // tap shows the tip instead of opening the list.
                if (musicNumView.getText().toString().equals(getString(R.string.scan_tips))) {
                    ToastUtils.showToast(getActivity(), getString(R.string.scan_tips));
                    return;
                }
                notifyFragmentChanged(new AllMusicFragment());
                break;
            case R.id.my_favourite_wrap:
                notifyFragmentChanged(new FavouriteFragment());
                break;
            case R.id.my_music_list_wrap:
                notifyFragmentChanged(new LocalPlaylistFragment());
                break;
        }
    }

    /**
     * Raw AsyncTask: params and progress are empty Void arrays, and the result is a MediaCount
     * passed as Object.
     */
    final class StatsLoadTask extends AsyncTask {
        // Taken when the task is made: by the time doInBackground runs the fragment may be
        // detached and its own context null.
        private final Context context = getContext().getApplicationContext();

        @Override
        protected final void onProgressUpdate(Object[] values) {
            super.onProgressUpdate((Void[]) values);
            // getString needs the fragment attached, so the tip is skipped if it was detached
            // meanwhile.
            if (isAdded()) {
                musicNumView.setText(getString(R.string.scan_tips));
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            MusicManager musicManager = MusicManager.getInstance();
            MusicDao musicDao = musicManager.musicDao;
            List<Music> musicList = musicDao.queryMusic(context, null, Scope.MUSIC);
            MediaCount result = new MediaCount();
            // Counts from the query are kept only for a non-empty library.
            if (musicList.size() > 0) {
                result.count = musicList.size();
                result.favouriteCount = musicDao.favouriteCount;
                MusicManager.getInstance();
                // With no play history, the whole library becomes the history and its first song
                // the saved play item; the size check above keeps get(0) in range.
                if (PlayHistoryDao.getPlayHistory(context).musics.size() == 0) {
                    List<Music> items = new ArrayList<>(musicList);
                    MusicManager.getInstance();
                    MusicManager.savePlayHistory(context, items);
                    SettingPrefs.saveString(context, "play_item_id", items.get(0).mediaId);
                }
            }

            if (result.count == 0) {
                // Empty library: the scan tip is shown first, then the scan's result becomes the
                // count, while the favourite and playlist counts stay as MediaCount starts them.
                publishProgress(new Void[0]);
                result.count = musicManager.scanMusic(context);
            } else {
                // The scan result replaces the queried count in both branches. Playlists are
                // counted in onPostExecute: loading them refills the shared list that a shown
                // playlist page reads on the main thread.
                result.count = musicManager.scanMusic(context);
                result.playlistCount = -1;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object stats) {
            MediaCount result = (MediaCount) stats;
            super.onPostExecute(result);
            // Example: a non-empty library comes back with -1 here, so the playlists are loaded
            // and counted on the main thread; an empty one keeps its initial value.
            if (result.playlistCount == -1) {
                result.playlistCount = MusicManager.getInstance().getPlaylists(context).size();
            }
            meCallback.updateNavigationBar();
            musicNumView.setText(String.valueOf(result.count));
            favouriteNumView.setText(String.valueOf(result.favouriteCount));
            playlistNumView.setText(String.valueOf(result.playlistCount));
        }
    }
}
