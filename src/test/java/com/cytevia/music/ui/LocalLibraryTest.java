/*
 * Drives the local library screens inside a bare host activity: the all-music pager and its search
 * box, one artist's page, favourites, playlists and their detail page, the song row menu, the
 * queue dialog, and the Me page's stats task. Before each case three songs with distinct titles,
 * artists, albums and durations are written as real files under external storage and added to the
 * library. Checks then read the ListView adapters or count rows straight from the app's database
 * tables. AsyncTask work runs in place by default; the reload cases swap in a queue of runnables
 * so the lists can be inspected after a query finishes but before its result reaches the main
 * thread. Dialogs, popups and started activities are reached through Robolectric's shadows, always
 * taking the latest one shown.
 */
package com.cytevia.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.TestSupport;
import com.cytevia.music.activity.PlaylistSelectMusicActivity;
import com.cytevia.music.activity.scan.ScanActivity;
import com.cytevia.music.database.DatabaseHelper;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.database.PlayHistoryDao;
import com.cytevia.music.database.QueryTypes.Scope;
import com.cytevia.music.dialog.PlaylistDialog;
import com.cytevia.music.lyric.MeFragment;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.NamedPosition;
import com.cytevia.music.search.MusicReloadFragment;
import com.cytevia.music.service.Harness;
import com.cytevia.music.service.ServiceClient;
import com.cytevia.music.ui.local.AllMusicFragment;
import com.cytevia.music.ui.local.FavouriteFragment;
import com.cytevia.music.ui.local.LocalFragment;
import com.cytevia.music.ui.local.LocalMusicFragment;
import com.cytevia.music.ui.local.LocalPlaylistFragment;
import com.cytevia.music.ui.local.PlaylistDetailFragment;

import host.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {

    /** The app's pages need a host that shows what they open and takes their "go back". */
    public static class Host extends AppCompatActivity implements MusicReloadFragment.ReloadCallback, MeFragment.MeCallback {
        /**
         * The last fragment a page asked to open, so a case can show it itself.
         */
        public Fragment opened;

        /**
         * There is no navigation bar here, so the callback does nothing.
         */
        @Override
        public void updateNavigationBar() {
        }

        @Override
        public void onFragmentSelected(Fragment fragment) {
            opened = fragment;
        }

        @Override
        public void onGoBack() {
        }

        /**
         * commitNow adds the page synchronously, and idle lets its loads deliver before its lists
         * are read.
         */
        public <T extends Fragment> T show(T fragment) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            idle();
            return fragment;
        }
    }

    private Host host;
    private Music rain;
    private Music sun;
    private Music wind;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Background loads run in place; their results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Title order (Rain, Sun, Wind) differs from album order (Wind in Alpha, Sun in Beta, Rain
        // in Zeta), and Ann has two songs.
        rain = song("Rain", "Ann", "Zeta", 3000);
        sun = song("Sun", "Bob", "Beta", 2000);
        wind = song("Wind", "Ann", "Alpha", 1000);
        // Only the library is filled and no play history is saved; the Me page case relies on
        // that.
        MusicManager.getInstance().addMusics(RuntimeEnvironment.getApplication(), new HashSet<>(Arrays.asList(rain, sun, wind)));
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    private Music song(String title, String artist, String album, int duration) throws Exception {
        // Under external storage, where the app's file provider shares from.
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".mp3");
        // The Music folder may not exist yet under external storage.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        // Gives the media player shadow a duration for this file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
        Music music = new Music();
        music.title = title;
        music.artist = artist;
        music.album = album;
        music.data = file.getPath();
        music.size = file.length();
        music.duration = String.valueOf(duration);
        // Size and duration are concatenated: 2048 and "3000" give "20483000".
        music.mediaId = music.size + music.duration;
        return music;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads as many rows as the adapter count minus footers, so footers must come after the items.
     * Music rows give their title, other rows are cast to NamedPosition for their name, and any
     * other type throws.
     */
    static List<String> titles(Fragment page) {
        ListView list = page.getView().findViewById(R.id.local_listview);
        String[] titles = new String[list.getAdapter().getCount() - list.getFooterViewsCount()];
        for (int i = 0; i < titles.length; i++) {
            Object item = list.getAdapter().getItem(i);
            titles[i] = item instanceof Music ? ((Music) item).title : ((NamedPosition) item).name;
        }
        return Arrays.asList(titles);
    }

    /** Binds a row the way the list does and clicks one of its views. */
    static void clickInRow(Fragment page, int position, int viewId) {
        ListView list = page.getView().findViewById(R.id.local_listview);
        // getView with no recycled view inflates a fresh row bound to that position, so the click
        // reaches that row's own listeners even though the row is not on screen.
        list.getAdapter().getView(position, null, list).findViewById(viewId).performClick();
        idle();
    }

    static void menu(Toolbar toolbar, int itemId) {
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /**
     * Only the most recent dialog is reachable, cast to the support AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * A null where counts every row of the table.
     */
    static long rows(String table, String where, String... args) {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getDatabase(RuntimeEnvironment.getApplication()), table, where, args);
    }

    @Test
    public void allMusicListsSongsAndArtistsFiltersThemAndOpensOneArtist() {
        AllMusicFragment all = host.show(new AllMusicFragment());
        List<Fragment> pages = all.getChildFragmentManager().getFragments();
        // The songs page lists all three in title order.
        assertEquals(Arrays.asList("Rain", "Sun", "Wind"), titles(pages.get(0)));

        ((ViewPager) all.getView().findViewById(R.id.local_pager)).setCurrentItem(1);
        idle();
        ((EditText) all.getView().findViewById(R.id.local_search_edit)).setText("bo");
        idle();
        assertEquals(Arrays.asList("Sun"), titles(pages.get(0)));
        assertEquals(Arrays.asList("Bob"), titles(pages.get(1)));

        ListView artists = pages.get(1).getView().findViewById(R.id.local_listview);
        // Clicking the artist row makes the page ask the host to open a LocalFragment, which the
        // next line shows.
        artists.performItemClick(null, 0, 0);
        LocalFragment bob = host.show((LocalFragment) host.opened);
        assertEquals(Arrays.asList("Sun"), titles(bob));
    }

    @Test
    public void aReloadHandsTheListsOverOnTheMainThreadAndKeepsTheFilter() throws Exception {
        AllMusicFragment all = host.show(new AllMusicFragment());
        ViewPager pager = all.getView().findViewById(R.id.local_pager);
        // Visits each of pages 1 to 3 in turn before the reload.
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            idle();
        }
        // Cloud is added after the pages have loaded, so only the reload can show it.
        Music cloud = song("Cloud", "Cy", "Gamma", 4000);
        cloud.folder = "/Music/Cloud";
        MusicManager.getInstance().addMusics(host, new HashSet<>(Arrays.asList(cloud)));
        ((EditText) all.getView().findViewById(R.id.local_search_edit)).setText("c");
        // The reload's queries finish before their results reach the main thread.
        List<Runnable> loads = new ArrayList<>();
        // From here each background load is only queued, so the case decides when it runs.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        host.sendBroadcast(new Intent("com.cytevia.music.RELOAD_MUSIC"));
        // Idle lets the reload broadcast reach the pages, which queue their loads; running them
        // finishes the queries.
        idle();
        loads.forEach(Runnable::run);
        for (Fragment page : all.getChildFragmentManager().getFragments()) {
            ListView list = page.getView().findViewById(R.id.local_listview);
            // Each list's count must still match its adapter's, since the results have not been
            // handed over yet; an adapter whose data changed without notifying would make ListView
            // throw on its next layout.
            assertEquals(list.getCount(), list.getAdapter().getCount());
        }
        // Delivers the queued results on the main looper.
        idle();
        // The typed query still holds over the reloaded lists.
        List<Fragment> pages = all.getChildFragmentManager().getFragments();
        // "c" matches the title Cloud and the artist Cy, while no album name (Zeta, Beta, Alpha,
        // Gamma) contains it, so the album page keeps only its footers.
        assertEquals(Arrays.asList("Cloud"), titles(pages.get(0)));
        assertEquals(Arrays.asList("Cy"), titles(pages.get(1)));
        ListView albums = pages.get(2).getView().findViewById(R.id.local_listview);
        assertEquals(0, albums.getCount() - albums.getFooterViewsCount());
    }

    @Test
    public void aListPagesFooterAndRowsReadOnItsDarkBackground() {
        AllMusicFragment all = host.show(new AllMusicFragment());
        ListView songs = all.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.local_listview);
        // The background is read as a plain colour from the page's root view.
        int background = ((ColorDrawable) all.getView().getBackground()).getColor();
        // The last adapter position is the footer row.
        View footer = songs.getAdapter().getView(songs.getAdapter().getCount() - 1, null, songs);
        TextView title = songs.getAdapter().getView(0, null, songs).findViewById(R.id.local_music_title);
        // Both the footer title and a song title need contrast above 4.5 against that background.
        assertTrue(ColorUtils.calculateContrast(((TextView) footer.findViewById(R.id.list_footer_title)).getCurrentTextColor(), background) > 4.5);
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), background) > 4.5);
    }

    /**
     * The artist page is set up through its arguments: type ARTIST by enum name and a
     * NamedPosition holding only the name.
     */
    private LocalFragment annPage() {
        LocalFragment ann = new LocalFragment();
        Bundle args = new Bundle();
        args.putString("type", Scope.ARTIST.name());
        NamedPosition artist = new NamedPosition();
        artist.name = "Ann";
        args.putSerializable("artist", artist);
        ann.setArguments(args);
        return host.show(ann);
    }

    @Test
    public void oneArtistSearchesSortsByTheSavedOrderAndOpensTheScan() {
        LocalFragment ann = annPage();
        // Ann's two songs, in title order.
        assertEquals(Arrays.asList("Rain", "Wind"), titles(ann));

        Toolbar toolbar = ann.getView().findViewById(R.id.toolbar);
        menu(toolbar, R.id.local_menu_sort);
        // Item 2 of the sort dialog orders by album, which puts Wind (Alpha) before Rain (Zeta),
        // and saves "album" as the order.
        dialog().getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(Arrays.asList("Wind", "Rain"), titles(ann));
        assertEquals("album", host.getSharedPreferences("setting", 0).getString("musicOrderName", null));

        ((SearchView) toolbar.getMenu().findItem(R.id.local_action_search).getActionView()).setQuery("RA", false);
        // "RA" matches Rain but not Wind, so the search ignores case.
        assertEquals(Arrays.asList("Rain"), titles(ann));

        menu(toolbar, R.id.local_menu_scan);
        assertEquals(ScanActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theHeartSavesTheFavouriteAndTheFavouritesPageFollows() {
        // Both pages are shown in the same host, so the heart on one must update the other.
        LocalMusicFragment songs = host.show(new LocalMusicFragment());
        FavouriteFragment favourites = host.show(new FavouriteFragment());
        assertEquals(0, titles(favourites).size());

        // Row 1 in title order is Sun; its heart sets favourite = 1 on Sun's row in the music
        // table.
        clickInRow(songs, 1, R.id.local_music_favourite);
        assertEquals(1, rows("music", "favourite = 1 AND _id = ?", sun.mediaId));
        assertEquals(Arrays.asList("Sun"), titles(favourites));

        // The heart's wrapper on the favourites row clears the mark and empties that page.
        clickInRow(favourites, 0, R.id.local_music_favourite_wrap);
        assertEquals(0, rows("music", "favourite = 1"));
        assertEquals(0, titles(favourites).size());
    }

    @Test
    public void playlistsAreCreatedFilledOpenedTrimmedRenamedAndDeletedWithTheirSongs() {
        LocalPlaylistFragment playlists = host.show(new LocalPlaylistFragment());
        // Created before the list has loaded (300 ms): the load then shows it.
        createPlaylist(playlists, "Road");
        // 300 ms of looper time lets the page's delayed load run and pick up the playlist created
        // before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView list = playlists.getView().findViewById(R.id.local_listview);
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());

        // Add songs: the picker screen, select all, submit.
        rowAction(playlists, 0);
        // The picker is started for a result, and the same intent is used to build the picker
        // activity.
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(PlaylistSelectMusicActivity.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Toolbar pickerBar = picker.findViewById(R.id.toolbar);
        menu(pickerBar, R.id.right_action);
        picker.findViewById(R.id.submit_add).performClick();
        assertTrue(picker.isFinishing());
        // Detail rows are looked up by the name's hashCode as playlist id; there is one row per
        // selected song.
        assertEquals(3, rows("playlistDetails", "playlistId = ?", String.valueOf("Road".hashCode())));
        // Hands RESULT_OK back to the host, as closing the picker would.
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, null);
        idle();

        // Open it and remove one song from it through the song menu.
        list.performItemClick(null, 0, 0);
        PlaylistDetailFragment road = host.show((PlaylistDetailFragment) host.opened);
        assertEquals(Arrays.asList("Rain", "Sun", "Wind"), titles(road));
        // Row 1 of the opened playlist is Sun; removal goes through a confirmation dialog.
        clickInRow(road, 1, R.id.local_music_more);
        road.popupMenu.getMenu().performIdentifierAction(R.id.action_remove, 0);
        ok(dialog());
        assertEquals(Arrays.asList("Rain", "Wind"), titles(road));
        // Only two detail rows are left in the whole table.
        assertEquals(2, rows("playlistDetails", null));

        // Popup item 1 renames, and its dialog opens filled with the current name.
        rowAction(playlists, 1);
        EditText name = dialog().findViewById(R.id.playlist_name);
        assertEquals("Road", name.getText().toString());
        name.setText("Trip");
        ok(dialog());
        assertEquals(1, rows("playlist", "name = ?", "Trip"));

        // Popup item 2 deletes, and confirming removes the playlist together with its detail rows.
        rowAction(playlists, 2);
        ok(dialog());
        assertEquals(0, rows("playlist", null));
        assertEquals(0, rows("playlistDetails", null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSortDialogMarksTheChosenOrderApart() {
        menu(annPage().getView().findViewById(R.id.toolbar), R.id.local_menu_sort);
        ListView rows = dialog().getListView();
        // Two rows' check marks must differ at their centre pixel; native graphics mode makes
        // drawing produce real pixels.
        assertNotEquals(markCentre(rows, 0), markCentre(rows, 1));
    }

    /**
     * Draws a row's left compound drawable into a bitmap of its bounds and returns the colour of
     * the middle pixel.
     */
    private static int markCentre(ListView rows, int position) {
        Drawable mark = ((CheckedTextView) rows.getAdapter().getView(position, null, rows)).getCompoundDrawables()[0];
        Bitmap bitmap = Bitmap.createBitmap(mark.getBounds().width(), mark.getBounds().height(), Bitmap.Config.ARGB_8888);
        mark.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void aRenamedPlaylistShowsItsNewNameAtOnce() {
        // The Me page is shown first so it receives the reload broadcasts that playlist changes
        // send.
        host.show(new MeFragment());
        LocalPlaylistFragment playlists = host.show(new LocalPlaylistFragment());
        createPlaylist(playlists, "Road");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView list = playlists.getView().findViewById(R.id.local_listview);
        // This row view is kept so it can be rebound in place afterwards.
        View row = list.getAdapter().getView(0, null, list);
        // Its reload broadcast reaches the Me page, whose stats task reloads the playlists.
        createPlaylist(playlists, "Trip");
        row.findViewById(R.id.local_playlist_more).performClick();
        popupItem(1);
        ((EditText) dialog().findViewById(R.id.playlist_name)).setText("Walk");
        ok(dialog());
        // Rebinding the kept row as convertView reads the adapter's current data, which must
        // already hold the new name.
        list.getAdapter().getView(0, row, list);
        assertEquals("Walk", ((TextView) row.findViewById(R.id.local_playlist_name)).getText().toString());
    }

    @Test
    public void theMePagesStatsTaskFinishesAfterThePageIsGone() {
        List<Runnable> queued = new ArrayList<>();
        // The Me page's task is queued, not run, so the page can be removed before it runs.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        MeFragment me = host.show(new MeFragment());
        // Starts the stats task directly, with no intent.
        me.onReloadReceived(null);
        host.getSupportFragmentManager().beginTransaction().remove(me).commitNow();
        // Runs the task after the page is gone; it must still finish its work.
        queued.get(0).run();
        assertEquals(3, PlayHistoryDao.getPlayHistory(host).musics.size()); // the library became the history
    }

    @Test
    public void aReloadRefillsThePlaylistsOnTheMainThread() {
        host.show(new MeFragment()); // its stats task counts the same playlists
        LocalPlaylistFragment playlists = host.show(new LocalPlaylistFragment());
        createPlaylist(playlists, "Road");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Deletes the playlists straight from the database, so only the reload can empty the
        // page's list.
        DatabaseHelper.getDatabase(host).delete("playlist", null, null);
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        host.sendBroadcast(new Intent("com.cytevia.music.RELOAD_MUSIC"));
        idle();
        loads.forEach(Runnable::run);
        ListView list = playlists.getView().findViewById(R.id.local_listview);
        // Counts must still agree before the queued result is delivered.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        idle();
        assertEquals(0, titles(playlists).size());
    }

    /**
     * The toolbar's right action opens the naming dialog; the typed name is confirmed.
     */
    private static void createPlaylist(Fragment page, String name) {
        menu(page.getView().findViewById(R.id.toolbar), R.id.right_action);
        ((EditText) dialog().findViewById(R.id.playlist_name)).setText(name);
        ok(dialog());
    }

    /** Opens the first playlist row's menu and taps one item of the popup. */
    private void rowAction(Fragment page, int index) {
        clickInRow(page, 0, R.id.local_playlist_more);
        popupItem(index);
    }

    /**
     * The latest popup's content is a ListView; the index serves as both position and id.
     */
    private static void popupItem(int index) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        items.performItemClick(null, index, index);
        idle();
    }

    @Test
    public void theSongMenuSharesAddsToAPlaylistEditsAndDeletes() {
        LocalMusicFragment songs = host.show(new LocalMusicFragment());
        // Either the more button or its wrapper opens the row menu; row 0 is Rain.
        clickInRow(songs, 0, R.id.local_music_more_wrap);
        songs.popupMenu.getMenu().performIdentifierAction(R.id.action_share, 0);
        // Sharing starts a chooser activity.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host).getNextStartedActivity().getAction());

        clickInRow(songs, 0, R.id.local_music_more);
        songs.popupMenu.getMenu().performIdentifierAction(R.id.action_add_to_playlist, 0);
        // Item 0 of the playlist list leads to a naming dialog, and confirming Mix adds Rain to
        // the new playlist.
        dialog().getListView().performItemClick(null, 0, 0);
        idle();
        ((EditText) dialog().findViewById(R.id.playlist_name)).setText("Mix");
        ok(dialog());
        assertEquals(1, rows("playlistDetails", "musicId = ?", rain.mediaId));

        clickInRow(songs, 0, R.id.local_music_more);
        songs.popupMenu.getMenu().performIdentifierAction(R.id.action_info, 0);
        // The info dialog's positive button opens an edit dialog, whose title field is then saved
        // as Drizzle.
        ok(dialog());
        ((EditText) dialog().findViewById(R.id.music_info_title)).setText("Drizzle");
        ok(dialog());
        assertEquals(1, rows("music", "title = ?", "Drizzle"));

        clickInRow(songs, 0, R.id.local_music_more);
        songs.popupMenu.getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((CheckBox) dialog().findViewById(R.id.alert_delete_check)).setChecked(true);
        // With the file box checked, confirming removes the file, the music row and the song's
        // playlist detail row.
        ok(dialog());
        assertFalse(new File(rain.data).exists());
        assertEquals(0, rows("music", "_id = ?", rain.mediaId));
        assertEquals(0, rows("playlistDetails", null));
        // The songs page drops the deleted song without a manual refresh.
        assertEquals(Arrays.asList("Sun", "Wind"), titles(songs));
    }

    @Test
    public void theRingtoneIsTheSongsRowInTheMediaProvider() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        LocalMusicFragment songs = host.show(new LocalMusicFragment());
        clickInRow(songs, 0, R.id.local_music_more);
        songs.popupMenu.getMenu().performIdentifierAction(R.id.action_ringtone, 0);
        // Item 0 of the ringtone dialog sets the song as the phone ringtone.
        dialog().getListView().performItemClick(null, 0, 0);
        idle();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone URI must point to a row whose _data is Rain's file path.
        try (Cursor row = host.getContentResolver().query(ringtone, new String[]{"_data"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(rain.data, row.getString(0));
        }
    }

    private ServiceClient player() {
        ServiceClient player = new ServiceClient(host);
        player.bind(null);
        idle();
        return player;
    }

    @Test
    public void aTapPlaysTheSongWithThePagesListAsTheQueue() {
        // A started service must exist before a tap can hand it the queue.
        Harness.start();
        LocalMusicFragment songs = host.show(new LocalMusicFragment());

        ListView list = songs.getView().findViewById(R.id.local_listview);
        // Position 2 in title order is Wind, and the whole page becomes the queue.
        list.performItemClick(null, 2, 2);
        idle();
        ServiceClient player = player();
        assertEquals("Wind", player.getCurrentSong().title);
        assertEquals(3, player.getPlaylist().size());
    }

    @Test
    public void theQueueDialogReordersByDraggingARowsRightEnd() {
        Harness.start();
        ServiceClient player = player();
        player.setPlaylist(new ArrayList<>(Arrays.asList(rain, sun, wind)), 7);
        PlaylistDialog dialog = new PlaylistDialog(host, player);
        dialog.show();
        ListView list = dialog.findViewById(R.id.playlist_listview);
        // Measured and laid out at 320 by 600 so rows have real heights and positions for the
        // drag.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 600);
        int row = list.getChildAt(0).getHeight();

        // The drag starts in the middle of the first row and ends an eighth of a row into where a
        // fourth row would be; with three songs Rain lands last, leaving Sun first.
        touch(list, MotionEvent.ACTION_DOWN, row / 2);
        touch(list, MotionEvent.ACTION_MOVE, row * 3 + row / 8);
        touch(list, MotionEvent.ACTION_UP, row * 3 + row / 8);
        assertEquals("Sun", ((Music) list.getAdapter().getItem(0)).title);
        assertEquals("Rain", ((Music) list.getAdapter().getItem(2)).title);
    }

    /**
     * Touches land 10 pixels from the right edge, where the drag is taken.
     */
    private static void touch(View view, int action, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() - 10, y, 0));
    }
}
