package com.cytevia.music.activity;

import static com.cytevia.music.service.Harness.*;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

    @Test
    public void playPauseShortcutTogglesPlaybackAndCloses() throws Exception {
        reset();
        library(song("a", 10000), song("b", 20000));
        start();
        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent("com.cytevia.music.NOTIFY_PLAY_PAUSE")).setup().get();
        idle();
        assertTrue(shortcut.isFinishing());
        assertTrue(connect().isPlaying());

        assertTrue(Robolectric.buildActivity(ShortcutActivity.class, new Intent("other")).setup().get().isFinishing());
    }
}
