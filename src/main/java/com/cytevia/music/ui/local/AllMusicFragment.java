/*
 * Shows the local library as four child pages under a tab strip, with a search field that filters
 * them. The four page fragments are created once in onCreate and reused by every view. Each view
 * builds a pager over them in the child fragment manager and wires the tabs and the search field.
 * Each text change is passed to all four pages' filter methods; the watcher is removed again in
 * onDestroyView.
 */
package com.cytevia.music.ui.local;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cytevia.music.R;
import com.cytevia.music.adapter.PagesAdapter;
import com.cytevia.music.search.MusicReloadFragment;
import com.cytevia.music.view.TabStripView;

import java.util.Arrays;
import java.util.List;

/**
 * The whole library as four pages (songs, artists, albums, folders) under tabs, with a search
 * field that filters every page.
 */
public final class AllMusicFragment extends MusicReloadFragment {

    /**
     * Tab views in page order; the index of an id here is the pager position it selects.
     */
    private static final int[] TAB_IDS = {R.id.local_tab_songs, R.id.local_tab_artists,
            R.id.local_tab_albums, R.id.local_tab_folders};

    private LocalMusicFragment musicPage;
    private LocalArtistFragment artistPage;
    private LocalAlbumFragment albumPage;
    private LocalFolderFragment folderPage;

    private ViewPager viewPager;
    private EditText searchEdit;
    private TextWatcher filterWatcher;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made once, so a new view finds the same pages in the child fragment manager.
        musicPage = new LocalMusicFragment();
        artistPage = new LocalArtistFragment();
        albumPage = new LocalAlbumFragment();
        folderPage = new LocalFolderFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.local_all_music, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The toolbar's navigation icon leaves the page through goBack.
        toolbar.setNavigationOnClickListener(v -> goBack());

        List<Fragment> pages = Arrays.asList(musicPage, artistPage, albumPage, folderPage);
        viewPager = (ViewPager) view.findViewById(R.id.local_pager);
        // Every page keeps its view, so the filter reaches all of them.
        viewPager.setOffscreenPageLimit(pages.size() - 1);
        // getChildFragmentManager keeps these pages scoped to this fragment, not to the activity.
        viewPager.setAdapter(new PagesAdapter(getChildFragmentManager(), pages));
        ((TabStripView) view.findViewById(R.id.local_tab_strip)).setViewPager(viewPager);
        for (int i = 0; i < TAB_IDS.length; i++) {
            // Copied into a final local so each click lambda captures its own position.
            final int page = i;
            view.findViewById(TAB_IDS[i]).setOnClickListener(v -> viewPager.setCurrentItem(page));
        }

        searchEdit = (EditText) view.findViewById(R.id.local_search_edit);
        filterWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including deletions, so clearing the field calls filter with
                // an empty query.
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // The watcher is kept in a field so the same instance can be removed in onDestroyView.
        searchEdit.addTextChangedListener(filterWatcher);
    }

    private void filter(String query) {
        // All four pages receive the same query string.
        musicPage.filterMusic(query);
        artistPage.filterArtists(query);
        albumPage.filterAlbums(query);
        folderPage.filterFolders(query);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Removing the watcher stops later text changes from reaching the pages after the view is
        // gone.
        searchEdit.removeTextChangedListener(filterWatcher);
    }
}
