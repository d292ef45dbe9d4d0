/*
 * Hosts AddMusicFragment in the content container so songs can be added to a playlist. The
 * fragment is added only on first creation, because the fragment manager restores it after
 * recreation. Both ReloadCallback methods do nothing here.
 */
package com.cytevia.music.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cytevia.music.R;
import com.cytevia.music.search.MusicReloadFragment;
import com.cytevia.music.ui.local.AddMusicFragment;

/**
 * Description: Playlist选择"添加歌曲"的Activity
 */

public class PlaylistSelectMusicActivity extends BaseActivity implements MusicReloadFragment.ReloadCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playlist_select_music);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, new AddMusicFragment()).commit();
        }
    }

    @Override
    public final void onGoBack() {

    }

    @Override
    public final void onFragmentSelected(Fragment fragment) {

    }

}
