/*
 * Shows a grid of popular artists fetched page by page, and opens SearchDetailFragment with a
 * tapped artist's name, or with no keyword from the search box. loadArtists requests pageSize
 * artists at an offset. onArtistsLoaded replaces the grid contents and counts the page in
 * pageOffset, so the next offset is pageOffset * pageSize. The grid's last cell is drawn as a more
 * button that loads the next page, and pull-to-refresh starts over at offset 0. The loaded artists
 * and page count survive recreation through the saved-state bundle, and the first load waits until
 * the fragment is first visible.
 */
package com.cytevia.music.search;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.model.Link;
import com.cytevia.music.network2.ArtistParser;
import com.cytevia.music.network2.BaseRequest;
import com.cytevia.music.util.LocaleFormatter;
import com.cytevia.music.util.ThemeUtils;
import com.cytevia.music.util.ToastUtils;
import com.cytevia.music.view.AsyncImageView;

import java.util.ArrayList;

public final class SearchFragment extends MusicReloadFragment {

    /**
     * Static, so a value raised for a tall screen stays for every later instance in the process.
     */
    private static int pageSize = 8;
    private int pageOffset = 0;
    private GridView suggestGrid;
    private SwipeRefreshLayout refreshLayout;
    private HotArtistAdapter adapter;
    private ArrayList<Link> hotArtists;
    private BaseRequest<String, ArrayList<Link>> task;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // A 2160 by 1080 pixel screen gives 2.0, above 1.86, so pages hold 11 artists instead of
        // 8.
        float aspectRatio = displayMetrics.heightPixels / ((displayMetrics.widthPixels) * 1.0F);
        // Tall screens show more artists per page
        if(aspectRatio > 1.86F) {
            pageSize = 11;
        }
        return inflater.inflate(R.layout.main_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /**
         * 搜索框
         */
        view.findViewById(R.id.search_tip).setOnClickListener(v -> onSearchBoxClick(v));
        /**
         * 大家都在听
         */
        suggestGrid = (GridView) view.findViewById(R.id.search_suggest);
        suggestGrid.setOnItemClickListener((parent, itemView, position, id) -> onSuggestItemClick(parent, itemView, position, id));
        /**
         * 数据
         */
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeColors(ThemeUtils.getCachedThemeColor(getContext()));
        refreshLayout.setOnRefreshListener(() -> onRefresh());
        /**
         * 是否有此界面数据的缓存
         */
        if(savedInstanceState != null && savedInstanceState.containsKey("hot_artist")){
            // These keys must match the ones written by onSaveInstanceState.
            pageOffset = savedInstanceState.getInt("page_offset");
            hotArtists = (ArrayList<Link>) savedInstanceState.getSerializable("hot_artist");
            if(hotArtists != null) {
                if(adapter == null){
                    adapter = new HotArtistAdapter(getContext());
                    suggestGrid.setAdapter(adapter);
                }
                adapter.addAll(hotArtists);
            }
        }
    }

    private void onSearchBoxClick(View v){
        openSearch(null);
    }

    private void onSuggestItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // Every cell but the last opens a search for that artist's name. With 8 artists per page
        // and pageOffset at 1, the last cell asks for offset 8.
        if (position < parent.getCount() - 1) {
            openSearch(((Link) adapter.getItem(position)).name);
        } else {
            // The last cell loads the next page of artists
            cancelTask();
            loadArtists(pageOffset * pageSize);
        }
    }

    /**
     * Resets the page count so the request starts at offset 0. onArtistsLoaded then raises it to
     * 1.
     */
    private void onRefresh(){
        pageOffset = 0;
        cancelTask();
        loadArtists(pageOffset);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count comes from a resource that can differ per configuration.
        suggestGrid.setNumColumns(getResources().getInteger(R.integer.numColumns));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The offset is written on every save and the artists only once loaded. Restoring depends
        // on the artist entry.
        outState.putInt("page_offset", pageOffset);
        if (hotArtists != null) {
            outState.putSerializable("hot_artist", hotArtists);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        cancelTask();
    }

    private void cancelTask() {
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    protected void onFirstVisible() {
        super.onFirstVisible();
        // Loads only when no artists were restored or loaded before.
        if (hotArtists == null) {
            loadArtists(pageOffset * pageSize);
        }
    }

    /**
     * Shows the spinner and replaces task with a request for pageSize artists starting at offset.
     * onArtistsLoaded treats a null result as a network error.
     */
    private void loadArtists(int offset) {
        refreshLayout.setRefreshing(true);

        task = new ArtistParser();
        task.load(artists -> onArtistsLoaded(artists),
                LocaleFormatter.format("http://tingapi.ting.baidu.com/v1/restserver/ting?from=android&version=5.9.9.1&method=baidu.ting.artist.getList&format=json&order=1&limit=%d&offset=%d", pageSize, offset));
    }

    /**
     * Each page replaces the grid contents instead of adding to it, and hotArtists keeps only that
     * page for saving. On null, the grid and pageOffset are left as they were.
     */
    private void onArtistsLoaded(ArrayList<Link> artists) {
        refreshLayout.setRefreshing(false);
        if (artists != null) {
            hotArtists = artists;
            pageOffset++;
            if (adapter == null) {
                adapter = new HotArtistAdapter(getContext());
                suggestGrid.setAdapter(adapter);
            }
            adapter.clear();
            adapter.addAll(artists);
        } else {
            ToastUtils.showToast(getContext(), getString(R.string.network_error));
        }
    }

    /**
     * A null text reaches SearchDetailFragment as an empty keyword, which focuses its search box
     * instead of searching.
     */
    private void openSearch(String text){
        SearchDetailFragment fragment = new SearchDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("keyword", text);
        fragment.setArguments(bundle);
        notifyFragmentChanged(fragment);
    }

    final class HotArtistAdapter extends ArrayAdapter<Link> {

        HotArtistAdapter(Context context) {
            // No layout resource is given because getView inflates its own item view.
            super(context, -1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled views carry their ViewHolder in the tag, so findViewById runs only when a
            // view is first inflated.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.search_gridview_item, null);
                holder = new ViewHolder();
                holder.picture = (AsyncImageView) convertView.findViewById(R.id.artist_pic);
                holder.name = (TextView) convertView.findViewById(R.id.artist);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The last item is drawn as the more cell, so that artist's own name and picture are
            // not shown.
            if (position == getCount() - 1) {
                holder.name.setVisibility(View.GONE);
                holder.picture.setImageResource(R.drawable.search_hotwords_more);
            } else {
                holder.name.setVisibility(View.VISIBLE);
                Link item = getItem(position);
                holder.name.setText(item.name);
                holder.picture.loadImage(item.url);
            }
            return convertView;
        }
    }

    final static class ViewHolder{
        AsyncImageView picture;
        TextView name;
    }
}
