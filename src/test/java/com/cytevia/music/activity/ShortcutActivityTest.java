/*
 * Checks the static shortcut that MainActivity publishes, reading it the way a launcher does, and
 * checks that ShortcutActivity acts on it. publishedShortcut finds the XML resource named by the
 * "android.app.shortcuts" meta-data, moves to the first intent tag and rebuilds an Intent from its
 * action, targetPackage and targetClass attributes. The test launches ShortcutActivity with that
 * intent against a two-song harness library. It expects playback to start and the activity to
 * finish.
 */
package com.cytevia.music.activity;

import static com.cytevia.music.service.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** As a launcher reads it: the launcher activity's android.app.shortcuts xml, up to its intent. */
    private static Intent publishedShortcut() throws Exception {
        int xml = app().getPackageManager().getActivityInfo(new ComponentName(app(), MainActivity.class),
                PackageManager.GET_META_DATA).metaData.getInt("android.app.shortcuts");
        XmlResourceParser parser = app().getResources().getXml(xml);
        // The loop has no body. The next() call in its condition moves the parser forward until it
        // rests on a start tag named intent.
        while (parser.next() != XmlPullParser.START_TAG || !"intent".equals(parser.getName())) {
        }
        return new Intent(parser.getAttributeValue(ANDROID, "action")).setClassName(
                parser.getAttributeValue(ANDROID, "targetPackage"), parser.getAttributeValue(ANDROID, "targetClass"));
    }

    @Test
    public void publishedPlayPauseShortcutTogglesPlaybackAndCloses() throws Exception {
        reset();
        library(song("a", 10000), song("b", 20000));
        start();
        Intent intent = publishedShortcut();
        assertEquals(ShortcutActivity.class.getName(), intent.getComponent().getClassName());
        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class, intent).setup().get();
        idle();
        assertTrue(shortcut.isFinishing());
        assertTrue(connect().isPlaying());

        // An intent with an unrecognised action is also expected to finish the activity at once.
        assertTrue(Robolectric.buildActivity(ShortcutActivity.class, new Intent("other")).setup().get().isFinishing());
    }
}
