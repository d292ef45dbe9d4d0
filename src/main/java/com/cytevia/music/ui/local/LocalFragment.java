/*
 * Builds a toolbar with a collapsible song search, a sort entry and a scan entry, and reads the
 * page title and query key from the fragment arguments. Typing filters the list through
 * filterMusic; closing the search or destroying the view resets it. Sorting refreshes this list
 * directly and then requests a reload tagged with this page's tag, while reloads from other tags
 * reload this page with the stored key and scope.
 */
package com.cytevia.music.ui.local;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cytevia.music.R;
import com.cytevia.music.activity.scan.ScanActivity;
import com.cytevia.music.database.QueryTypes.Scope;
import com.cytevia.music.model.NamedPosition;
import com.cytevia.music.model.NamedValue;
import com.cytevia.music.model.ScanResult;
import com.cytevia.music.util.MusicActions;

/**
 * Song list for one artist, album or folder, picked by the "type" argument. key is what is
 * handed to loadMusic, and for folders it differs from the toolbar text.
 */
public final class LocalFragment extends BaseLocalFragment {
    private Toolbar toolbar;
    private SearchView searchView;

    private String key;
    private Scope type;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.local_second_music, container, false);
        favouriteImage = (ImageView) view.findViewById(R.id.local_favourite_image_big);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.local_menu_items);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        toolbar.setOnMenuItemClickListener(item -> onMenuItemClick(item));

        searchView = (SearchView) toolbar.getMenu().findItem(R.id.local_action_search).getActionView();
        // Starts collapsed, so the navigation button at first means going back.
        searchView.onActionViewCollapsed();
        searchView.setQueryHint(getString(R.string.local_search_song_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextChange(String s) {
                filterMusic(s);
                // true marks the change as handled; filtering runs on every keystroke.
                return true;
            }

            @Override
            public final boolean onQueryTextSubmit(String s) {
                // false leaves a submitted query to the SearchView's default handling, since
                // filtering already ran while typing.
                return false;
            }
        });
        searchView.findViewById(R.id.search_close_btn).setOnClickListener(v -> onSearchClose(v));

        Bundle args = getArguments();
        // "type" must name a Scope constant, or valueOf throws; the matching Serializable argument
        // must also be present.
        type = Scope.valueOf(args.getString("type"));
        String value = "";
        switch (type) {
            case ARTIST:
                value = ((NamedPosition) args.getSerializable("artist")).name;
                key = value;
                break;
            case ALBUM:
                // Concatenating "" turns a null album name into the text "null" rather than a null
                // title.
                value = ((NamedValue) args.getSerializable("album")).name + "";
                key = value;
                break;
            case FOLDER:
                ScanResult folder = (ScanResult) args.getSerializable("folder");
                // Folders are queried by path but titled by name.
                key = folder.path;
                value = folder.name;
                break;
            // Any other scope leaves the toolbar text empty and key null.
            default:
                break;
        }
        toolbar.setTitle(value);
        return view;
    }

    private void onNavigationClick(View v) {
        // Back first collapses an open search and leaves the page only when the search is already
        // closed.
        if (!searchView.isIconified()) {
            searchView.onActionViewCollapsed();
        } else {
            goBack();
        }
    }

    private boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.local_menu_sort:
                MusicActions.showSortDialog(getContext(), () -> sortMusic());
                break;
            case R.id.local_menu_scan:
                startActivity(new Intent(getContext(), ScanActivity.class));
                break;
        }
        return false;
    }

    private void sortMusic() {
        refreshList();
        // The reload is tagged with pageTag, so onReloadReceived here ignores it.
        requestReload(pageTag);
    }

    private void onSearchClose(View v) {
        // An open search is collapsed and its filter cleared; resetList runs in either case.
        if (!searchView.isIconified()) {
            searchView.onActionViewCollapsed();
            filterMusic("");
        }
        resetList();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        resetList();
        searchView.setOnQueryTextListener(null);
    }

    @Override
    public final void onReloadReceived(Intent intent) {
        super.onReloadReceived(intent);
        // The intent must be non-null here; a reload without a "from" extra also reloads, since
        // pageTag.equals(null) is false.
        String from = intent.getStringExtra("from");
        if (!pageTag.equals(from)) {
            // key and type were set in onCreateView, so each reload repeats the query the
            // arguments chose.
            loadMusic(key, type);
        }
    }
}
