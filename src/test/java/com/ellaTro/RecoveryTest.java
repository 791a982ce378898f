/*
 * Runs the plugin against a local HTTP server and reads its reconnect attempts from the results it
 * sends back to the page. One path answers 404 at once and records the request's User-Agent; the
 * other holds each request open until the test ends. reconnects collects, in order, the detail of
 * every reconnect_scheduled event, so a test can compare the whole back-off schedule.
 */
package com.ellaTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** Reconnects, their back-off and caps, and the live pages, through Cordova. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private CordovaHost host;
    private HttpServer server;
    /**
     * Holds every /silent.m3u8 request until finish counts it down, so that stream never answers
     * during a test.
     */
    private final CountDownLatch closing = new CountDownLatch(1);
    private final List<String> userAgents = new ArrayList<>();

    @Before
    public void start() throws Exception {
        host = new CordovaHost();
        // Port 0 lets the system pick a free port; url reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each held silent request its own thread, so it cannot stall other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/missing.m3u8", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/silent.m3u8", exchange -> {
            try {
                closing.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void finish() throws Exception {
        host.finish();
        // Releasing the latch lets blocked handlers return, so server.stop(0) is not left waiting
        // on them.
        closing.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> reconnects() {
        List<String> details = new ArrayList<>();
        // Iteration holds the list's lock, as traversing a synchronized list requires.
        synchronized (host.results) {
            for (CordovaHost.Result r : host.results) {
                if (r.json().optString("phase").equals("reconnect_scheduled")) details.add(r.json().optString("detail"));
            }
        }
        return details;
    }

    @Test
    public void unreachableStreamBacksOffThenGivesUp() throws Exception {
        String show = host.exec("show", new JSONObject().put("url", url("/missing.m3u8")).put("page", "movies")
                .put("userAgent", "MaxPlayer/1.0"));
        // The 70000 ms limit covers the five delays, 2000 + 4000 + 8000 + 16000 + 30000 = 60000,
        // plus each attempt's own time.
        CordovaHost.Result error = host.await(show, "PLAYER_ERROR_EVENT", 70000);
        assertEquals(PluginResult.Status.ERROR, error.status);
        assertEquals("stream_unavailable", error.json().getString("reason"));
        assertFalse(error.json().getBoolean("recoverable"));
        // Delays double from 2000 ms, and the fifth is 30000 rather than 32000.
        assertEquals(List.of("attempt=1 delayMs=2000", "attempt=2 delayMs=4000", "attempt=3 delayMs=8000",
                "attempt=4 delayMs=16000", "attempt=5 delayMs=30000"), reconnects());
        // Six requests in all: the first open plus five reconnects. The first request carries the
        // userAgent from show's config.
        assertEquals(6, userAgents.size());
        assertEquals("MaxPlayer/1.0", userAgents.get(0));
        assertEquals("Stream unavailable", host.errorText());
    }

    @Test
    public void openTimeoutReconnects() throws Exception {
        String show = host.exec("show", new JSONObject().put("url", url("/silent.m3u8")).put("page", "home"));
        // No reconnect may be scheduled in the first 14000 ms; the open timeout must fire within
        // the next 2000 ms and be followed by exactly one reconnect.
        host.run(14000);
        assertTrue(reconnects().isEmpty());
        host.await(r -> r.json().optString("phase").equals("open_timeout"), 2000);
        assertEquals(List.of("attempt=1 delayMs=2000"), reconnects());
    }

    @Test
    public void liveStreamReconnectsAtItsEndAndVodEnds() throws Exception {
        // Replaces the variant with a single 2-second segment, short enough to end during the
        // test.
        CordovaHost.file(dir.getRoot(), "video.m3u8", "#EXTM3U\n#EXTINF:2.0,\na.ts\n#EXT-X-ENDLIST\n");
        String stream = dir.getRoot().toURI() + "video.m3u8";
        // With page TVCHANNELS, reaching the end of the stream schedules a reconnect.
        String show = host.exec("show", new JSONObject().put("url", stream).put("page", "TVCHANNELS"));
        host.await(r -> r.json().optString("phase").equals("reconnect_scheduled"), 5000);
        // With a limit of 0 the results are checked once, then at most one step runs before
        // failing, so the first state event must already be there.
        CordovaHost.Result first = host.await(show, "STATE_CHANGED_EVENT", 0);
        // r != first skips that earlier event, so this waits for playback to start again after the
        // reconnect.
        host.await(r -> r != first && r.json().optString("playbackState").equals("STATE_PLAYING"), 5000);

        String vod = host.exec("setStream", stream, 0, new JSONObject().put("page", "movies"));
        assertEquals("STATE_ENDED", host.await(r -> r.callbackId.equals(vod)
                && r.json().optString("playbackState").equals("STATE_ENDED"), 5000).json().getString("playbackState"));
        // With page movies the same stream ends in STATE_ENDED and adds no reconnect to the one
        // from the live page.
        assertEquals(1, reconnects().size());
    }
}
