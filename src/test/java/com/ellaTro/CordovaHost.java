package com.ellaTro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.util.Xml;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.videolan.libvlc.MediaPlayer;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The app and its page, as a Cordova app joins the plugin: cordova-android's CordovaActivity with
 * the plugin entries that ConfigXmlParser reads from plugin.xml, and the page's side of the bridge
 * (the prompt that opens it, _cordovaNative's exec and the polling of results). It also plays the
 * display's part: a SurfaceView that is shown gets its surface, and loses it when hidden.
 */
public class CordovaHost {

    /** The app's activity: Cordova reads its plugin entries from plugin.xml. */
    public static class HostActivity extends CordovaActivity {
        @Override
        protected void loadConfig() {
            ConfigXmlParser parser = new ConfigXmlParser();
            try (FileReader in = new FileReader("plugin.xml")) {
                XmlPullParser xml = Xml.newPullParser();
                xml.setInput(in);
                parser.parse(xml);
            } catch (Exception e) {
                throw new IllegalStateException("plugin.xml", e);
            }
            preferences = parser.getPreferences();
            preferences.setPreferencesBundle(getIntent().getExtras());
            launchUrl = parser.getLaunchUrl();
            pluginEntries = parser.getPluginEntries();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            loadUrl(launchUrl);
        }
    }

    /** One result that Cordova hands back to the page. */
    public static class Result {
        public final String callbackId;
        public final PluginResult.Status status;
        public final boolean keepCallback;
        public final Object message;

        Result(String callbackId, PluginResult.Status status, boolean keepCallback, Object message) {
            this.callbackId = callbackId;
            this.status = status;
            this.keepCallback = keepCallback;
            this.message = message;
        }

        public JSONObject json() {
            return message instanceof JSONObject ? (JSONObject) message : new JSONObject();
        }

        @Override
        public String toString() {
            return callbackId + " " + status + " keepCallback=" + keepCallback + " " + message;
        }
    }

    private static final long STEP_MS = 10;

    public final ActivityController<HostActivity> controller;
    public final HostActivity activity;
    public final List<Result> results = Collections.synchronizedList(new ArrayList<>());
    public Consumer<Result> printer = r -> { };
    /** Real ms that each 10 ms step of the Android clock also lasts, for the player's wall-clock timers. */
    public long pace = 1;
    private final ExecutorService javaBridge = Executors.newSingleThreadExecutor();
    private final ExposedJsApi page;
    private final int secret;
    private final Set<SurfaceHolder.Callback> surfaces = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private int nextCallbackId = 1;

    public CordovaHost() throws Exception {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        WebView view = activity.findViewById(100);
        ShadowWebView webView = shadowOf(view);
        webView.performSuccessfulPageLoadClientCallbacks();
        JsPromptResult prompt = new JsPromptResult(r -> { });
        webView.getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        page = (ExposedJsApi) webView.getJavascriptInterface("_cordovaNative");
    }

    /** cordova.exec(ok, fail, "MaxPlayerVLC", action, args): returns the call's callback id. */
    public String exec(String action, Object... args) throws Exception {
        String callbackId = "MaxPlayerVLC" + nextCallbackId++;
        JSONArray arguments = new JSONArray();
        for (Object arg : args) arguments.put(arg);
        String messages = javaBridge.submit(() -> page.exec(secret, "MaxPlayerVLC", action, callbackId, arguments.toString())).get();
        receive(messages);
        return callbackId;
    }

    /** Lets the main looper and the player's threads run for ms of the Android clock. */
    public void run(long ms) throws Exception {
        for (long t = 0; t < ms; t += STEP_MS) step();
    }

    /** Runs until a result matches, for at most ms of the Android clock. */
    public Result await(Predicate<Result> match, long ms) throws Exception {
        for (long t = 0; t <= ms; t += STEP_MS) {
            synchronized (results) {
                for (Result r : results) if (match.test(r)) return r;
            }
            step();
        }
        throw new AssertionError("no matching result within " + ms + " ms: " + results);
    }

    public Result await(String callbackId, String eventType, long ms) throws Exception {
        return await(r -> r.callbackId.equals(callbackId) && eventType.equals(r.json().optString("eventType")), ms);
    }

    public Result answer(String callbackId) throws Exception {
        return await(r -> r.callbackId.equals(callbackId), 1000);
    }

    private void step() throws Exception {
        Thread.sleep(pace);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        SurfaceView view = PlayerViewManager.getInstance().getExistingSurfaceView();
        if (view != null) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (view.isShown() && surfaces.add(callback)) callback.surfaceCreated(holder);
                if (!view.isShown() && surfaces.remove(callback)) callback.surfaceDestroyed(holder);
            }
        }
        receive(javaBridge.submit(() -> page.retrieveJsMessages(secret, false)).get());
    }

    // Decodes the bridge's messages: "LENGTH MESSAGE" each, MESSAGE being S|F, keep-callback 1|0,
    // status, callback id and payload.
    private void receive(String messages) throws Exception {
        int i = 0;
        while (messages != null && i < messages.length() && messages.charAt(i) != '*') {
            int space = messages.indexOf(' ', i);
            int end = space + 1 + Integer.parseInt(messages.substring(i, space));
            String message = messages.substring(space + 1, end);
            i = end;
            if (message.charAt(0) != 'S' && message.charAt(0) != 'F') continue;
            int a = message.indexOf(' '), b = message.indexOf(' ', a + 1);
            String payload = message.substring(b + 1);
            Object value = payload.equals("N") ? null
                    : payload.equals("t") || payload.equals("f") ? payload.equals("t")
                    : payload.charAt(0) == 's' ? payload.substring(1)
                    : payload.charAt(0) == 'n' ? Double.valueOf(payload.substring(1))
                    : new JSONTokener(payload).nextValue();
            Result result = new Result(message.substring(a + 1, b),
                    PluginResult.Status.values()[Integer.parseInt(message.substring(2, a))],
                    message.charAt(1) == '1', value);
            results.add(result);
            printer.accept(result);
        }
    }

    public Plugin plugin() throws Exception {
        return (Plugin) ((CordovaWebView) field(activity, "appView")).getPluginManager().getPlugin("MaxPlayerVLC");
    }

    /** libVLC's player, as VLCPlayer holds it (null without one). */
    public MediaPlayer media() throws Exception {
        Object player = field(plugin(), "player");
        return player != null ? (MediaPlayer) field(player, "vlcPlayer") : null;
    }

    /** A private field of the plugin's code (static when target is a class). */
    public static Object field(Object target, String name) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** The text of the player's error panel while it shows, else null. */
    public String errorText() {
        FrameLayout screen = LayoutProvider.getErrorScreen(activity);
        ViewGroup texts = (ViewGroup) screen.getChildAt(0);
        return screen.getVisibility() == View.VISIBLE ? ((TextView) texts.getChildAt(1)).getText().toString() : null;
    }

    /** A file that the tests stream from. */
    public static String file(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), text);
        return file.toURI().toString();
    }

    /** The activity's pause, stop and destroy, as when the app is closed. */
    public void finish() throws Exception {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        run(100);
        javaBridge.shutdown();
    }
}
