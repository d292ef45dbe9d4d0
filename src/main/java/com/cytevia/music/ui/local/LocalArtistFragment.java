/*
 * Lists local artists with their song counts, filters them by a typed query, and opens the songs
 * of a tapped artist. A background task groups the music table by artist, and the main thread
 * stores the rows in both artists and allArtists and binds the adapter. filterArtists swaps
 * artists for a filtered copy of allArtists. The adapter and onItemClick both read artists, so
 * positions follow what is shown. A load runs on first visibility, and again on each reload
 * broadcast once loaded is set.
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
import com.cytevia.music.model.NamedPosition;
import com.cytevia.music.search.MusicReloadFragment;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.view.ListFooterView;

import java.util.ArrayList;
import java.util.List;

public final class LocalArtistFragment extends MusicReloadFragment implements AdapterView.OnItemClickListener {

    ListView             listView;
    ListFooterView       footer;
    /**
     * The list the adapter shows. It is the same object as allArtists when no filter applies, and
     * a filtered copy otherwise.
     */
    List<NamedPosition>  artists;
    ArtistAdapter        adapter;
    /**
     * All artists from the last finished load; every filter is computed from this list.
     */
    List<NamedPosition>  allArtists;
    // The last query typed, applied again to each reload.
    String               query;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.local_list_view, container, false);
        footer = new ListFooterView(getContext());

        listView = (ListView) view.findViewById(R.id.local_listview);
        // Both footers come after the rows and are not selectable, so row positions index artists
        // directly.
        listView.addFooterView(new View(getContext()), null, false);
        listView.addFooterView(footer, null, false);

        return view;
    }

    @Override
    public final void onFirstVisible() {
        super.onFirstVisible();
        // Each call builds a fresh task, since an AsyncTask instance can run only once; reloads go
        // through this method too.
        new LoadArtistsTask().execute();
    }

    @Override
    public final void onReloadReceived(Intent intent) {
        super.onReloadReceived(intent);
        // Reloads only once loaded is set; before that, no task is started here.
        if (loaded) {
            onFirstVisible();
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Guards against a teardown that happens before onCreateView has assigned listView.
        if (listView != null) {
            listView.setOnItemClickListener(null);
            listView.setAdapter(null);
        }
    }

    /**
     * Saves the raw query before anything else, so a load still in progress applies it on
     * completion. Returns early when the list is unfiltered and the query is empty, or when
     * nothing has loaded yet. Otherwise it keeps artists whose lowercased name contains the
     * trimmed, lowercased query; "be" keeps "The Beatles" and drops "Queen". A blank query such as
     * "  " restores allArtists, and null names never match.
     */
    public final void filterArtists(String query) {
        this.query = query;
        if (artists == allArtists && TextUtils.isEmpty(query)) {
            return;
        }
        if (allArtists == null) {
            return;
        }
        query = query.trim().toLowerCase();
        if (TextUtils.isEmpty(query)) {
            artists = allArtists;
        } else {
            List<NamedPosition> result = new ArrayList<>();
            for (NamedPosition artist : allArtists) {
                if (artist.name != null && artist.name.toLowerCase().contains(query)) {
                    result.add(artist);
                }
            }
            artists = result;
        }
        // Before the first bind the adapter is null, so only the fields change, and the later bind
        // shows the result.
        if (adapter != null) {
            footer.setCountText(R.plurals.local_artist_num, artists.size());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        bundle.putString("type", QueryTypes.Scope.ARTIST.name());
        // position comes from the list rows, which mirror artists, so it picks the artist
        // currently shown at that row.
        bundle.putSerializable("artist", artists.get(position));
        LocalFragment fragment = new LocalFragment();
        fragment.setArguments(bundle);
        notifyFragmentChanged(fragment);
        AppUtils.hideSoftInput(getActivity());
    }

    static final class ArtistViewHolder {
        TextView title;
        TextView count;
    }

    final class ArtistAdapter extends BaseAdapter {

        @Override
        public final Object getItem(int position) {
            return getArtist(position);
        }

        @Override
        public final long getItemId(int position) {
            // Positions serve as ids, so an artist's id shifts whenever filtering changes its row.
            return position;
        }

        @Override
        public final int getCount() {
            // The count is read fresh from artists, which is why notifyDataSetChanged is enough
            // after filtering.
            return artists.size();
        }

        private NamedPosition getArtist(int position) {
            return artists.get(position);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ArtistViewHolder holder;
            // Views are recycled with their holder stored as the tag, so the child lookups happen
            // only once for each inflated row.
            if (convertView == null) {
                holder = new ArtistViewHolder();
                convertView = View.inflate(getContext(), R.layout.local_music_artist_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.local_artist);
                holder.count = (TextView) convertView.findViewById(R.id.local_artist_song_num);
                convertView.setTag(holder);
            } else {
                holder = (ArtistViewHolder) convertView.getTag();
            }
            NamedPosition item = getArtist(position);
            holder.title.setText(item.name);
            // The first count chooses the plural form, and the second fills the number into it.
            holder.count.setText(getResources().getQuantityString(R.plurals.local_music_num,
                    item.count, item.count));
            return convertView;
        }
    }

    final class LoadArtistsTask extends AsyncTask<Void, Void, List<NamedPosition>> {

        @Override
        protected final List<NamedPosition> doInBackground(Void... params) {
            MusicManager.getInstance();
            // A detached fragment has a null context; no query runs then, and both lists end up
            // null.
            Context context = getContext();
            List<NamedPosition> result;
            if (context != null) {
                // one row per artist together with its number of songs
                String[] columns = {"artist", "count(artist) as count"};
                // Grouping by artist yields one row per distinct artist, with count(artist) as its
                // song count. For example, five songs by "Y" give name "Y" with count 5.
                Cursor cursor = DatabaseHelper.getDatabase(context).query("music", columns, null, null, "artist", null, null);
                if (cursor != null) {
                    result = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        NamedPosition artist = new NamedPosition();
                        artist.name = cursor.getString(cursor.getColumnIndex("artist"));
                        artist.count = cursor.getInt(cursor.getColumnIndex("count"));
                        result.add(artist);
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
        protected final void onPostExecute(List<NamedPosition> result) {
            super.onPostExecute(result);
            // Set here on the main thread, where the shown list reads them. The same list goes
            // into both fields to mark the unfiltered state. A missing context or cursor leaves
            // both null.
            artists = result;
            allArtists = result;
            // The fields change even if the fragment has been removed, but the list is bound only
            // while it is added. The trailing filterArtists call re-applies a query typed during
            // the load, and resets the footer count to the filtered size when the query narrows
            // the list.
            if (isAdded() && artists != null) {
                adapter = new ArtistAdapter();
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(LocalArtistFragment.this);
                footer.setCountText(R.plurals.local_artist_num, artists.size());
                filterArtists(query);
            }
        }

    }

}
