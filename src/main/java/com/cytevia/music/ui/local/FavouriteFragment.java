/*
 * Shows the favourite songs list under a toolbar whose navigation button calls goBack, and reloads
 * the list when a reload broadcast qualifies. Everything else comes from the base local list; this
 * class adds the toolbar wiring, removal from musicList and the reload rule.
 */
package com.cytevia.music.ui.local;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytevia.music.R;
import com.cytevia.music.database.QueryTypes;
import com.cytevia.music.model.Music;

public final class FavouriteFragment extends BaseLocalFragment {

    Toolbar toolbar;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.local_music_favourite, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.my_favourite));
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        return view;
    }

    private void onNavigationClick(View v) {
        goBack();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The lambda holds this fragment, so clearing it unhooks the fragment from the toolbar of
        // the destroyed view.
        toolbar.setNavigationOnClickListener(null);
    }

    @Override
    protected final void removeItem(Music music, int localPosition) {
        super.removeItem(music, localPosition);
        // After the base removal, the song is also dropped from musicList; List.remove matches by
        // equals, and a song not in the list leaves it unchanged.
        musicList.remove(music);
    }

    @Override
    public final void onReloadReceived(Intent intent) {
        super.onReloadReceived(intent);
        // Reloads when the broadcast came from another page, or when it carries a musicId even if
        // it came from this page; from equal to pageTag with no musicId skips it.
        if (!pageTag.equals(intent.getStringExtra("from"))
                || intent.hasExtra("musicId")) {
            loadMusic("1", QueryTypes.Scope.FAVOURITE);
        }
    }

}
