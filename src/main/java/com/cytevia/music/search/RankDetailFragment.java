/*
 * Shows the songs of one chart, chosen by the bill_id and name arguments, filled from a network
 * request or from songs kept in the saved state. A fresh view posts a load 300 ms later on the
 * inherited handler, and pull-to-refresh starts another. A non-empty result disables refresh, is
 * appended to musicList and replaces the adapter. Destroying the view clears the refresh listener
 * and cancels the request. playlistId is derived from the first list loaded and then kept.
 */
package com.cytevia.music.search;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cytevia.music.R;
import com.cytevia.music.adapter.SearchResultAdapter;
import com.cytevia.music.model.Music;
import com.cytevia.music.network2.BaseRequest;
import com.cytevia.music.network2.SongListParser;
import com.cytevia.music.ui.local.BaseSearchFragment;
import com.cytevia.music.util.LocaleFormatter;
import com.cytevia.music.util.ThemeUtils;
import com.cytevia.music.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 榜单详情
 */
public final class RankDetailFragment extends BaseSearchFragment {
    private String title;
    private int billId;
    private SwipeRefreshLayout refreshLayout;

    private BaseRequest<String, List<Music>> request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicList = new ArrayList<>();
        initArguments();
        musicList = new ArrayList<>();
    }

    private void initArguments() {
        Bundle args = getArguments();
        // getArguments() must be non-null, as RankFragment sets it; a missing bill_id reads as 0.
        billId = args.getInt("bill_id");
        title = args.getString("name");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(null);
        }
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container) {
        return inflater.inflate(R.layout.fragment_rank_detail, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        listView = (ListView) view.findViewById(R.id.local_listview);
        listView.setOnItemClickListener(this);
        initViews(view);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
        refreshLayout.setColorSchemeColors(ThemeUtils.getCachedThemeColor(getActivity()));
        refreshLayout.setOnRefreshListener(this::requestSongs);

        boolean loadedData = false;
        // Restored songs skip the network: refresh is turned off and the adapter is built from the
        // saved list.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("key_songs")) {
                musicList = (ArrayList) savedInstanceState.getSerializable("key_songs");
                if (musicList != null) {
                    loadedData = true;
                    refreshLayout.setEnabled(false);
                    // playlistId is set only while it is still 0, and a nonzero value is kept.
                    if (playlistId == 0) {
                        playlistId = musicList.hashCode();
                    }
                    songAdapter = new SearchResultAdapter(getContext(), musicList);
                    listView.setAdapter(songAdapter);
                }
            }
        }

        if (!loadedData) {
            // The 300 ms delayed load is dropped if the view is destroyed first, because the
            // handler's queue is cleared then.
            handler.postDelayed(this::requestSongs, 300);
        }
    }

    private void onNavigateBack(View v) {
        refreshLayout.setRefreshing(false);
        goBack();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty list is saved, so recreating the fragment with no songs triggers a new
        // load.
        if (musicList.size() > 0) {
            outState.putSerializable("key_songs", (ArrayList) musicList);
        }
    }

    private void requestSongs() {
        refreshLayout.setRefreshing(true);
        // billId fills the type parameter, e.g. bill 2 gives type=2.
        String url = LocaleFormatter.format("http://tingapi.ting.baidu.com/v1/restserver/ting?from=android&version=5.9.9.1&method=baidu.ting.billboard.billList&format=json&type=%d", billId);
        // A request runs once, so each load makes its own.
        request = new SongListParser();
        request.load(this::onSongsLoaded, url);
    }

    private void onSongsLoaded(List response) {
        // The result is dropped when isAdded() returns false.
        if (!isAdded()) {
            return;
        }
        refreshLayout.setRefreshing(false);
        if (response != null && response.size() > 0) {
            refreshLayout.setEnabled(false);
            // Songs are appended rather than replacing the list; refresh is disabled after this,
            // which stops further pulls from adding more.
            musicList.addAll(response);
            if (playlistId == 0) {
                // Bitwise OR of the list hash and the chart id, e.g. a hash of 16 with billId 2
                // gives 18; this runs only while playlistId is still 0.
                playlistId = (response.hashCode() | billId);
            }
            songAdapter = new SearchResultAdapter(getContext(), musicList);
            listView.setAdapter(songAdapter);
        } else {
            // A null or empty response both show the network-error toast, and refresh stays
            // enabled so the user can pull again.
            ToastUtils.showToast(getContext(), getString(R.string.network_error));
        }
    }
}
