/*
 * Lists local albums with their song counts, filters them by a typed query, and opens the songs of
 * a tapped album. A background task groups the music table by album, and the main thread stores
 * the rows in both albums and allAlbums and binds the adapter. filterAlbums replaces albums with a
 * filtered copy of allAlbums. The adapter and the click handler both read albums, so row positions
 * match the shown list. A load starts on first visibility, and again on each reload broadcast once
 * loaded is set.
 */
package com.cytevia.music.ui.local;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.database.DatabaseHelper;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.database.QueryTypes;
import com.cytevia.music.model.NamedValue;
import com.cytevia.music.search.MusicReloadFragment;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.view.ListFooterView;

import java.util.ArrayList;
import java.util.List;

public final class LocalAlbumFragment extends MusicReloadFragment implements AdapterView.OnItemClickListener {

    ListView          listView;
    ListFooterView    footer;
    /**
     * The list the adapter shows. It is the same object as allAlbums while no filter applies, and
     * a filtered copy otherwise.
     */
    List<NamedValue>  albums;
    AlbumAdapter      adapter;
    /**
     * Every album from the last finished load; each filter starts again from this list.
     */
    List<NamedValue>  allAlbums;
    // The last query typed, applied again to each reload.
    String            query;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.local_list_view, container, false);
        footer = new ListFooterView(getContext());

        listView = (ListView) view.findViewById(R.id.local_listview);
        // Footers sit after the rows and are not selectable, so row positions still index albums
        // directly.
        listView.addFooterView(new View(getContext()), null, false);
        listView.addFooterView(footer, null, false);

        return view;
    }

    @Override
    public final void onFirstVisible() {
        super.onFirstVisible();
        // A new task is built on each call because an AsyncTask instance runs only once;
        // onReloadReceived calls this method again to reload.
        new LoadAlbumsTask().execute();
    }

    @Override
    public final void onReloadReceived(Intent intent) {
        super.onReloadReceived(intent);
        // Starts a reload only when loaded is set; otherwise no task is started here.
        if (loaded) {
            onFirstVisible();
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The check covers a teardown before onCreateView ever set listView.
        if (listView != null) {
            listView.setOnItemClickListener(null);
            listView.setAdapter(null);
        }
    }

    /**
     * Stores the raw query first, so a load still running applies it when it finishes. Returns
     * early when nothing is filtered and the query is empty, or when no load has finished yet.
     * Matching is a case-insensitive substring test on the trimmed query, so "ab" keeps "Abbey
     * Road" but not "Revolver". A whitespace-only query trims to empty and restores allAlbums, and
     * albums with a null name never match.
     */
    public final void filterAlbums(String query) {
        this.query = query;
        if (albums == allAlbums && TextUtils.isEmpty(query)) {
            return;
        }
        if (allAlbums == null) {
            return;
        }
        query = query.trim().toLowerCase();
        if (TextUtils.isEmpty(query)) {
            albums = allAlbums;
        } else {
            List<NamedValue> result = new ArrayList<>();
            for (NamedValue album : allAlbums) {
                if (album.name != null && album.name.toLowerCase().contains(query)) {
                    result.add(album);
                }
            }
            albums = result;
        }
        // The adapter is null until the first load binds it; until then only the fields change,
        // and that bind shows them.
        if (adapter != null) {
            footer.setCountText(R.plurals.local_album_num, albums.size());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        bundle.putString("type", QueryTypes.Scope.ALBUM.name());
        // position indexes albums, the filtered list, so the album sent is the one in the tapped
        // row.
        bundle.putSerializable("album", albums.get(position));
        LocalFragment fragment = new LocalFragment();
        fragment.setArguments(bundle);
        notifyFragmentChanged(fragment);
        AppUtils.hideSoftInput(getActivity());
    }

    static final class AlbumViewHolder {
        TextView title;
        TextView count;
    }

    final class AlbumAdapter extends BaseAdapter {

        @Override
        public final Object getItem(int position) {
            return getAlbum(position);
        }

        @Override
        public final long getItemId(int position) {
            // Ids are plain positions, so the same album gets a different id when the filter
            // changes.
            return position;
        }

        @Override
        public final int getCount() {
            // Reads albums on every call, so notifyDataSetChanged after a filter picks up the new
            // list.
            return albums.size();
        }

        private NamedValue getAlbum(int position) {
            return albums.get(position);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            AlbumViewHolder holder;
            // Recycled rows carry their holder as the tag, so findViewById runs only once for each
            // inflated row.
            if (convertView == null) {
                holder = new AlbumViewHolder();
                convertView = View.inflate(getContext(), R.layout.local_music_album_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.local_music_album);
                holder.count = (TextView) convertView.findViewById(R.id.local_music_album_num);
                convertView.setTag(holder);
            } else {
                holder = (AlbumViewHolder) convertView.getTag();
            }
            NamedValue item = getAlbum(position);
            holder.title.setText(item.name);
            // count is passed twice: once to pick the plural form and once as the format argument.
            holder.count.setText(getResources().getQuantityString(R.plurals.local_music_num,
                    item.count, item.count));
            return convertView;
        }
    }

    final class LoadAlbumsTask extends AsyncTask<Void, Void, List<NamedValue>> {

        @Override
        protected final List<NamedValue> doInBackground(Void... params) {
            MusicManager.getInstance();
            // getContext is null when the fragment is detached by the time the task runs; then no
            // query is made and the result is null.
            Context context = getContext();
            List<NamedValue> result;
            if (context != null) {
                // one row per album together with its number of songs
                String[] columns = {"album", "count(album) as count"};
                // Grouping by album gives one row per distinct album, and count(album) is its song
                // count. For example, three songs tagged "X" give name "X" with count 3.
                Cursor cursor = DatabaseHelper.getDatabase(context).query("music", columns, null, null, "album", null, null);
                if (cursor != null) {
                    result = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        NamedValue album = new NamedValue();
                        album.name = cursor.getString(cursor.getColumnIndex("album"));
                        album.count = cursor.getInt(cursor.getColumnIndex("count"));
                        result.add(album);
                    }
                    cursor.close();
                } else {
                    result = null;
                }
            } else {
                result = null;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(List<NamedValue> result) {
            super.onPostExecute(result);
            // Set here on the main thread, where the shown list reads them. Both fields get the
            // same list, which marks the unfiltered state. A missing context or cursor leaves both
            // null.
            albums = result;
            allAlbums = result;
            // The fields are updated even when the fragment is no longer added, but the list is
            // bound only when the view is still there. The filterAlbums call re-applies the stored
            // query to the fresh data. When the query narrows the list, it overwrites the footer
            // count set just before.
            if (isAdded() && albums != null) {
                adapter = new AlbumAdapter();
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(LocalAlbumFragment.this);
                footer.setCountText(R.plurals.local_album_num, albums.size());
                filterAlbums(query);
            }
        }

    }

}
