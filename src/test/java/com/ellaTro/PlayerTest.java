/*
 * Drives the plugin end to end through CordovaHost, the page's side of the Cordova bridge, against
 * HLS playlists written into a temporary folder and passed as file URIs. Each test sends actions
 * with exec, lets the Android clock run, and then checks either the results handed back to the
 * page or the views and private fields the plugin leaves behind, read by reflection. Most tests
 * begin with showVod, because the actions they check need a player that show has built. Every test
 * ends in host.finish, which pauses, stops and destroys the activity unless the test already did.
 */
package com.ellaTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

/** The jobs of ../shared/plan.md, each through Cordova as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PlayerTest {

    /**
     * Master playlist with two subtitle renditions, two audio renditions and one variant,
     * video.m3u8, which start writes beside it. The variant's 1280x720 resolution, 2500000
     * bandwidth and 25 fps are what the detail check in the first test looks for, since 2500000 /
     * 1000 = 2500kbps.
     */
    static final String VOD = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",URI=\"en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"French\",URI=\"fr.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Main\",URI=\"main.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Commentary\",URI=\"comm.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\",FRAME-RATE=25\n"
            + "video.m3u8\n";
    /**
     * Two segments of 10.0 and 5.5 seconds, so the expected duration is 15500 ms; the setStream
     * test changes 10.0 to 40.0 and expects 45500.
     */
    static final String VARIANT = "#EXTM3U\n#EXTINF:10.0,\na.ts\n#EXTINF:5.5,\nb.ts\n#EXT-X-ENDLIST\n";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private CordovaHost host;
    private String vod;
    /**
     * Callback id of the last showVod, kept so a test can wait for later events on that same
     * callback.
     */
    private String show;

    @Before
    public void start() throws Exception {
        host = new CordovaHost();
        // The master playlist names the variant relatively, so the variant has to sit in the same
        // folder; vod keeps the master's file URI that show and setStream receive.
        CordovaHost.file(dir.getRoot(), "video.m3u8", VARIANT);
        vod = CordovaHost.file(dir.getRoot(), "vod.m3u8", VOD);
    }

    @After
    public void finish() throws Exception {
        host.finish();
    }

    /**
     * Waits up to 5000 ms of the Android clock for the first state event on the show callback and
     * returns its payload.
     */
    private JSONObject showVod(String page) throws Exception {
        show = host.exec("show", new JSONObject().put("url", vod).put("page", page));
        return host.await(show, "STATE_CHANGED_EVENT", 5000).json();
    }

    /**
     * Waits at most 1000 ms, answer's limit, for the first result on the new callback. json()
     * turns a payload that isn't an object into an empty one, so callers read a field such as
     * data.
     */
    private JSONObject ask(String action, Object... args) throws Exception {
        return host.answer(host.exec(action, args)).json();
    }

    @Test
    public void showPlaysTheStreamBesideTheWebView() throws Exception {
        assertEquals("STATE_PLAYING", showVod("movies").getString("playbackState"));
        // The position event carries the duration summed from VARIANT's segments.
        JSONObject position = host.await(show, "POSITION_EVENT", 2000).json();
        assertEquals(15500, position.getLong("duration"));
        // Track lists arrive in a later event on the same callback, keyed by index as strings, so
        // "1" is each list's second rendition.
        JSONObject tracks = host.await(r -> r.callbackId.equals(show) && r.json().has("audios"), 3000).json();
        assertEquals("French", tracks.getJSONObject("subtitles").getJSONObject("1").getString("trackName"));
        assertEquals("Commentary", tracks.getJSONObject("audios").getJSONObject("1").getString("trackName"));
        assertEquals(-1, tracks.getInt("selectedSubtitle"));
        host.await(r -> r.json().optString("detail").contains("size=1280x720 bitrate=2500kbps fps=25"), 3000);
        FrameLayout main = LayoutProvider.getMainLayout(host.activity);
        // The player layout must share its parent with the WebView, which CordovaHost finds by id
        // 100.
        assertEquals(host.activity.findViewById(100).getParent(), main.getParent());
        assertEquals(View.VISIBLE, main.getVisibility());
    }

    @Test
    public void showArrivingWhileAPlayerIsBuiltClosesThatPlayer() throws Exception {
        Plugin plugin = host.plugin();
        JSONObject config = new JSONObject().put("url", vod).put("page", "movies");
        // The second show comes on another thread while the first show's UI task reads its config.
        JSONArray first = new JSONArray() {
            @Override
            public JSONObject optJSONObject(int index) {
                // The second show runs on its own thread, so it enters the plugin while this
                // thread is still inside the first show's read of its arguments.
                Thread second = new Thread(() -> {
                    try {
                        plugin.execute("show", new JSONArray().put(config), new CallbackContext("second", plugin.webView));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                });
                second.start();
                while (second.isAlive() && second.getState() != Thread.State.BLOCKED) Thread.yield();
                return super.optJSONObject(index);
            }
        };
        // Results from the CallbackContexts named first and second go through the same webView
        // bridge, so they appear in host.results under those ids.
        plugin.execute("show", first.put(config), new CallbackContext("first", plugin.webView));
        host.await("second", "STATE_CHANGED_EVENT", 5000);
        // Each step now also lasts 10 real ms, which gives the player's wall-clock timers time to
        // fire over the next 2000 ms.
        host.pace = 10;
        host.run(500);
        // Only results from the last 1500 ms are kept, so any late result from the first show
        // fails the final assertion.
        host.results.clear();
        host.run(1500);
        assertTrue(host.results.stream().anyMatch(r -> r.callbackId.equals("second")));
        assertFalse(host.results.stream().anyMatch(r -> r.callbackId.equals("first")));
    }

    @Test
    public void showOvertakenByALaterShowIsAnswered() throws Exception {
        // The two shows are sent with no clock run between them, and the earlier one must still
        // get an error answer.
        String replaced = host.exec("show", new JSONObject().put("url", vod).put("page", "movies"));
        String latest = host.exec("show", new JSONObject().put("url", vod).put("page", "series"));
        assertEquals(PluginResult.Status.ERROR, host.answer(replaced).status);
        assertEquals("STATE_PLAYING", host.await(latest, "STATE_CHANGED_EVENT", 5000).json().getString("playbackState"));
    }

    @Test
    public void showWithoutUrlShowsTheError() throws Exception {
        host.exec("show", new JSONObject().put("page", "movies"));
        // 500 ms lets the show's UI task run and the error panel appear; errorText returns null
        // while the panel is hidden.
        host.run(500);
        assertEquals("Missing stream URL", host.errorText());
    }

    @Test
    public void setStreamSwitchesStreamAndRefusesBlankUrl() throws Exception {
        showVod("movies");
        CordovaHost.file(dir.getRoot(), "other.m3u8", VARIANT.replace("10.0", "40.0"));
        // The arguments are the url, a start position in ms, and a controller object with a page
        // and a codec hint.
        String stream = host.exec("setStream", dir.getRoot().toURI() + "other.m3u8", 20000,
                new JSONObject().put("page", "series").put("codec", "hevc"));
        assertEquals(PluginResult.Status.OK, host.answer(stream).status);
        host.await(stream, "STATE_CHANGED_EVENT", 5000);
        // 45500 = 40.0 s + 5.5 s from other.m3u8's segments.
        assertEquals(45500, ask("getDuration").getLong("data"));
        assertTrue(ask("getCurrentPosition").getLong("data") >= 20000);
        host.await(r -> r.json().optString("detail").equals("mime=video/hevc hwDecoder=false"), 3000);
        // A URL of whitespace only is refused, and the error message comes back as a bare string,
        // not a JSON object.
        CordovaHost.Result blank = host.answer(host.exec("setStream", " "));
        assertEquals(PluginResult.Status.ERROR, blank.status);
        assertEquals("Missing stream URL", blank.message);
    }

    @Test
    public void resizeBackgroundHideAndShow() throws Exception {
        showVod("movies");
        FrameLayout main = LayoutProvider.getMainLayout(host.activity);
        // 1920x1080 reference coordinates on a 1280x720 screen.
        ask("resize", 540, 960, 960, 540);
        // Each value is scaled by 1280 / 1920 = 2/3: top 540 → 360, left 960 → 640, width 960 →
        // 640, height 540 → 360.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) main.getLayoutParams();
        assertEquals(640, params.width);
        assertEquals(360, params.height);
        assertEquals(640, params.leftMargin);
        assertEquals(360, params.topMargin);
        // All-zero dimensions put the player back to full screen.
        ask("resize", 0, 0, 0, 0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, main.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, main.getLayoutParams().height);

        // The same 2/3 scaling applies here: left 192 → 128 and width 960 → 640. The box is held
        // in the player object's bg field and shares the layout's parent.
        ask("createBg", 108, 192, 960, 540);
        View bg = (View) CordovaHost.field(CordovaHost.field(host.plugin(), "player"), "bg");
        assertEquals(main.getParent(), bg.getParent());
        assertEquals(128, ((FrameLayout.LayoutParams) bg.getLayoutParams()).leftMargin);
        assertEquals(640, bg.getLayoutParams().width);
        ask("hidePlayer");
        assertEquals(View.GONE, main.getVisibility());
        assertEquals(View.GONE, bg.getVisibility());
        ask("showPlayer");
        assertEquals(View.VISIBLE, main.getVisibility());
        // After a full-screen resize the background stays hidden.
        assertEquals(View.GONE, bg.getVisibility());
    }

    @Test
    public void aspectRatio() throws Exception {
        showVod("movies");
        ask("aspectRatio", "16:9");
        assertEquals("16:9", CordovaHost.field(host.media(), "aspectRatio"));
        // fill becomes the screen's width:height, 1280:720 from the Config qualifiers, which are
        // mdpi so dp equal px.
        ask("aspectRatio", "fill");
        assertEquals("1280:720", CordovaHost.field(host.media(), "aspectRatio"));
        ask("aspectRatio", "original");
        assertNull(CordovaHost.field(host.media(), "aspectRatio"));
    }

    @Test
    public void playPauseAndStop() throws Exception {
        showVod("movies");
        host.exec("pause");
        host.await(r -> r.json().optString("playbackState").equals("STATE_PAUSED"), 3000);
        // While paused, the position must stay the same over a further 1000 ms.
        long paused = ask("getCurrentPosition").getLong("data");
        host.run(1000);
        assertEquals(paused, ask("getCurrentPosition").getLong("data"));
        assertFalse(ask("isPlaying").getBoolean("isPlaying"));
        // Cleared so the STATE_PLAYING that show already produced cannot satisfy the next await at
        // once.
        host.results.clear();
        host.exec("play");
        host.await(r -> r.json().optString("playbackState").equals("STATE_PLAYING"), 3000);
        host.exec("playPause");
        host.await(r -> r.json().optString("playbackState").equals("STATE_PAUSED"), 3000);
        // Cleared again, because the STATE_PLAYING from the play above would otherwise match the
        // next await.
        host.results.clear();
        host.exec("playPause");
        host.await(r -> r.json().optString("playbackState").equals("STATE_PLAYING"), 3000);
        host.exec("stop");
        host.run(100);
        assertEquals("STATE_STOPPING", ask("getState").getString("playbackState"));
    }

    @Test
    public void stopWhileWaitingForTheSurfaceStaysStopped() throws Exception {
        showVod("tvChannels");
        // Hiding the player makes CordovaHost's step destroy the surface, so the setStream below
        // runs without one.
        ask("hidePlayer");
        host.answer(host.exec("setStream", vod));
        host.run(200);
        host.exec("stop");
        host.run(100);
        // Showing the player again hands the surface back. Playback must not start, because stop
        // came in between.
        ask("showPlayer");
        host.run(500);
        assertFalse(host.media().isPlaying());
    }

    @Test
    public void seekToAndBelowZero() throws Exception {
        showVod("movies");
        ask("seekTo", 12000);
        host.run(300);
        long position = ask("getCurrentPosition").getLong("data");
        // After 300 ms the position must fall in [12000, 13000), and playback must still be
        // running after the seek.
        assertTrue(position >= 12000 && position < 13000);
        assertTrue(ask("isPlaying").getBoolean("isPlaying"));
        // A negative target must land near the start, below 1000 ms.
        ask("seekTo", -5000);
        host.run(300);
        assertTrue(ask("getCurrentPosition").getLong("data") < 1000);
    }

    @Test
    public void queries() throws Exception {
        showVod("movies");
        host.run(2000);
        assertEquals(15500, ask("getDuration").getLong("data"));
        long position = ask("getCurrentPosition").getLong("data");
        // 2000 ms of clock leaves the position in [2000, 3000).
        assertTrue(position >= 2000 && position < 3000);
        JSONObject state = ask("getState");
        assertEquals("STATE_PLAYING", state.getString("playbackState"));
        // getState reports the duration as a string.
        assertEquals("15500", state.getString("duration"));
        assertTrue(ask("isPlaying").getBoolean("isPlaying"));
    }

    @Test
    public void tracksListsAndSelection() throws Exception {
        showVod("movies");
        // The lists come back as objects keyed "0", "1", and so on, so length() counts their keys.
        assertEquals("English", ask("getSubtitlesList").getJSONObject("0").getString("trackName"));
        assertEquals(2, ask("getAudiosList").length());
        ask("selectSubtitle", "1");
        ask("selectAudio", "1");
        assertEquals(1, host.media().getSpuTrack());
        assertEquals(1, host.media().getAudioTrack());
        // An index that is not a number leaves the audio track unchanged.
        ask("selectAudio", "x");
        assertEquals(1, host.media().getAudioTrack());
    }

    @Test
    public void subtitleStyleTakesEffectOnNextStream() throws Exception {
        showVod("movies");
        // libVLC is a static field of VLCPlayer, so one instance serves every stream until it is
        // replaced.
        LibVLC before = (LibVLC) CordovaHost.field(VLCPlayer.class, "libVLC");
        ask("setSubtitleStyle", "Yellow", "32px");
        // The new style leaves the running instance's options as they were; only the instance
        // built for the next stream takes it.
        assertTrue(CordovaHost.field(before, "options").toString().contains("--freetype-color=16777215"));
        String stream = host.exec("setStream", vod);
        host.await(stream, "STATE_CHANGED_EVENT", 5000);
        LibVLC after = (LibVLC) CordovaHost.field(VLCPlayer.class, "libVLC");
        // The next stream releases the old instance and builds one whose options carry the new
        // color and font size.
        assertTrue((Boolean) CordovaHost.field(before, "released"));
        String options = CordovaHost.field(after, "options").toString();
        assertTrue(options.contains("--freetype-color=16776960") && options.contains("--freetype-fontsize=72"));
    }

    @Test
    public void closePauseAndDestroyTearDown() throws Exception {
        showVod("movies");
        MediaPlayer first = host.media();
        host.exec("close");
        host.run(100);
        assertTrue((Boolean) CordovaHost.field(first, "released"));
        assertNull(PlayerViewManager.getInstance().getExistingSurfaceView());
        // Once closed, getState gets INVALID_ACTION, just as actions do before any show.
        assertEquals(PluginResult.Status.INVALID_ACTION, host.answer(host.exec("getState")).status);

        showVod("movies");
        MediaPlayer second = host.media();
        // Pausing the activity releases the player and detaches the layout but keeps libVLC; only
        // stop and destroy release it and clear the static field.
        host.controller.pause();
        host.run(100);
        assertTrue((Boolean) CordovaHost.field(second, "released"));
        assertNull(LayoutProvider.getMainLayout(host.activity).getParent());
        LibVLC libVLC = (LibVLC) CordovaHost.field(VLCPlayer.class, "libVLC");
        // The activity is now destroyed, so host.finish skips its own pause, stop and destroy.
        host.controller.stop().destroy();
        host.run(100);
        assertTrue((Boolean) CordovaHost.field(libVLC, "released"));
        assertNull(CordovaHost.field(VLCPlayer.class, "libVLC"));
    }
}
