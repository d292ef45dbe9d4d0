/*
 * Checks the effect screens against a live playback service. Before each test the Harness is
 * reset, given a library of one 10-second song "a", and the service is started. A connected
 * ServiceClient plays that song, and the bass boost is set to 0. Tests drive CustomEffect and
 * AudioEffect through touches and clicks and read the resulting equalizer, bass boost or audio
 * session back through the client.
 */
package com.cytevia.music.activity;

import static com.cytevia.music.service.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.media.audiofx.Equalizer;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.model.Music;
import com.cytevia.music.service.ServiceClient;
import com.cytevia.music.util.SettingPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

/** The effect screens on a started, bound playback service that plays one song. */
@RunWith(RobolectricTestRunner.class)
public class AudioEffectTest {

    /**
     * Connected in setUp and already playing when each test starts.
     */
    private ServiceClient client;

    @Before
    public void setUp() throws IOException {
        reset();
        library(song("a", 10000));
        start();
        client = connect();
        client.play(); // plays the restored song
        idle();
        assertTrue(client.isPlaying());
        client.getBassBoost().setStrength((short) 0); // a device's default; the shadow has none to read
    }

    @Test
    public void customBarSetsThePlayersBandAndSaveStoresTheLevels() {
        Equalizer equalizer = client.getEqualizer();
        // All five bands start at level 0.
        for (short i = 0; i < 5; i++) {
            equalizer.setBandLevel(i, (short) 0); // a device's flat bands
        }
        CustomEffect screen = Robolectric.buildActivity(CustomEffect.class).setup().get();
        idle();
        View bar = screen.findViewById(R.id.seekBar2);
        // A band level of 0 shows as progress 1500 on the band bar.
        assertEquals(1500, ((SeekBar) bar).getProgress());

        // A touch a quarter of the height below the top sets band 1 to 750.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() / 4f, 0));
        assertEquals(750, equalizer.getBandLevel((short) 1));
        screen.findViewById(R.id.save_button).performClick();
        // Saving writes the levels as a comma-separated string into the settings, with band 1 at
        // 750.
        assertEquals("0,750,0,0,0,0", SettingPrefs.getEqualizer(screen));

        // Reset returns band 1 to 0, and tapping the title finishes the screen with RESULT_OK.
        screen.findViewById(R.id.reset_button).performClick();
        assertEquals(0, equalizer.getBandLevel((short) 1));
        screen.findViewById(R.id.title_view).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void laterPlayersJoinTheFirstPlayersSession() {
        int session = client.getAudioSessionId();
        // After a pause the session id reads 0. A new player made by play takes the first session
        // id again.
        client.pause(); // this releases a local song's player
        idle();
        assertEquals(0, client.getAudioSessionId());
        client.play();
        idle();
        assertEquals(session, client.getAudioSessionId());
    }

    @Test
    public void levelsSavedInCustomEffectAreOnTheEqualizerOfTheServiceMadeAgain() {
        Equalizer equalizer = client.getEqualizer();
        for (short i = 0; i < 5; i++) {
            // The bands become -200, -100, 0, 100 and 200, so band 1 is -100 and band 4 is 200.
            equalizer.setBandLevel(i, (short) (i * 100 - 200));
        }
        CustomEffect screen = Robolectric.buildActivity(CustomEffect.class).setup().get();
        idle();
        screen.findViewById(R.id.save_button).performClick();

        Music song = client.getCurrentSong();
        // A second start and connect give a service made again. Playing the same song creates the
        // player whose equalizer must carry the saved levels.
        start();
        ServiceClient again = connect();
        again.playSong(song);
        idle();
        assertEquals(-100, again.getEqualizer().getBandLevel((short) 1));
        assertEquals(200, again.getEqualizer().getBandLevel((short) 4));
    }

    @Test
    public void megabassStrengthOutlivesTheEffectsScreenAndShowsWhenItReopens() {
        ActivityController<AudioEffect> screen = Robolectric.buildActivity(AudioEffect.class).setup();
        idle();
        ((SeekBar) screen.get().findViewById(R.id.megabass_seekbar)).setProgress(600);
        screen.get().findViewById(R.id.title_view).performClick(); // back
        screen.pause().stop().destroy();
        assertEquals(600, client.getBassBoost().getRoundedStrength());

        AudioEffect reopened = Robolectric.buildActivity(AudioEffect.class).setup().get();
        idle();
        assertEquals(600, ((SeekBar) reopened.findViewById(R.id.megabass_seekbar)).getProgress());
    }

    @Test
    public void tabTapAndSwipeSelectPageAndTab() {
        AudioEffect screen = Robolectric.buildActivity(AudioEffect.class).setup().get();
        idle();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        TextView equalizerTab = screen.findViewById(R.id.equalizer_tab);
        TextView megabassTab = screen.findViewById(R.id.megabass_tab);

        // Tapping the megabass tab moves the pager to page 1 and turns that tab's text white while
        // the other tab loses white.
        megabassTab.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Color.WHITE, megabassTab.getCurrentTextColor());
        assertNotEquals(Color.WHITE, equalizerTab.getCurrentTextColor());

        // Changing the page without a tap must move the white highlight back to the equalizer tab.
        pager.setCurrentItem(0); // as a swipe ends
        assertEquals(Color.WHITE, equalizerTab.getCurrentTextColor());
        assertNotEquals(Color.WHITE, megabassTab.getCurrentTextColor());
    }
}
