/*
 * Drives MainActivity's online pages, search and chart screens, and playback with lyrics, against
 * a local MusicServer. setUp reports a connected Wi-Fi network, starts the server and points the
 * music.server property at it. Each test opens the activity, moves between pager pages and waits
 * for asynchronous results using the Harness helpers. The helpers here find the detail fragment on
 * top, its result list, the search box and the refresh listener. garbageServer builds a second
 * server whose answers cannot be parsed, so error paths can be tested; tearDown stops both
 * servers.
 */
package com.cytevia.music.online;

import static com.cytevia.music.service.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.activity.MainActivity;
import com.cytevia.music.model.Link;
import com.cytevia.music.model.Music;
import com.cytevia.music.search.RankDetailFragment;
import com.cytevia.music.search.SearchDetailFragment;
import com.cytevia.music.service.NowPlaying;
import com.cytevia.music.service.ServiceClient;
import com.cytevia.music.util.ImageUtils;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.StorageUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;

import musicserver.MusicServer;

/** The online pages and lyrics of MainActivity against the stand-in music server. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePagesTest {

    private String base;
    private MainActivity activity;
    private HttpServer garbage;

    @Before
    public void setUp() throws Exception {
        reset();
        // Without an active connected network the app would treat itself as offline, so a Wi-Fi
        // connection is set in the shadow connectivity manager.
        ShadowConnectivityManager cm = Shadow.extract(app().getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        base = MusicServer.start(0);
        System.setProperty("music.server", base);
    }

    @After
    public void tearDown() {
        System.clearProperty("music.server");
        MusicServer.stop();
        if (garbage != null) garbage.stop(0);
    }

    /**
     * Starts the playback service through the harness before the activity is built and laid out.
     */
    private void launch() {
        start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idling after the page change lets the page's fragment load before the test reads its views.
     */
    private void showPage(int page) {
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(page);
        idle();
    }

    /**
     * Returns the fragment in page_container, or null when no detail screen is open over the
     * pager.
     */
    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.page_container);
    }

    private ListView results() {
        return top().getView().findViewById(R.id.local_listview);
    }

    private static String title(AdapterView<?> list, int position) {
        return ((Music) list.getItemAtPosition(position)).title;
    }

    /**
     * Reads the private mListener field and calls it, so the refresh runs as if the user had
     * pulled, with no swipe gesture.
     */
    private static void refresh(SwipeRefreshLayout layout) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    /** Types the text (null keeps what is in the box) and presses the keyboard's search key. */
    private void search(String text) {
        EditText box = top().getView().findViewById(R.id.search_edit);
        if (text != null) box.setText(text);
        // Sending IME_ACTION_SEARCH to the box runs its editor-action listener, the same path as
        // the keyboard's search key.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** A server that answers every request with 200 and a body no parser can read. */
    private String garbageServer() throws Exception {
        // Bound to loopback on port 0, so the system picks a free port; the field keeps the server
        // so tearDown can stop it.
        garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        garbage.createContext("/", exchange -> {
            // An HTML body with status 200 lets the request succeed but makes parsing fail.
            byte[] body = "<html>busy</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        garbage.start();
        return "http://127.0.0.1:" + garbage.getAddress().getPort();
    }

    @Test
    public void hotArtistsPageAndOpenAnArtistsSongsThenSearchFromTheBox() throws Exception {
        launch();
        showPage(1);
        GridView grid = activity.findViewById(R.id.search_suggest);
        // Eight artists, hottest first, and the "more" cell.
        await(() -> grid.getCount() == 9);
        assertEquals("Lin Qing", ((Link) grid.getItemAtPosition(0)).name);
        shadowOf(grid).performItemClick(8);
        await(() -> grid.getCount() == 3);
        assertEquals("The Slow Trains", ((Link) grid.getItemAtPosition(1)).name);
        // A refresh brings back the first listing of nine cells.
        refresh(activity.findViewById(R.id.refresh_layout));
        await(() -> grid.getCount() == 9);

        // Tapping the first artist opens a search detail screen that searches for that artist's
        // name.
        shadowOf(grid).performItemClick(0);
        idle();
        assertTrue(top() instanceof SearchDetailFragment);
        // The artist's name is searched: two of the catalogue's songs.
        await(() -> results().getCount() == 2);
        assertEquals("Rain on the Harbour", title(results(), 0));
        assertEquals("Lanterns", title(results(), 1));
        View row = results().getAdapter().getView(0, null, results());
        assertEquals("Lin Qing", ((TextView) row.findViewById(R.id.online_music_artist)).getText().toString());
        // Clearing the search empties the result list at once, with no request.
        top().getView().findViewById(R.id.search_clear).performClick();
        assertEquals(0, results().getCount());
        // Return pops the detail screen, so top() becomes null.
        top().getView().findViewById(R.id.return_btn).performClick();
        idle();
        assertNull(top());

        // The search tip opens the search screen with an empty box.
        activity.findViewById(R.id.search_tip).performClick();
        idle();
        assertEquals("", ((TextView) top().getView().findViewById(R.id.search_edit)).getText().toString());
        search("paper");
        await(() -> results().getCount() == 1);
        assertEquals("Paper Moon", title(results(), 0));
    }

    @Test
    public void aTurnedSearchScreenKeepsTheNextPageToLoad() throws Exception {
        start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        showPage(1);
        activity.findViewById(R.id.search_tip).performClick();
        idle();
        search("Lin Qing");
        await(() -> results().getCount() == 2);
        // recreate() destroys and rebuilds the activity as a rotation does; the screen must keep
        // its two results without searching again.
        activity = controller.recreate().get();
        idle();
        assertEquals(2, results().getCount());
        // After one loaded page the fragment's pageNo is 2, the next page a further search would
        // ask for.
        assertEquals(2, (int) ReflectionHelpers.getField(top(), "pageNo"));
    }

    @Test
    public void chartSongsAndATapPlaysTheStreamWithLyricsAndPortrait() throws Exception {
        // A 1000 ms media info is registered for the stream URL so that the shadow media player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/audio/1001.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        launch();
        showPage(2);
        GridView charts = activity.findViewById(R.id.ranking);
        // The chart page shows ten charts as soon as it is on screen, with no wait.
        assertEquals(10, charts.getCount());
        shadowOf(charts).performItemClick(0);
        idle();
        assertTrue(top() instanceof RankDetailFragment);
        await(() -> results().getCount() == 2);
        assertEquals("Paper Moon", title(results(), 1));

        // Tapping the first chart song plays it through the service, found with connect().
        shadowOf(results()).performItemClick(0);
        ServiceClient client = connect();
        await(client::isPlaying);
        assertEquals(base + "/audio/1001.wav", client.getCurrentSong().data);
        // The song's lrclink and the artist's portrait, cached in the portrait folder.
        await(() -> client.getLyrics() != null && NowPlaying.getInstance().getCurrent() != null);
        assertEquals("Grey water under the bridge", client.getLyrics().get(0).lyric);
        assertNotNull(NowPlaying.getInstance().getAlbumArt());
        assertNotNull(ImageUtils.findCachedImage("Lin Qing"));
    }

    @Test
    public void lyricsOfALocalSongAreSearchedDownloadedSavedAndShown() throws Exception {
        Music local = song("Paper Moon", 1000);
        local.artist = "The Paper Boats";
        // The cached lyric file is named "title - artist" in the lyric folder; deleting it first
        // forces a search and download.
        File cached = new File(StorageUtils.lyricPath, "Paper Moon - The Paper Boats");
        cached.delete();
        // Saving the song's media id under play_item_id makes the service start with this local
        // song as current.
        SettingPrefs.saveString(app(), "play_item_id", library(local).get(0).mediaId);
        launch();
        ServiceClient client = connect();
        await(() -> client.getLyrics() != null);
        assertTrue(cached.exists());

        ((ViewPager) activity.findViewById(R.id.lyric_pager)).setCurrentItem(1);
        client.play();
        // Tags with millisecond fractions: "[00:00.500]" is 500 ms.
        client.seekTo(550);
        // Idling 100 ms more gives the lyric view time to move to the line timed at 500 ms.
        idleFor(100);
        assertEquals("Light it up for you", ((TextView) activity.findViewById(R.id.lyric_first_line)).getText().toString());
    }

    @Test
    public void unreadableAnswersKeepThePageAndServerDownLeavesTheChartToRefresh() throws Exception {
        // With music.server pointing at the unreadable server, every page load gets a 200 answer
        // that cannot be parsed.
        System.setProperty("music.server", garbageServer());
        launch();
        showPage(1);
        String error = app().getString(R.string.network_error);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.search_tip).performClick();
        idle();
        // Resetting the toasts makes the next wait see only a toast raised by the search.
        ShadowToast.reset();
        search("Lin Qing");
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // The failed search did not move on a page: searching again gets the first one.
        System.setProperty("music.server", base);
        // A null search text resends whatever is still in the box, here "Lin Qing".
        search(null);
        await(() -> results().getCount() == 2);
        top().getView().findViewById(R.id.return_btn).performClick();
        idle();

        // With the server stopped, opening the fourth chart fails and shows the network error
        // toast.
        MusicServer.stop();
        showPage(2);
        shadowOf((GridView) activity.findViewById(R.id.ranking)).performItemClick(3);
        idle();
        ShadowToast.reset();
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // A newly started server may listen on another port, so the property is set again before
        // refreshing.
        System.setProperty("music.server", MusicServer.start(0));
        refresh(top().getView().findViewById(R.id.refresh_layout));
        await(() -> results().getCount() == 2);
        assertEquals("After the Rain", title(results(), 0));
        // The refresh indicator is off once the results have loaded.
        assertFalse(((SwipeRefreshLayout) top().getView().findViewById(R.id.refresh_layout)).isRefreshing());
    }
}
