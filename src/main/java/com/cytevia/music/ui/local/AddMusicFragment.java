/*
 * Lets the user tick songs from the whole music library and add them to one playlist, whose id
 * comes from the hosting activity's intent extra "_id". After the view is created, a 300 ms
 * delayed post starts MusicLoadTask, which queries and sorts the songs off the main thread and
 * then binds a MusicSelectAdapter. That adapter keeps one boolean per song, parallel to musicList,
 * and both the toolbar's select-all action and the row checkboxes write to that array. Submitting
 * collects the ticked songs in list order, writes them through MusicManager and finishes the
 * activity with RESULT_OK. The fragment is retained, so the list and the ticks survive a recreated
 * view.
 */
package com.cytevia.music.ui.local;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.database.QueryTypes;
import com.cytevia.music.model.Music;
import com.cytevia.music.search.MusicReloadFragment;
import com.cytevia.music.util.SortKeyUtils;
import com.cytevia.music.util.ThemeUtils;
import com.cytevia.music.util.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 向播放列表中添加音乐
 *
 */
public final class AddMusicFragment extends MusicReloadFragment {

    private ListView listView;

    private MusicSelectAdapter musicAdapter;
    /**
     * Sorted songs from the last load, read by the adapter by position; written on the load task's
     * worker thread and null until that load has run.
     */
    private List<Music> musicList;
    private String playlistId;

    private View submitButton;
    private TextView infoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps musicList, musicAdapter and the tick array across a configuration
        // change, and onViewCreated relies on that to skip reloading.
        setRetainInstance(true);
        Intent intent = getActivity().getIntent();
        playlistId = intent.getStringExtra("_id");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.local_playlist_select_song, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.local_listview);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.add_music_playlist));
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_right_action);
        toolbar.getMenu().findItem(R.id.right_action).setTitle(getString(R.string.select_all));
        toolbar.getMenu().findItem(R.id.right_action).setIcon(R.drawable.ic_select_all);
        toolbar.setOnMenuItemClickListener(this::onSelectAllClick);
        submitButton = view.findViewById(R.id.submit_add);
        submitButton.setOnClickListener(this::onSubmitClick);
        infoView = (TextView) view.findViewById(R.id.add_info);
        initViews(view);
        // On the first view nothing is loaded yet, so loading starts after a 300 ms delay. A
        // recreated view reuses the retained adapter and recounts the label from the existing
        // ticks; for example, 4 ticked songs show add_info with 4.
        if (musicList == null || musicAdapter == null) {
            handler.postDelayed(this::loadMusic, 300L);
        } else {
            listView.setAdapter(musicAdapter);
            musicAdapter.refreshSelectedInfo();
        }
    }

    private void onNavigationClick(View view) {
        getActivity().finish();
    }

    private void onSubmitClick(View view) {
        // The adapter is null while the load is still running, so a tap before the list appears
        // does nothing.
        if (musicAdapter != null) {
            ArrayList<Music> musics = musicAdapter.getSelected();
            if (musics.size() > 0) {
                MusicManager.getInstance().addMusicsToPlaylist(getContext(), playlistId, musics);
                ToastUtils.showToast(getContext(), getString(R.string.add_music_success));
                // RESULT_OK tells a caller that started this activity for a result that the
                // playlist changed.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else {
                ToastUtils.showToast(getContext(), getString(R.string.please_select_music));
            }
        }
    }

    private boolean onSelectAllClick(MenuItem item) {
        if (item.getItemId() == R.id.right_action) {
            if (musicAdapter != null) {
                // Toggles between all and none. Only selectAll sets allSelected to true, so after
                // ticking every row by hand the first tap still selects all.
                if (musicAdapter.allSelected) {
                    musicAdapter.selectAll(false);
                } else {
                    musicAdapter.selectAll(true);
                }
            }
        }
        return false;
    }

    private void loadMusic() {
        new MusicLoadTask().execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinds the retained adapter from the ListView that is going away; the next
        // onViewCreated binds it to the new one.
        if (listView != null) {
            listView.setOnItemClickListener(null);
            listView.setAdapter(null);
        }
    }

    /**
     * Reads the enclosing fragment's musicList directly, so it must only be built after a load has
     * set that field.
     */
    final class MusicSelectAdapter extends BaseAdapter {

        boolean[] selected;

        boolean allSelected;

        MusicSelectAdapter() {
            // Sized once from the list, and every index into it is a list position, so the list
            // must keep its size while this adapter is in use.
            selected = new boolean[musicList.size()];
        }

        @Override
        public int getCount() {
            return musicList.size();
        }

        @Override
        public Music getItem(int position) {
            return getMusic(position);
        }

        public Music getMusic(int position) {
            return musicList.get(position);
        }

        /**
         * Walks the tick array in list order, so the result follows the title sort; it is empty
         * when nothing is ticked.
         */
        ArrayList<Music> getSelected() {
            ArrayList<Music> musics = new ArrayList<>();
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    musics.add(getMusic(i));
                }
            }
            return musics;
        }

        final void selectAll(boolean all) {
            // The label is set from the array length rather than by counting; for example, 25
            // songs give add_info with 25.
            if (all) {
                Arrays.fill(selected, true);
                allSelected = true;
                updateSelectedInfo(selected.length);
            } else {
                Arrays.fill(selected, false);
                allSelected = false;
                updateSelectedInfo(0);
            }
            // Redraws the visible rows so their checkboxes match the array.
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MusicViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new MusicViewHolder();
                view = View.inflate(getActivity(), R.layout.local_music_select_music_item, null);
                holder.titleView = (TextView) view.findViewById(R.id.local_music_title);
                holder.artistView = (TextView) view.findViewById(R.id.local_music_artist);
                holder.checkBox = (CheckBox) view.findViewById(R.id.select_checkBox);
                view.setTag(holder);
            } else {
                holder = (MusicViewHolder) convertView.getTag();
                view = convertView;
            }

            Music music = getMusic(position);
            holder.titleView.setText(music.title);
            holder.artistView.setText(music.artist);

            // A recycled row keeps its old checkbox state, so the state is set from the array on
            // every bind.
            if (selected[position]) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            // Listeners are replaced on each bind so that a recycled row acts on its new position.
            // Tapping the row performs a checkbox click, which runs the same toggle.
            view.setOnClickListener(v -> clickCheckBox(holder, v));
            holder.checkBox.setOnClickListener(v -> onCheckChanged(position, holder, v));

            return view;
        }

        private void clickCheckBox(MusicViewHolder holder, View v) {
            holder.checkBox.performClick();
        }

        private void onCheckChanged(int position, MusicViewHolder holder, View v) {
            // The checkbox is set from the array's previous value rather than from its own toggle,
            // which keeps the view and the array in step. Unticking any row clears allSelected.
            if (selected[position]) {
                allSelected = false;
                holder.checkBox.setChecked(false);
            } else {
                holder.checkBox.setChecked(true);
            }
            selected[position] = holder.checkBox.isChecked();
            refreshSelectedInfo();
        }

        /**
         * Recounts the whole array after each single change.
         */
        void refreshSelectedInfo() {
            int count = 0;
            for (boolean select : selected) {
                if (select) {
                    count++;
                }
            }

            updateSelectedInfo(count);
        }
    }

    /**
     * Zero shows the plain add label; any other count is formatted into add_info, so 3 gives
     * add_info with 3.
     */
    private void updateSelectedInfo(int count) {
        if (count == 0) {
            infoView.setText(getString(R.string.add));
        } else {
            infoView.setText(getString(R.string.add_info, count));
        }
    }

    final class MusicLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // A null result is left unsorted; otherwise the list is sorted with the title
            // comparator given "title".
            musicList = MusicManager.getInstance().queryMusic(getContext(), null, QueryTypes.Scope.MUSIC);
            if (musicList != null) {
                Collections.sort(musicList, new SortKeyUtils.TitleComparator("title"));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The fragment may have been detached during the query. Only an attached fragment
            // builds the adapter and binds it.
            if (isAdded()) {
                musicAdapter = new MusicSelectAdapter();
                listView.setAdapter(musicAdapter);
            }
        }
    }

    @Override
    public final void initViews(View view) {
        super.initViews(view);
        ThemeUtils.setViewBackgroundColor(view.findViewById(R.id.navigationBar), ContextCompat.getColor(view.getContext(), R.color.half_transparent));
    }

    static final class MusicViewHolder {
        TextView titleView;
        TextView artistView;
        CheckBox checkBox;
    }
}
