/*
 * Lists scanned music folders with song count and path, filters them by name, and opens the songs
 * of a tapped folder. A background task turns the folder map from MusicDao into an array, and the
 * main thread stores it in both folders and allFolders and binds the adapter. filterFolders
 * replaces folders with a filtered array built from allFolders. The adapter and onItemClick both
 * index folders. A load runs on first visibility, and again on each reload broadcast once loaded
 * is set.
 */
package com.cytevia.music.ui.local;

import android.content.Intent;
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
import com.cytevia.music.database.MusicDao;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.database.QueryTypes;
import com.cytevia.music.model.ScanResult;
import com.cytevia.music.search.MusicReloadFragment;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.view.ListFooterView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public final class LocalFolderFragment extends MusicReloadFragment implements AdapterView.OnItemClickListener {

    private ListView          listView;
    private ListFooterView    footer;
    /**
     * The array the adapter shows. It is the same array as allFolders while unfiltered, and a new
     * filtered array otherwise.
     */
    private ScanResult[]  folders;
    private FolderAdapter     adapter;
    /**
     * Every folder from the last successful load; filters always start from here.
     */
    private ScanResult[]  allFolders;
    // The last query typed, applied again to each reload.
    private String        query;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.local_music_folder, container, false);
        footer = new ListFooterView(getContext());

        listView = (ListView) view.findViewById(R.id.local_listview);
        // Footers follow the rows and are not selectable, so row positions index folders directly.
        listView.addFooterView(new View(getContext()), null, false);
        listView.addFooterView(footer, null, false);

        return view;
    }

    @Override
    public final void onFirstVisible() {
        super.onFirstVisible();
        // A new task each time, since an AsyncTask runs only once; reload broadcasts reach this
        // method too.
        new LoadFoldersTask().execute();
    }

    @Override
    public final void onReloadReceived(Intent intent) {
        super.onReloadReceived(intent);
        // Reloads only when loaded is set; otherwise nothing is started here.
        if (loaded) {
            onFirstVisible();
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Covers a teardown before onCreateView assigned listView.
        if (listView != null) {
            listView.setOnItemClickListener(null);
            listView.setAdapter(null);
        }
    }

    /**
     * Records the raw query first, so a running load applies it when done. Returns early when
     * unfiltered with an empty query, or when nothing has loaded. Otherwise it keeps the folders
     * whose lowercased name contains the trimmed, lowercased query; "mus" keeps "Music" and drops
     * "Downloads". A blank query restores allFolders. The filtered list is copied into a new array
     * of its exact size.
     */
    public final void filterFolders(String query) {
        this.query = query;
        if (folders == allFolders && TextUtils.isEmpty(query)) {
            return;
        }
        if (allFolders == null) {
            return;
        }
        query = query.trim().toLowerCase();
        if (TextUtils.isEmpty(query)) {
            folders = allFolders;
        } else {
            List<ScanResult> result = new ArrayList<>();
            for (ScanResult folder : allFolders) {
                if (folder.name.toLowerCase().contains(query)) {
                    result.add(folder);
                }
            }
            folders = result.toArray(new ScanResult[result.size()]);
        }
        // With no adapter yet, only the arrays change, and the first bind shows them.
        if (adapter != null) {
            footer.setCountText(R.plurals.local_folder_num, folders.length);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        bundle.putString("type", QueryTypes.Scope.FOLDER.name());
        // position indexes the filtered folders array, matching the tapped row.
        bundle.putSerializable("folder", folders[position]);
        LocalFragment fragment = new LocalFragment();
        fragment.setArguments(bundle);
        notifyFragmentChanged(fragment);
        AppUtils.hideSoftInput(getActivity());
    }

    static final class FolderViewHolder {
        TextView title;
        TextView songCount;
        TextView path;
    }

    final class FolderAdapter extends BaseAdapter {

        @Override
        public final Object getItem(int position) {
            return getFolder(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getCount() {
            // Reads folders.length on each call, so a filtered array shows after
            // notifyDataSetChanged.
            return folders.length;
        }

        private ScanResult getFolder(int position) {
            return folders[position];
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            FolderViewHolder holder;
            if (convertView == null) {
                holder = new FolderViewHolder();
                convertView = View.inflate(getContext(), R.layout.local_music_folder_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.local_music_folder);
                holder.songCount = (TextView) convertView.findViewById(R.id.local_music_folder_songs);
                holder.path = (TextView) convertView.findViewById(R.id.local_music_folder_path);
                convertView.setTag(holder);
            } else {
                holder = (FolderViewHolder) convertView.getTag();
            }
            ScanResult item = getFolder(position);
            holder.title.setText(item.name);
            holder.songCount.setText(getResources().getQuantityString(R.plurals.local_music_num,
                    item.count, item.count));
            holder.path.setText(item.path);
            return convertView;
        }
    }

    final class LoadFoldersTask extends AsyncTask<Void, Void, ScanResult[]> {

        @Override
        protected final ScanResult[] doInBackground(Void... params) {
            MusicManager.getInstance();
            // The map's values become the folders. HashMap gives no defined order, so the row
            // order is whatever its iteration yields.
            HashMap<String, ScanResult> resultMap = MusicDao.getFolders(getContext());
            if (resultMap != null) {
                Collection<ScanResult> result = resultMap.values();
                return result.toArray(new ScanResult[result.size()]);
            }
            return null;
        }

        @Override
        protected final void onPostExecute(ScanResult[] result) {
            super.onPostExecute(result);
            // Set here on the main thread, where the shown list reads them. On a null map both
            // arrays keep what an earlier load put there, or stay null on the first load.
            if (result != null) {
                folders = result;
                allFolders = folders;
            }
            // Rebinding runs whenever folders is non-null, including after a null result while
            // earlier data remains. filterFolders then re-applies the stored query, and when that
            // query narrows the list it overwrites the footer count set just above.
            if (isAdded() && folders != null) {
                adapter = new FolderAdapter();
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(LocalFolderFragment.this);
                footer.setCountText(R.plurals.local_folder_num, folders.length);
                filterFolders(query);
            }
        }

    }

}
