/*
 * Shows the full local song list, reloads it on broadcasts from other pages, and hides the soft
 * keyboard after a song is tapped.
 */
package com.cytevia.music.ui.local;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.cytevia.music.R;
import com.cytevia.music.database.QueryTypes;
import com.cytevia.music.util.AppUtils;

public final class LocalMusicFragment extends BaseLocalFragment {

	@Override
	public final void onReloadReceived(Intent intent) {
		super.onReloadReceived(intent);
		// Only the sender is checked; unlike the favourites page, a musicId extra from this page
		// does not force a reload.
		if (!pageTag.equals(intent.getStringExtra("from"))) {
			loadMusic(null, QueryTypes.Scope.MUSIC);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.local_music_music, container, false);
		// favouriteImage is inherited; this layout supplies its view.
		favouriteImage = (ImageView) view.findViewById(R.id.local_favourite_image_big);
		return view;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The base handles the tap first; the keyboard is hidden afterwards.
		super.onItemClick(parent, view, position, id);
		AppUtils.hideSoftInput(getActivity());
	}

}
