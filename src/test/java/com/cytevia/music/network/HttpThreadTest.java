/*
 * Tests AsyncRequest against a local MusicServer whose base URL is put in the music.server system
 * property. fetch starts the request, waits for its worker thread, then drains the main looper so
 * the callbacks run. The callbacks write the parsed result or the error into the outcome array,
 * which each test then reads. tearDown clears the property and stops the server so neither reaches
 * the next test.
 */
package com.cytevia.music.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.cytevia.music.util.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import musicserver.MusicServer;

/** The music.server setting sends each request to the stand-in server instead of the named host. */
@RunWith(RobolectricTestRunner.class)
public class HttpThreadTest {

    private final Object[] outcome = new Object[2]; // {parsed result, error}

    @After
    public void tearDown() {
        System.clearProperty("music.server");
        MusicServer.stop();
    }

    @Test
    public void requestGoesToTheSetServerAndItsParsedAnswerArrives() throws Exception {
        // Port 0 lets the server pick a free port; the returned base URL includes it.
        String base = MusicServer.start(0);
        System.setProperty("music.server", base);

        JSONObject update = (JSONObject) fetch(AppUtils.getUpdateUrl(RuntimeEnvironment.getApplication()));

        assertEquals("3.0.7", update.getString("versionName"));
        // The server saw the rewritten host, so the package link it built points back at it.
        assertTrue(update.getString("url").startsWith(base + "/music/"));
    }

    @Test
    public void serverDownReachesTheListenerAsAnError() throws Exception {
        // Starting and then stopping the server leaves a base URL whose port no longer answers, so
        // the connection fails.
        System.setProperty("music.server", MusicServer.start(0));
        MusicServer.stop();

        // A failed request never calls onSuccess, so outcome[0] stays null and the exception is in
        // outcome[1].
        assertNull(fetch(AppUtils.getUpdateUrl(RuntimeEnvironment.getApplication())));
        assertNotNull(outcome[1]);
    }

    /**
     * Returns the parsed result, or null when the request failed or its body could not be parsed.
     */
    private Object fetch(String url) throws InterruptedException {
        AsyncRequest<JSONObject> request = new AsyncRequest<>();
        request.request(url, new ValueHolder.Callback<JSONObject>() {
            @Override
            public JSONObject parse(HttpResult result) {
                try {
                    // An answer that is not JSON makes parse return null instead of throwing.
                    return new JSONObject(new String(result.body, "UTF-8"));
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public void onError(Exception e) {
                outcome[1] = e;
            }

            @Override
            public void onSuccess(JSONObject result) {
                outcome[0] = result;
            }
        });
        // The worker thread is given up to 10 seconds; callbacks posted to the main thread run
        // only when the looper is idled next.
        request.worker.join(10000);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return outcome[0];
    }
}
