/*
 * Shows the user's playlists and wires their actions: open, add songs, rename and delete. Loading
 * goes through PlaylistLoadTask, which runs after a 300 ms delayed post once the view is created,
 * on reload broadcasts from elsewhere, and when the add-songs activity returns RESULT_OK. Each run
 * takes the manager's playlists list and binds a new PlaylistAdapter. Creating or deleting a
 * playlist redraws the current adapter and then broadcasts a reload tagged "PlaylistFragment",
 * which onReloadReceived skips. The adapter's notifyDataSetChanged also keeps the footer's
 * playlist count current.
 */
package com.cytevia.music.ui.local;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.activity.PlaylistSelectMusicActivity;
import com.cytevia.music.database.DatabaseHelper;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.database.PlaylistDao;
import com.cytevia.music.dialog.CreatePlaylistDialog;
import com.cytevia.music.model.Playlist;
import com.cytevia.music.search.MusicReloadFragment;
import com.cytevia.music.util.MusicActions;
import com.cytevia.music.util.ToastUtils;
import com.cytevia.music.view.AlertDialogs;
import com.cytevia.music.view.ListFooterView;

import java.util.List;

/**
 * Shows the user's playlists with a count footer. Reload broadcasts tagged "PlaylistFragment"
 * come from this screen and are ignored here.
 */
public final class LocalPlaylistFragment extends MusicReloadFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    private PlaylistAdapter playlistAdapter;
    private Toolbar toolbar;
    private ListFooterView countFooter;
    /**
     * The manager's playlist list, read by the adapter by position; null until the first load.
     */
    private List<Playlist> playlists;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.local_playlists, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        countFooter = new ListFooterView(getContext());
        listView = (ListView) view.findViewById(R.id.local_listview);
        listView.setOnItemClickListener(this);
        // A blank spacer and then the count footer, both added as not selectable. Item clicks
        // therefore only reach playlist rows, and their positions match adapter indices.
        listView.addFooterView(new View(getContext()), null, false);
        listView.addFooterView(countFooter, null, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.my_playlist));
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_right_action);
        toolbar.getMenu().findItem(R.id.right_action).setTitle(getString(R.string.create));
        toolbar.getMenu().findItem(R.id.right_action).setIcon(R.drawable.ic_add);
        toolbar.setOnMenuItemClickListener(this::onCreatePlaylistClick);
        handler.postDelayed(this::loadPlaylists, 300L);
    }

    private void onNavigationClick(View view) {
        goBack();
    }

    private boolean onCreatePlaylistClick(MenuItem item) {
        if (item.getItemId() == R.id.right_action) {
            MusicActions.createPlaylist(getContext(), this::refreshPlaylists);
        }
        return false;
    }

    private void refreshPlaylists(String name) {
        // Before the first load there is no adapter; that load shows the new playlist.
        if (playlistAdapter != null) {
            // Redraws the rows and the count footer from the playlists list the adapter already
            // reads.
            playlistAdapter.notifyDataSetChanged();
        }
        // The tag lets other listeners reload while this fragment's onReloadReceived ignores its
        // own broadcast.
        requestReload("PlaylistFragment");
    }

    private void loadPlaylists() {
        // The delayed post can fire after the fragment is detached, and in that case no load
        // starts.
        if (isAdded()) {
            new PlaylistLoadTask().execute();
        }
    }

    @Override
    public final void onReloadReceived(Intent intent) {
        super.onReloadReceived(intent);
        // A broadcast with no "from" extra counts as foreign and triggers a reload.
        if (!"PlaylistFragment".equals(intent.getStringExtra("from"))) {
            new PlaylistLoadTask().execute();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes from the departing views the listeners that point back at this fragment.
        listView.setOnItemClickListener(null);
        listView.setAdapter(null);
        toolbar.setNavigationOnClickListener(null);
        toolbar.setOnMenuItemClickListener(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        // The position is a direct playlist index because the footers are not selectable. The
        // playlist goes into the detail fragment's arguments under "playlist" as a Serializable.
        bundle.putSerializable("playlist", playlistAdapter.getPlaylist(position));
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        fragment.setArguments(bundle);
        notifyFragmentChanged(fragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any RESULT_OK reloads the list.
        if (resultCode == Activity.RESULT_OK) {
            new PlaylistLoadTask().execute();
        }
    }

    /**
     * Reads the fragment's playlists field on every call and keeps no copy, so a list refilled in
     * place shows on the next redraw.
     */
    final class PlaylistAdapter extends BaseAdapter {

        PlaylistAdapter() {
            // Sets the footer count as soon as the adapter exists, before it is bound.
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Every redraw refreshes the footer's plural count; for example, 2 playlists pick the
            // plural form for 2. playlists must be non-null here.
            countFooter.setCountText(R.plurals.local_playlist_num, playlists.size());
        }

        @Override
        public int getCount() {
            return playlists.size();
        }

        @Override
        public Playlist getItem(int position) {
            return getPlaylist(position);
        }

        public Playlist getPlaylist(int position) {
            return playlists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlaylistViewHolder viewHolder;
            View view;
            if (convertView == null) {
                viewHolder = new PlaylistViewHolder();
                view = View.inflate(getContext(), R.layout.local_playlist_item, null);
                viewHolder.nameView = (TextView) view.findViewById(R.id.local_playlist_name);
                viewHolder.countView = (TextView) view.findViewById(R.id.local_playlist_num);
                viewHolder.moreButton = (ImageView) view.findViewById(R.id.local_playlist_more);
                view.setTag(viewHolder);
            } else {
                viewHolder = (PlaylistViewHolder) convertView.getTag();
                view = convertView;
            }

            final Playlist playlist = getPlaylist(position);
            viewHolder.nameView.setText(playlist.name);
            // A plural song count per playlist; for example, size 1 picks the singular form.
            viewHolder.countView.setText(getResources().getQuantityString(
                    R.plurals.local_music_num, playlist.size, playlist.size));

            // A new popup is built on every bind. Its listener takes the playlist at this position
            // when tapped: a reload (the Me page's too) refills the list with new objects in place,
            // so the one bound here may be gone. A recycled row drops the previous row's menu.
            final PopupMenu menu = new PopupMenu(getContext(), viewHolder.moreButton);
            getActivity().getMenuInflater().inflate(R.menu.local_playlist_actions, menu.getMenu());
            menu.setOnMenuItemClickListener(item -> onMenuAction(getPlaylist(position), item));
            viewHolder.moreButton.setOnClickListener(v -> showPlaylistMenu(menu, v));
            return view;
        }

        private void showPlaylistMenu(PopupMenu menu, View v) {
           menu.show();
        }

        private boolean onMenuAction(Playlist playlist, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_add:
                    Intent intent = new Intent(getContext(), PlaylistSelectMusicActivity.class);
                    intent.putExtra("_id", playlist.playlistId);
                    // The playlist id goes in as "_id" with request code 33; the result comes back
                    // through onActivityResult.
                    startActivityForResult(intent, 33);
                    break;
                case R.id.action_modify:
                    // The editor opens with the current name and passes the entered name to
                    // renamePlaylist.
                    new CreatePlaylistDialog(getContext())
                            .showEditor(name -> renamePlaylist(playlist, name), playlist.name);
                    break;
                case R.id.action_delete:
                    // The delete only runs from the dialog's positive button; cancel just closes
                    // the dialog.
                    new AlertDialogs.ThemedAlertBuilder(getContext())
                            .setTitle(getString(R.string.title_delete))
                            .setMessage(playlist.name)
                            .setPositiveButton(R.string.action_ok, (dialog, which)
                                    -> deletePlaylist(playlist, dialog, which))
                            .setNegativeButton(R.string.action_cancel, null)
                            .show();
                    break;
            }
            return false;
        }

        private void renamePlaylist(Playlist playlist, String name) {
            MusicManager musicManager = MusicManager.getInstance();
            Context context = getContext();
            long result;
            // A name that is already taken is flagged with -2 before any database write. That case
            // shows a toast and leaves the playlist unchanged.
            if (musicManager.playlistDao.containsName(name)) {
                result = -2L;
            } else {
                SQLiteDatabase db = DatabaseHelper.getDatabase(context);
                ContentValues contentValues = new ContentValues();
                contentValues.put("name", name);
                // Icon and both dates are written back with their current values, so only the name
                // differs in the updated row.
                contentValues.put("icon", playlist.icon);
                contentValues.put("date_added", playlist.dateAdded);
                contentValues.put("date_modified", playlist.dateModified);
                // update returns the number of rows that matched the _id.
                result = db.update("playlist", contentValues,
                        "_id = ?", new String[]{playlist.playlistId});
                if (result > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Update playlist successfully ").append(playlist.toString());
                }
            }
            if (result == -2) {
                ToastUtils.showToast(getContext(), getString(R.string.existed_same_playlist));
                return;
            }
            // The in-memory object is renamed and the rows are redrawn after any name that is not
            // a duplicate.
            playlist.name = name;
            notifyDataSetChanged();
        }

        private void deletePlaylist(Playlist playlist, DialogInterface dialog, int which) {
            MusicManager manager = MusicManager.getInstance();
            Context context = getContext();
            PlaylistDao playlistDao = manager.playlistDao;
            // Deletes the playlist row by _id. delete returns the count of removed rows, so
            // success means at least one row.
            boolean success = DatabaseHelper.getDatabase(context).delete("playlist",
                    "_id = ?", new String[]{playlist.playlistId}) > 0;
            if (success) {
                // On success the object also leaves the DAO's list; List.remove matches it by
                // equals.
                playlistDao.playlists.remove(playlist);
                new StringBuilder("Delete ").append(playlist.toString()).append(" success");
            } else {
                new StringBuilder("Delete ").append(playlist.toString()).append(" failure");
            }
            String id = playlist.playlistId;
            // The playlist's song entries in playlistDetails are deleted whether or not the
            // playlist row was.
            boolean deleted = DatabaseHelper.getDatabase(context).delete("playlistDetails",
                    "playlistId = ?", new String[]{id}) > 0;
            new StringBuilder("DeleteByPlaylistId ").append(id).append(deleted ? " success" : " failure");
            // Redraws the rows and the footer count, then tells the other screens to reload.
            notifyDataSetChanged();
            requestReload("PlaylistFragment");
            ToastUtils.showToast(getContext(), getString(R.string.music_info_delete_success));
        }
    }

    static final class PlaylistViewHolder {
        TextView nameView;
        TextView countView;
        ImageView moreButton;
    }

    /**
     * Loads the playlists field on the main thread, then builds a new adapter: the DAO refills in
     * place the very list the shown adapter reads, so the refill must not run on another thread.
     */
    final class PlaylistLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Assigned even when the fragment is no longer added; only the binding waits for
            // isAdded.
            playlists = MusicManager.getInstance().getPlaylists(getContext());
            if (isAdded()) {
                if (playlists != null) {
                    // A fresh adapter on each load; its constructor also sets the footer count.
                    playlistAdapter = new PlaylistAdapter();
                    listView.setAdapter(playlistAdapter);
                }
            }
        }
    }
}
