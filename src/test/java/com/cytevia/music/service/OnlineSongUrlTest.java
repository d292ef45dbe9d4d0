/*
 * Checks how SongUrlParser fetches a song's stream link. A local HttpServer on a free loopback
 * port answers two paths, and fetch runs the parser against each one and waits for its callback.
 * The good reply lists two links, and the parser must take the last one with its size and must
 * send the Cookie header added beforehand. The bad reply holds only an error code and must yield
 * null.
 */
package com.cytevia.music.service;

import static com.cytevia.music.service.Harness.idle;
import static org.junit.Assert.*;

import com.cytevia.music.model.NamedTimestamp;
import com.cytevia.music.network2.SongUrlParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The request MusicPlayer makes for an online song's stream URL, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSongUrlTest {

    /**
     * Sends status 200 with the exact byte length of the UTF-8 body; closing the body stream ends
     * the exchange.
     */
    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * result[0] holds the callback's value and result[1] whether the callback ran, since a null
     * value alone cannot tell a null answer from no answer yet.
     */
    private static NamedTimestamp fetch(String url) throws InterruptedException {
        Object[] result = {null, false};
        SongUrlParser parser = new SongUrlParser();
        parser.addHeader("Cookie", "BDUSS=abc");
        parser.load(info -> {
            result[0] = info;
            result[1] = true;
        }, url);
        // Waits up to 250 rounds of 20 ms (5 s) while the request runs off the main thread, idling
        // the main looper each round so a posted callback is delivered.
        for (int i = 0; i < 250 && !(Boolean) result[1]; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(true, result[1]);
        return (NamedTimestamp) result[0];
    }

    @Test
    public void lastLinkIsTakenWithTheCookieAndNoLinkGivesNull() throws Exception {
        // Written on the server's thread and read after fetch returns.
        String[] cookie = {null};
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/good", exchange -> {
            cookie[0] = exchange.getRequestHeaders().getFirst("Cookie");
            // The sizes differ between entries, so the expected 2048 can only come from the
            // second, last entry.
            reply(exchange, "{\"songurl\":{\"url\":[{\"file_link\":\"http://x/low.mp3\",\"file_size\":\"1\"},"
                    + "{\"file_link\":\"http://x/high.mp3\",\"file_size\":\"2048\"}]}}");
        });
        server.createContext("/bad", exchange -> reply(exchange, "{\"error_code\":22005}"));
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            NamedTimestamp info = fetch(base + "/good");
            assertEquals("http://x/high.mp3", info.url);
            assertEquals(2048, info.size);
            assertEquals("BDUSS=abc", cookie[0]);
            // The error reply has no url list and still calls back, with null.
            assertNull(fetch(base + "/bad"));
        } finally {
            // Runs in all cases so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
