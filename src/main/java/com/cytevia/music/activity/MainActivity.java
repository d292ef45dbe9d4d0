/*
 * Builds the launcher screen from two pagers that share the support fragment manager, and a bound
 * ServiceClient that drives the mini play-control row. Once the service connects, the row is
 * registered as a playback listener and seeded with the player's current song, state and mode;
 * onDestroy undoes both in reverse order. Pages opened from the main pages are stacked on top
 * through onFragmentSelected and onGoBack. Activity and permission results for requests made
 * through the activity are passed on to every fragment. An incoming intent may ask for the overlay
 * permission, both at creation and when the activity is reused.
 */
package com.cytevia.music.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.activity.scan.ScanActivity;
import com.cytevia.music.adapter.PagesAdapter;
import com.cytevia.music.dialog.PlaylistDialog;
import com.cytevia.music.lyric.DoubleLyricFragment;
import com.cytevia.music.lyric.FullLyricFragment;
import com.cytevia.music.lyric.LyricPanel;
import com.cytevia.music.lyric.MeFragment;
import com.cytevia.music.lyric.SpectrumFragment;
import com.cytevia.music.model.Music;
import com.cytevia.music.search.RankFragment;
import com.cytevia.music.search.SearchFragment;
import com.cytevia.music.service.PlaybackAdapter;
import com.cytevia.music.service.ServiceClient;
import com.cytevia.music.util.PermissionUtils;
import com.cytevia.music.util.ScreenUtils;
import com.cytevia.music.view.PlayViewPager;
import com.cytevia.music.view.TabStripView;

import java.util.Arrays;

/**
 * The launcher screen: the lyric pages (spectrum, two lines, full lyric) above the main pages
 * (me, hot artists, charts), and the pages those open on top of both.
 */
public class MainActivity extends BaseActivity implements LyricPanel.PanelListener, MeFragment.MeCallback {

    /**
     * Null until onCreate sets it; isReady reports exactly that.
     */
    private PlayViewPager lyricPager;
    private ServiceClient serviceClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        lyricPager = (PlayViewPager) findViewById(R.id.lyric_pager);
        // With three pages, a limit of 2 keeps every lyric page alive whichever one is shown.
        lyricPager.setOffscreenPageLimit(2);
        lyricPager.setAdapter(new PagesAdapter(getSupportFragmentManager(), Arrays.<Fragment>asList(
                new SpectrumFragment(), new DoubleLyricFragment(), new FullLyricFragment())));

        final ViewPager mainPager = (ViewPager) findViewById(R.id.main_pager);
        // Again three pages, so none of the main pages is torn down while swiping.
        mainPager.setOffscreenPageLimit(2);
        mainPager.setAdapter(new PagesAdapter(getSupportFragmentManager(), Arrays.<Fragment>asList(
                new MeFragment(), new SearchFragment(), new RankFragment())));
        ((TabStripView) findViewById(R.id.main_tab_strip)).setViewPager(mainPager);
        int[] tabs = {R.id.main_tab_me, R.id.main_tab_search, R.id.main_tab_rank};
        for (int i = 0; i < tabs.length; i++) {
            // The loop index is copied into a final local so each lambda captures its own page
            // number (0 me, 1 search, 2 charts).
            final int page = i;
            findViewById(tabs[i]).setOnClickListener(v -> mainPager.setCurrentItem(page));
        }

        findViewById(R.id.main_menu).setOnClickListener(this::showNavigationMenu);

        serviceClient = new ServiceClient(this);
        // Binding happens after the layout is set, because bindPlayControls writes into the row's
        // views.
        serviceClient.bind(this::bindPlayControls);
        // Runs for the launching intent; onNewIntent covers later intents when the activity
        // already exists.
        askOverlayPermission(getIntent());

        // play() toggles: it pauses or resumes the current song.
        findViewById(R.id.play_prev).setOnClickListener(v -> serviceClient.previous());
        findViewById(R.id.play_pause).setOnClickListener(v -> serviceClient.play());
        findViewById(R.id.play_next).setOnClickListener(v -> serviceClient.next());
        findViewById(R.id.play_mode).setOnClickListener(
                v -> serviceClient.setPlayMode((serviceClient.getPlayMode() + 1) % 4));
    }

    /** On connect: the play-control row follows the player, starting from its current state. */
    private void bindPlayControls() {
        // The listener is added first and the current state is pushed right after, so the row is
        // filled at once rather than blank until the player's next event.
        serviceClient.addListener(playControls);
        playControls.onSongChanged(serviceClient.getCurrentSong(), false);
        playControls.onPlayStateChanged(serviceClient.getState());
        playControls.onPlayModeChanged(serviceClient.getPlayMode());
    }

    private final PlaybackAdapter playControls = new PlaybackAdapter() {
        @Override
        public void onSongChanged(Music song, boolean songUpdated) {
            // A null song leaves the previous title and artist on screen.
            if (song != null) {
                ((TextView) findViewById(R.id.play_title)).setText(song.title);
                ((TextView) findViewById(R.id.play_artist)).setText(song.artist);
            }
        }

        @Override
        public void onPlayStateChanged(int playbackState) {
            // State 4 is playing, so the button offers pause.
            ((ImageView) findViewById(R.id.play_pause)).setImageResource(
                    playbackState == 4 ? R.drawable.ic_mini_pause : R.drawable.ic_mini_play);
        }

        // The mode is used directly as an index into the play_modes string array, so every mode
        // the player reports must have an entry there.
        @Override
        public void onPlayModeChanged(int playMode) {
            ((TextView) findViewById(R.id.play_mode)).setText(
                    getResources().getStringArray(R.array.play_modes)[playMode]);
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        askOverlayPermission(intent);
    }

    /** DesktopLyricController and MusicNotification send draw_overlay when the permission is missing. */
    private void askOverlayPermission(Intent intent) {
        // The settings screen is opened only when the intent asked for it, the permission is
        // missing, and the platform is Android 6.0 or later, where
        // ACTION_MANAGE_OVERLAY_PERMISSION exists.
        if (intent.getBooleanExtra("draw_overlay", false) && !PermissionUtils.canDrawOverlays(this)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    private void showNavigationMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.inflate(R.menu.main_nav_menu);
        menu.setOnMenuItemClickListener(this::onNavigationItemClick);
        menu.show();
    }

    /**
     * Always returns true, so the click counts as handled, even for an item not listed.
     */
    private boolean onNavigationItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_menu_scan:
                startActivity(new Intent(this, ScanActivity.class));
                break;
            case R.id.nav_menu_skin:
                startActivity(new Intent(this, SkinActivity.class));
                break;
            case R.id.nav_menu_effect:
                startActivity(new Intent(this, AudioEffect.class));
                break;
            case R.id.nav_menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
        return true;
    }

    public void showPlaylistDialog() {
        new PlaylistDialog(this, serviceClient).show();
    }

    @Override
    public void onFragmentSelected(Fragment fragment) {
        // The page is added rather than replacing anything, so the pages beneath keep their state.
        // Putting it on the back stack lets onGoBack, or the Back key, remove it again.
        getSupportFragmentManager().beginTransaction().add(R.id.page_container, fragment)
                .addToBackStack(null).commit();
    }

    @Override
    public void onGoBack() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean isReady() {
        // Listeners can call this before onCreate has built the pager.
        return lyricPager != null;
    }

    @Override
    public int currentPanel() {
        // Page index of the lyric pager: 0 spectrum, 1 two lines, 2 full lyric.
        return lyricPager.getCurrentItem();
    }

    @Override
    public void updateNavigationBar() {
        ScreenUtils.applyNavBarPadding(this, findViewById(R.id.navigationBar));
    }

    /**
     * Requests that the pages start through this activity (the SD-card grant, the microphone)
     * come back here; their results go on to the pages. Requests a page started itself carry its
     * index in the high bits and reach it without this.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requests whose upper 16 bits are zero are forwarded. For example, 0x0005 goes to
        // every fragment, while 0x10005 (page index 1) is left to the superclass.
        if (requestCode >> 16 == 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Uses the same high-bits test as onActivityResult, so permission results are spread out
        // the same way.
        if (requestCode >> 16 == 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed before unbinding, so the row stops receiving callbacks once the
        // client is released.
        serviceClient.removeListener(playControls);
        serviceClient.unbind();
    }
}
