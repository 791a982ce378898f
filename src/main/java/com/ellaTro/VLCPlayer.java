/*
 * Plays streams with LibVLC inside a Cordova app. It places a native video layout around the
 * WebView, creates and releases players on one shared background thread, and sends tracks, state,
 * position, errors and telemetry back through Cordova callbacks. createPlayer or setStream lead to
 * startMediaPlayer, which builds a new player, or to changeMedia, which swaps media on the
 * existing one. Player events then drive the loader, the open timeout, stall detection and
 * reconnects with backoff. setStream, stop and close bump a stream generation counter, which the
 * start, media-change, reconnect, stall and timeout runnables capture and recheck, so work queued
 * for an older stream exits without acting.
 */
package com.ellaTro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class VLCPlayer {
  public static final String TAG = "[MaxPlayerVLC]";

  /**
   * Reconnect budget for a stream that has not reached Playing yet; reconnectStream gives up once
   * this many attempts have been made.
   */
  private static final int MAX_INITIAL_FAILURES = 5;
  /**
   * Cap on reconnects for non-live streams; live streams that have played once are not capped,
   * because neither give-up check in reconnectStream applies to them.
   */
  private static final int MAX_VOD_RECONNECTS = 10;
  /**
   * Time allowed between the Opening event and Playing before armOpenTimeout forces a reconnect.
   */
  private static final int OPEN_TIMEOUT_MS = 15000;
  /**
   * With a 5 s check period and a 12 s limit, a stall is noticed between 12 and 17 seconds after
   * the last TimeChanged, depending on where the check falls.
   */
  private static final int STALL_CHECK_INTERVAL_MS = 5000;
  private static final int STALL_TIMEOUT_MS = 12000;
  /**
   * Base of the exponential backoff; the delay doubles per attempt up to MAX_RECONNECT_DELAY_MS.
   */
  private static final int INITIAL_RECONNECT_DELAY_MS = 2000;
  private static final int MAX_RECONNECT_DELAY_MS = 30000;

  /**
   * One LibVLC instance shared by every VLCPlayer; it is created lazily by ensureLibVLC and
   * released only on the player thread.
   */
  private static volatile LibVLC libVLC;

  /**
   * Handler for the shared "vlc-player" thread, created on first use by playerHandler; all
   * instances queue work on the same thread, so their player operations run one at a time.
   */
  private static volatile Handler sPlayerHandler;
  private static volatile HandlerThread sPlayerThread;

  private Activity activity = null;
  private Configuration config = null;
  private CallbackContext callbackContext = null;
  private AudioManager audioManager;
  private AudioFocusRequest audioFocusRequest;
  private boolean resumeOnFocusGain = false;
  /**
   * Set only by a user pause (pause or playPause) and cleared by play, new streams and a transient
   * focus loss; while it is true, reconnectStream does nothing and a delayed seek does not resume.
   */
  private volatile boolean paused = false;

  public int resizeMode = 0;
  /**
   * Last scaled player size from resizeDialog; 0 by 0 means fullscreen, which showPlayer uses to
   * keep the background panel hidden.
   */
  public int w = 0;
  public int h = 0;
  private CordovaWebView webView;
  private FrameLayout mainLayout = null;
  private LinearLayout bg;
  private Dialog dialog;
  private String aspectRatio = null;
  /**
   * Pixel size of the player area on screen, not the decoded video size; it feeds setWindowSize
   * and the "fill" aspect ratio.
   */
  private int mVideoWidth = 0;
  private int mVideoHeight = 0;
  /**
   * Guards createPlayer so the layout and the first player are built once per instance.
   */
  private boolean initialized = false;
  /**
   * Written by the vout callback from LibVLC surface events.
   */
  private boolean isSurfaceViewDestroyed;

  // LibVLC - volatile because accessed from UI and player threads
  private volatile MediaPlayer vlcPlayer;
  private volatile IVLCVout vlcOut = null;
  /**
   * A start that was ready before the surface existed; surfaceCreated consumes it and seeks to
   * pendingTime.
   */
  private volatile boolean pendingPlay = false;
  private volatile long pendingTime = 0;
  /**
   * Tracks the SurfaceHolder lifecycle; it decides whether a start plays at once or is deferred
   * through pendingPlay.
   */
  private volatile boolean surfaceReady = false;
  /**
   * Lets the first TimeChanged of a stream hide the overlay once instead of on every tick.
   */
  private boolean overlayHidden = false;
  private boolean mediaInfoLogged = false;
  private DevicePerformance.Tier deviceTier = null;
  /**
   * True once a track list has been sent for the current stream; it is reset on each new stream or
   * callback.
   */
  private boolean tracksReported = false;
  private volatile String videoCodecHint = null;
  /**
   * Cached result of the AV1 hardware decoder probe; null means the codec list has not been
   * queried yet.
   */
  private Boolean av1HardwareDecoderAvailable = null;

  // Callback used to report track information and playback events
  private CallbackContext tracksCallbackContext;
  /**
   * Separate main-looper handlers are used so that removeCallbacksAndMessages(null) on one of them
   * cancels only its own kind of work, such as a track report, a reconnect, a stall check or an
   * open timeout.
   */
  private Handler tracksHandler = new Handler(Looper.getMainLooper());
  private boolean tracksReportPending = false;
  private SurfaceHolder.Callback surfaceCallback = null;

  // Reconnect/recovery fields
  private boolean isLiveStream = false;
  private String currentPage = null; // runtime page override (from setStream)
  private Uri currentUri = null;
  /**
   * Counts reconnects since the last Playing event, which resets it to 0; it also drives the
   * backoff delay.
   */
  private volatile int reconnectAttempt = 0;
  /**
   * Wall-clock time of the last progress sign (TimeChanged, Opening, Playing or a seek); 0 means
   * no progress has been seen yet.
   */
  private volatile long lastTimeChangedMs = 0;
  private long lastPositionPushMs = 0; // throttle POSITION_EVENT pushes
  private Handler reconnectHandler = new Handler(Looper.getMainLooper());
  private Handler stallHandler = new Handler(Looper.getMainLooper());
  private Handler openTimeoutHandler = new Handler(Looper.getMainLooper());
  private Runnable stallCheckRunnable;
  /**
   * False until the first Playing of the current stream; it selects the stricter
   * MAX_INITIAL_FAILURES limit.
   */
  private volatile boolean everPlayed = false;
  private volatile int streamGeneration = 0;
  /**
   * Set permanently by close; deferred callbacks check it so a closed instance never restarts
   * playback.
   */
  private volatile boolean closed = false;
  // Last observed playback position. Updated on TimeChanged and used by
  // the reconnect paths so they don't need to read vlcPlayer directly.
  private volatile long lastKnownPositionMs = 0;
  /**
   * Subtitle style is static and is read only when LibVLC is created, so a change needs a new
   * LibVLC instance, which subtitleStyleDirty requests.
   */
  private static int subtitleColor = 0xFFFFFF;
  private static int subtitleFontSize = 56;
  private static boolean subtitleStyleDirty = false;

  public VLCPlayer(Configuration config, Activity act, CallbackContext callbackContext,
      CordovaWebView webView) {
    // The codec hint is read from the controller config here and replaced per stream in setStream;
    // the tier chosen here sets both the LibVLC options and the per-media options.
    this.config = config;
    this.activity = act;
    this.callbackContext = callbackContext;
    this.webView = webView;
    this.videoCodecHint = extractVideoCodecHint(config.getController());

    webView.getView().setBackgroundColor(Color.BLACK);
    audioManager = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);

    // Detect device performance tier
    deviceTier = DevicePerformance.detect(act);
  }

  // ==================== Player Thread ====================

  private static synchronized Handler playerHandler() {
    // Synchronized and lazy, so concurrent first calls from any instance still create a single
    // HandlerThread and Handler.
    if (sPlayerHandler == null) {
      HandlerThread t = new HandlerThread("vlc-player");
      t.start();
      sPlayerThread = t;
      sPlayerHandler = new Handler(t.getLooper());
    }
    return sPlayerHandler;
  }

  private void postPlayer(Runnable r) {
    // Runs r in order behind all earlier player-thread work, which is how stop, release and
    // new-player setup are kept sequential.
    playerHandler().post(r);
  }

  private void runOnUi(Runnable r) {
    // UI work is dropped silently once the activity reference is null.
    if (activity != null) {
      activity.runOnUiThread(r);
    }
  }

  /**
   * Reconnect to the current stream with exponential backoff.
   * The reconnect itself is posted to the main-thread reconnect handler.
   */
  private void reconnectStream() {
    // With no URI (after stop or close) or no activity there is nothing to reconnect to; a user
    // pause also blocks reconnects, so a paused stream is not restarted behind the user.
    if (currentUri == null || activity == null) {
      return;
    }
    if (paused) {
      Log.i(TAG, "Reconnect skipped: user has paused");
      return;
    }

    // Any earlier scheduled reconnect, open timeout or stall check is cancelled first, so exactly
    // one recovery is pending at a time.
    reconnectHandler.removeCallbacksAndMessages(null);
    openTimeoutHandler.removeCallbacksAndMessages(null);
    stopStallDetection();

    // Give-up checks run before the attempt counter is incremented; a stream that never played
    // stops after 5 attempts, a VOD stream after 10, and both report a non-recoverable error to
    // the main callback.
    if (!everPlayed && reconnectAttempt >= MAX_INITIAL_FAILURES) {
      Log.e(TAG, "Stream never started after " + reconnectAttempt + " attempts, giving up");
      logTelemetry("error_fatal", currentUri, "never_started attempts=" + reconnectAttempt);
      LayoutProvider.showError(true);
      LayoutProvider.setError("Stream unavailable");
      sendPlayerError(false, "stream_unavailable", null);
      return;
    }

    if (!isLiveStream && reconnectAttempt >= MAX_VOD_RECONNECTS) {
      Log.e(TAG, "Max VOD reconnect attempts (" + MAX_VOD_RECONNECTS + ") reached, giving up");
      logTelemetry("error_fatal", currentUri, "reconnect_exhausted attempts=" + reconnectAttempt);
      LayoutProvider.showError(true);
      LayoutProvider.setError("Stream unavailable");
      sendPlayerError(false, "reconnect_exhausted", null);
      return;
    }

    // Backoff: attempt 1 waits 2000 ms, attempt 2 4000, attempt 3 8000, attempt 4 16000; from
    // attempt 5 the shift stays at 4, giving 32000, which is capped to 30000 ms.
    reconnectAttempt++;
    int delay = Math.min(INITIAL_RECONNECT_DELAY_MS * (1 << Math.min(reconnectAttempt - 1, 4)),
        MAX_RECONNECT_DELAY_MS);

    Log.w(TAG, "Reconnect attempt " + reconnectAttempt + " in " + delay
        + "ms (live=" + isLiveStream + ") URI=" + currentUri);
    logTelemetry("reconnect_scheduled", currentUri, "attempt=" + reconnectAttempt + " delayMs=" + delay);

    LayoutProvider.showError(false);
    LayoutProvider.showLoader(true);

    // The generation is captured now, so a setStream, stop or close during the delay makes the
    // runnable return without touching the new stream.
    final int gen = streamGeneration;
    // For VOD, resume at the last observed playback position (cached in
    // lastKnownPositionMs); live streams restart from the live edge.
    final long resumeTime = isLiveStream ? 0 : lastKnownPositionMs;
    // The resume time is fixed at scheduling time, so position updates during the delay do not
    // move it.
    Log.i(TAG, "Reconnect will resume at " + resumeTime + "ms (live=" + isLiveStream + ")");
    reconnectHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (gen != streamGeneration) {
          Log.i(TAG, "Reconnect aborted: stream changed (gen " + gen + " \u2192 " + streamGeneration + ")");
          return;
        }

        if (currentUri == null || activity == null) {
          return;
        }

        try {
          // With a live player and LibVLC, live streams swap media in place while VOD rebuilds the
          // player; with no player, a full prepare runs instead.
          if (vlcPlayer != null && libVLC != null) {
            if (isLiveStream) {
              // Live streams are refreshed on the current player instance.
              changeMedia(currentUri, resumeTime);
            } else {
              // VOD recovery recreates the player.
              rebuildMediaPlayerForStream(currentUri, resumeTime, false);
            }
          } else {
            // No player exists, for example after a failed start, so the full prepare path builds
            // one.
            preparePlayer(currentUri, resumeTime);
          }
        } catch (Exception e) {
          Log.e(TAG, "Reconnect error", e);
          logTelemetry("reconnect_error", currentUri, e.getMessage());
          // A failure inside the attempt counts as another attempt, so the give-up limits still
          // apply.
          reconnectStream(); // schedule another attempt
        }
      }
    }, delay);
  }

  private void startStallDetection() {
    // Only one stall checker runs at a time; stopStallDetection clears the field so a later
    // Playing can start a fresh one.
    if (stallCheckRunnable != null) {
      return;
    }
    // The checker is bound to the generation that started it and ends quietly after a stream
    // change.
    final int gen = streamGeneration;

    stallCheckRunnable = new Runnable() {
      @Override
      public void run() {
        if (gen != streamGeneration) {
          return; // stale — stream changed
        }
        if (vlcPlayer == null) {
          return;
        }

        long now = System.currentTimeMillis();
        long sinceLastTime = now - lastTimeChangedMs;

        // Only flag stall if we got at least one TimeChanged but it stopped
        if (lastTimeChangedMs > 0 && sinceLastTime > STALL_TIMEOUT_MS) {
          // Requires a TimeChanged to have been seen (non-zero timestamp) so a stream still
          // opening is left to the open timeout instead.
          Log.w(TAG, "Stall detected: no TimeChanged for " + sinceLastTime + "ms");
          logTelemetry("stall_detected", currentUri, "timeSinceLastUpdateMs=" + sinceLastTime);
          // Detection is stopped before reconnecting so the reconnect path starts from a clean
          // state.
          stopStallDetection();
          reconnectStream();
          return;
        }

        // Re-posts itself every 5 s until a stall, a stream change or stopStallDetection ends the
        // loop.
        stallHandler.postDelayed(this, STALL_CHECK_INTERVAL_MS);
      }
    };
    stallHandler.postDelayed(stallCheckRunnable, STALL_CHECK_INTERVAL_MS);
  }

  private void stopStallDetection() {
    // Clears every message on the stall handler, not only the stored runnable, since the loop
    // re-posts itself.
    stallHandler.removeCallbacksAndMessages(null);
    stallCheckRunnable = null;
  }

  // ==================== Audio Focus ====================

  private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
    // Runs on the main looper; each branch copies vlcPlayer into a final local so the posted pause
    // or play acts on the player that was current when focus changed.
    @Override
    public void onAudioFocusChange(int focusChange) {
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          // A transient loss, including duck, pauses and marks playback for resume; paused is
          // cleared so the later gain is not blocked by the user-pause check, and reconnect and
          // stall checks are cancelled so the pause is not treated as a failure.
          final MediaPlayer p = vlcPlayer;
          if (p != null && p.isPlaying()) {
            resumeOnFocusGain = true;
            paused = false;
            reconnectHandler.removeCallbacksAndMessages(null);
            stopStallDetection();
            postPlayer(new Runnable() {
              @Override
              public void run() {
                try {
                  p.pause();
                } catch (Exception e) {}
              }
            });
          }
          break;
        case AudioManager.AUDIOFOCUS_GAIN:
          final MediaPlayer p2 = vlcPlayer;
          // Resumes only if the pause came from focus loss and the user has not paused since; the
          // flag is cleared either way.
          if (resumeOnFocusGain && p2 != null && !paused) {
            postPlayer(new Runnable() {
              @Override
              public void run() {
                try {
                  p2.play();
                } catch (Exception e) {}
              }
            });
          }
          resumeOnFocusGain = false;
          break;
        case AudioManager.AUDIOFOCUS_LOSS:
          // A permanent loss pauses without arranging a resume.
          resumeOnFocusGain = false;
          final MediaPlayer p3 = vlcPlayer;
          if (p3 != null && p3.isPlaying()) {
            postPlayer(new Runnable() {
              @Override
              public void run() {
                try {
                  p3.pause();
                } catch (Exception e) {}
              }
            });
          }
          break;
      }
    }
  };

  private int requestAudioFocus() {
    if (audioManager == null) {
      return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
    }
    if (activity != null) {
      // Makes hardware volume keys control the media stream while this player is active.
      activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    int res;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From Android O a focus request object is built and kept so abandonAudioFocus can release
      // the same request; with setWillPauseWhenDucked(true), duck events reach the listener, which
      // pauses instead of lowering the volume.
      AudioAttributes playbackAttributes = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
          .build();
      audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(playbackAttributes)
          .setOnAudioFocusChangeListener(audioFocusChangeListener, new Handler(Looper.getMainLooper()))
          .setWillPauseWhenDucked(true)
          .build();
      res = audioManager.requestAudioFocus(audioFocusRequest);
    } else {
      // Before Android O the listener itself identifies the focus request.
      res = audioManager.requestAudioFocus(audioFocusChangeListener,
          AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    return res;
  }

  private void abandonAudioFocus() {
    if (audioManager == null) {
      return;
    }
    // Abandons through the stored request when one exists, otherwise through the listener;
    // resume-on-gain is cleared so a late gain cannot restart playback.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
      audioManager.abandonAudioFocusRequest(audioFocusRequest);
      audioFocusRequest = null;
    } else {
      audioManager.abandonAudioFocus(audioFocusChangeListener);
    }
    resumeOnFocusGain = false;
  }

  /**
   * Set a callback to be notified when tracks are available
   */
  public void setTracksCallback(CallbackContext callbackContext) {
    // Any report queued for the previous callback is cancelled, and the pending flag is cleared so
    // the next event can schedule again.
    this.tracksCallbackContext = callbackContext;
    // Reset report-once flag so a new callback always triggers a fresh report.
    this.tracksReported = false;
    this.tracksReportPending = false;
    tracksHandler.removeCallbacksAndMessages(null);
  }

  public int getSelectedSubtitleIndex() {
    if (vlcPlayer == null) {
      return -1;
    }
    try {
      // Returns LibVLC's track id, which matches the trackIndex keys sent in the track report; -1
      // is returned when there is no player or the read fails.
      return vlcPlayer.getSpuTrack();
    } catch (Exception e) {
      return -1;
    }
  }

  public int getSelectedAudioIndex() {
    if (vlcPlayer == null) {
      return -1;
    }
    try {
      return vlcPlayer.getAudioTrack();
    } catch (Exception e) {
      return -1;
    }
  }

  private void scheduleTracksReport() {
    // Debounces reports: at most one is queued, none after success, and none without a listener;
    // the 1.5 s delay gives LibVLC time to list its tracks.
    if (tracksReported || tracksCallbackContext == null || tracksReportPending) {
      return;
    }
    tracksReportPending = true;
    tracksHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        tracksReportPending = false;
        reportTracksIfReady();
      }
    }, 1500);
  }

  private void reportTracksIfReady() {
    // tracksReported becomes true only when at least one audio or subtitle track exists; with both
    // lists empty it stays false and the next TimeChanged schedules another try.
    if (tracksReported || tracksCallbackContext == null || vlcPlayer == null) {
      return;
    }
    try {
      JSONObject subtitles = getSubtitles();
      JSONObject audios = getAudios();
      if (audios.length() > 0 || subtitles.length() > 0) {
        tracksReported = true;
        JSONObject tracks = new JSONObject();
        tracks.putOpt("subtitles", subtitles);
        tracks.putOpt("audios", audios);
        tracks.putOpt("selectedSubtitle", getSelectedSubtitleIndex());
        tracks.putOpt("selectedAudio", getSelectedAudioIndex());
        Log.i(TAG, "Reporting tracks: subs=" + subtitles.length()
            + " audios=" + audios.length()
            + " selectedSub=" + getSelectedSubtitleIndex()
            + " selectedAudio=" + getSelectedAudioIndex());
        // Sends the lists keyed by track id, plus the current selections, on the tracks callback.
        new CallbackResponse(tracksCallbackContext).send(PluginResult.Status.OK, tracks, true);
      } else {
        Log.d(TAG, "Tracks not ready yet, will retry on next event");
      }
    } catch (Exception e) {
      Log.e(TAG, "Error reporting tracks", e);
    }
  }

  private void sendStateEvent(String state) {
    if (tracksCallbackContext == null) {
      return;
    }
    try {
      // State events use the tracks callback; the state field comes from the player (0 when there
      // is none) and the playbackState label is set by the caller.
      JSONObject payload = Payload.stateEvent(vlcPlayer,
          (vlcPlayer != null) ? vlcPlayer.getPlayerState() : 0, false);
      payload.put("playbackState", state);
      new CallbackResponse(tracksCallbackContext).send(PluginResult.Status.OK, payload, true);
    } catch (Exception e) {
      Log.e(TAG, "sendStateEvent failed", e);
    }
  }

  private void sendPlayerError(boolean recoverable, String reason, String errorMessage) {
    // Errors go to the main player callback with ERROR status; reason and message are added only
    // when non-null.
    if (callbackContext == null) {
      return;
    }
    try {
      JSONObject payload = new JSONObject();
      payload.put("eventType", "PLAYER_ERROR_EVENT");
      payload.put("recoverable", recoverable);
      if (reason != null) {
        payload.put("reason", reason);
      }
      if (errorMessage != null) {
        payload.put("errorMessage", errorMessage);
      }
      new CallbackResponse(callbackContext).send(PluginResult.Status.ERROR, payload, true);
    } catch (Exception e) {
      Log.e(TAG, "sendPlayerError failed", e);
    }
  }

  private void sendPositionEvent(MediaPlayer player) {
    if (tracksCallbackContext == null || player == null) {
      return;
    }
    try {
      JSONObject payload = new JSONObject();
      payload.put("eventType", "POSITION_EVENT");
      // Position and duration are read from the given player at send time; the TimeChanged handler
      // limits this to about once per second.
      payload.put("position", player.getTime());
      payload.put("duration", player.getLength());
      new CallbackResponse(tracksCallbackContext).send(PluginResult.Status.OK, payload, true);
    } catch (Exception e) {
      Log.e(TAG, "sendPositionEvent failed", e);
    }
  }

  private void armOpenTimeout() {
    // Re-arming replaces any earlier timeout; the Playing event cancels it, and a generation
    // change or close makes it a no-op when it fires.
    final int gen = streamGeneration;
    openTimeoutHandler.removeCallbacksAndMessages(null);
    openTimeoutHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (gen != streamGeneration || closed) {
          return;
        }
        if (vlcPlayer == null) {
          return;
        }
        Log.w(TAG, "Open timeout: no Playing within " + OPEN_TIMEOUT_MS + "ms");
        logTelemetry("open_timeout", currentUri, "ms=" + OPEN_TIMEOUT_MS);
        reconnectStream();
      }
    }, OPEN_TIMEOUT_MS);
  }

  public void applyAspectRatio(String ratio) {
    // The requested ratio is stored even without a player, but it is applied to LibVLC only when a
    // player exists.
    this.aspectRatio = ratio;
    if (this.vlcPlayer == null) {
      return;
    }
    // A null or "original" ratio resets to the video's own aspect ratio
    if (this.aspectRatio == null || this.aspectRatio.equals("original")) {
      this.aspectRatio = null;
      this.vlcPlayer.setAspectRatio(this.aspectRatio);
      return;
    }
    // "fill" stretches to the on-screen player area, for example a 1280 by 720 area gives
    // "1280:720"; before any size is known nothing is applied.
    if (this.aspectRatio.equals("fill")) {
      if (this.mVideoWidth > 0 && this.mVideoHeight > 0) {
        this.vlcPlayer.setAspectRatio(this.mVideoWidth + ":" + this.mVideoHeight);
      }
      return;
    }
    this.vlcPlayer.setAspectRatio(this.aspectRatio);
  }

  public void createPlayer(CordovaWebView webView) {
    if (this.initialized) {
      return;
    }
    this.initialized = true;
    this.createDialog(webView);
    // The first stream comes from the initial configuration and its start time.
    this.preparePlayer(config.getUri(), config.getTime());
  }

  private void releasePlayerAsync(final MediaPlayer playerToRelease) {
    releasePlayerAsync(playerToRelease, false, null);
  }

  /**
   * Release the MediaPlayer in the correct order.
   * If releaseLibAfter is true, also release the LibVLC instance on the
   * player thread after the player is released.
   * The afterReleaseOnUi callback is invoked on the UI thread after everything
   * is released.
   */
  private void releasePlayerAsync(final MediaPlayer playerToRelease, final boolean releaseLibAfter, final Runnable afterReleaseOnUi) {
    // With no player, only the optional LibVLC release and the UI callback run.
    if (playerToRelease == null) {
      if (releaseLibAfter) {
        releaseLibVLC();
      }
      if (afterReleaseOnUi != null) {
        runOnUi(afterReleaseOnUi);
      }
      return;
    }

    // Detach the event listener first so any pending events from the
    // old stream don't interfere.
    playerToRelease.setEventListener(null);

    // Route stop/detach/release to the player thread.
    postPlayer(new Runnable() {
      @Override
      public void run() {
        try {
          // Each step has its own try so a failure in stop or detach still lets release (and the
          // LibVLC release) run; the order is stop, vout callback removal and detach, player
          // release, then LibVLC.
          playerToRelease.stop();
        } catch (Exception e) {
          Log.e(TAG, "Error stopping player", e);
        }
        try {
          IVLCVout vout = playerToRelease.getVLCVout();
          vout.removeCallback(callback);
          if (vout.areViewsAttached()) {
            vout.detachViews();
          }
        } catch (Exception e) {
          Log.e(TAG, "Error detaching views", e);
        }
        try {
          playerToRelease.release();
        } catch (Exception e) {
          Log.e(TAG, "Error releasing player", e);
        }
        if (releaseLibAfter) {
          releaseLibVLCInternal();
        }
        if (afterReleaseOnUi != null) {
          // The UI callback runs only after the release has finished on the player thread, which
          // lets rebuildMediaPlayerForStream start the new player after the old one is gone.
          runOnUi(afterReleaseOnUi);
        }
      }
    });
  }

  // ==================== LibVLC Init ====================

  private void ensureLibVLC() {
    // Called on the player thread; an existing instance is reused, so tier and subtitle options
    // apply only when a new instance is created.
    if (libVLC != null) {
      return;
    }
    DevicePerformance.Tier tier = this.deviceTier;
    List<String> options = new ArrayList<>();

    options.add("--quiet");
    options.add("--no-stats");
    options.add("--drop-late-frames");
    options.add("--skip-frames");
    // A thread count of 0 lets the decoder choose its own count, and the codec list tries
    // mediacodec first, then iomx, then any module.
    options.add("--avcodec-threads=0");
    options.add("--codec=mediacodec,iomx,all");
    options.add("--http-reconnect");
    options.add("--no-audio-time-stretch");
    options.add("--no-osd");
    // The color int is concatenated in decimal, for example yellow 0xFFFF00 becomes 16776960.
    options.add("--freetype-fontsize=" + subtitleFontSize);
    options.add("--freetype-color=" + subtitleColor);

    // Performance tuning per device tier
    switch (tier) {
      case LOW:
        options.add("--network-caching=1000");
        options.add("--file-caching=500");
        options.add("--live-caching=500");
        // Cap rendering resolution on low-tier devices
        options.add("--preferred-resolution=720");
        options.add("--adaptive-maxheight=720");
        options.add("--adaptive-maxwidth=1280");
        options.add("--no-sub-autodetect-file");
        options.add("--no-video-title-show");
        options.add("--no-sout-all");
        options.add("--no-interact");
        options.add("--avcodec-skiploopfilter=4");
        break;
      case HIGH:
        options.add("--network-caching=3000");
        options.add("--file-caching=2000");
        options.add("--live-caching=2000");
        options.add("--preferred-resolution=-1"); // full resolution
        break;
      default:
        options.add("--network-caching=1500");
        options.add("--file-caching=1000");
        options.add("--live-caching=1000");
        options.add("--preferred-resolution=1080");
        break;
    }
    Log.i(TAG, "LibVLC init with tier=" + tier);
    libVLC = new LibVLC(activity.getApplicationContext(), options);
  }

  /**
   * Release the LibVLC instance. Must only be called after no MediaPlayer
   * instances are using it (i.e. inside the release handler or after a
   * MediaPlayer was already destroyed on the player thread).
   */
  private static void releaseLibVLCInternal() {
    // Static and unsynchronized, so callers run it on the player thread after the players using
    // the instance are released.
    if (libVLC != null) {
      try {
        libVLC.release();
      } catch (Exception e) {
        Log.e(TAG, "Error releasing LibVLC", e);
      }
      libVLC = null;
    }
  }

  /**
   * Release the LibVLC instance. Must be called after release() on the MediaPlayer.
   */
  public static void releaseLibVLC() {
    // Queued on the player thread so it runs after any stop and release already queued there.
    playerHandler().post(new Runnable() {
      @Override
      public void run() {
        releaseLibVLCInternal();
      }
    });
  }

  // ==================== Stream ====================

  private boolean isStale(int gen, Uri uri) {
    // A posted start is stale if the instance is closed, the generation moved on, the activity is
    // gone or finishing, or the URI it was started for is no longer current.
    if (closed) return true;
    if (gen != streamGeneration) {
      return true;
    }
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      return true;
    }
    if (uri == null || currentUri == null) {
      return true;
    }
    return !uri.equals(currentUri);
  }

  private void preparePlayer(Uri uri, long seekTo) {
    // Null or blank URLs show an error and leave any current player running.
    if (uri == null || uri.toString().trim().isEmpty()) {
      LayoutProvider.showError(true);
      LayoutProvider.setError("Missing stream URL");
      return;
    }

    // Resets per-stream state; the resume position is the requested start time, clamped so
    // negative values become 0.
    pendingPlay = false;
    pendingTime = 0;
    tracksReported = false;
    lastKnownPositionMs = seekTo > 0 ? seekTo : 0;
    currentUri = uri;
    paused = false;

    // A page override from setStream wins over the configured page; "home" and "tvChannels" (any
    // case) count as live.
    String page = (currentPage != null) ? currentPage : config.getPage();
    isLiveStream = page.equalsIgnoreCase("home") || page.equalsIgnoreCase("tvChannels");

    tracksHandler.removeCallbacksAndMessages(null);
    reconnectHandler.removeCallbacksAndMessages(null);
    stopStallDetection();

    // The old player is detached and released in the background, and the field is cleared at once
    // so its late events fail the owner check in the listener.
    if (this.vlcPlayer != null) {
      releasePlayerAsync(this.vlcPlayer);
      this.vlcPlayer = null;
      this.vlcOut = null;
    }

    overlayHidden = false;
    mediaInfoLogged = false;
    LayoutProvider.showError(false);
    // The overlay and loader are shown until the first TimeChanged hides them.
    LayoutProvider.getOverlay(activity).setVisibility(View.VISIBLE);
    if (mainLayout != null) {
      mainLayout.setVisibility(View.VISIBLE);
    }
    LayoutProvider.showLoader(true);

    startMediaPlayer(uri, seekTo);
  }

  private String extractVideoCodecHint(JSONObject playerConfig) {
    if (playerConfig == null) {
      return null;
    }

    // The first usable value among these keys wins, for example a blank "codec" and
    // "videoCodec":"HEVC" give "hevc" after trimming and lowercasing.
    String hint = firstNonEmpty(
        playerConfig.optString("codec", null),
        playerConfig.optString("videoCodec", null),
        playerConfig.optString("video_codec", null),
        playerConfig.optString("mimeType", null),
        playerConfig.optString("mime_type", null),
        playerConfig.optString("videoMimeType", null),
        playerConfig.optString("video_mime_type", null));

    return (hint != null) ? hint.trim().toLowerCase() : null;
  }

  private String firstNonEmpty(String... values) {
    if (values == null) {
      return null;
    }

    for (String value : values) {
      // Blank strings and the literal text "null" or "undefined" in any case are treated as
      // absent; the returned value is not trimmed.
      if (value != null && !value.trim().isEmpty() && !value.equalsIgnoreCase("null") && !value.equalsIgnoreCase("undefined")) {
        return value;
      }
    }

    return null;
  }

  private boolean isLikelyAv1Stream(Uri uri) {
    // A match anywhere in the hint or in the whole URI text counts as AV1.
    String hint = (videoCodecHint != null) ? videoCodecHint.toLowerCase() : "";
    if (hint.contains("av1") || hint.contains("av01") || hint.contains("video/av01")) {
      return true;
    }

    String uriText = (uri != null) ? uri.toString().toLowerCase() : "";
    return uriText.contains("av01") || uriText.contains("av1");
  }

  private boolean hasAv1HardwareDecoder() {
    // The codec list is queried once per instance and the result is reused.
    if (av1HardwareDecoderAvailable == null) {
      av1HardwareDecoderAvailable = hasHardwareDecoderForMime("video/av01");
    }
    return av1HardwareDecoderAvailable.booleanValue();
  }

  private boolean hasHardwareDecoderForMime(String mime) {
    try {
      MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
      // Only decoders that list the exact MIME type are examined; after the first matching type
      // the inner loop breaks, so each codec is judged once.
      for (MediaCodecInfo info : list.getCodecInfos()) {
        if (info == null || info.isEncoder()) {
          continue;
        }
        for (String type : info.getSupportedTypes()) {
          if (!mime.equalsIgnoreCase(type)) {
            continue;
          }
          // From Android Q the platform reports hardware acceleration; on older versions any
          // decoder whose name is not a known software one counts as hardware.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (info.isHardwareAccelerated()) {
              return true;
            }
          } else if (!isKnownSoftwareDecoder(info.getName())) {
            return true;
          }
          break;
        }
      }
    } catch (Exception e) {
      // A failed query is logged and treated as no hardware decoder.
      Log.e(TAG, "Error checking decoder support for " + mime, e);
    }
    return false;
  }

  private boolean isKnownSoftwareDecoder(String name) {
    if (name == null) {
      return false;
    }
    String lower = name.toLowerCase();
    // Names such as those starting with the platform's software prefixes, or containing ".sw." or
    // "software", are treated as software.
    return lower.startsWith("omx.google.")
        || lower.startsWith("c2.android.")
        || lower.contains(".sw.")
        || lower.contains("software");
  }

  private String inferVideoMime(Uri uri) {
    String hint = (videoCodecHint != null) ? videoCodecHint.toLowerCase() : "";
    String uriText = (uri != null) ? uri.toString().toLowerCase() : "";
    String combined = hint + " " + uriText;

    // The hint and URI are searched together, and AV1 is checked before HEVC and AVC, so text
    // mentioning both AV1 and HEVC maps to video/av01.
    if (combined.contains("av01") || combined.contains("av1") || combined.contains("video/av01")) {
      return "video/av01";
    }
    if (combined.contains("hevc") || combined.contains("h265") || combined.contains("h.265")
        || combined.contains("x265") || combined.contains("video/hevc")) {
      return "video/hevc";
    }
    if (combined.contains("avc") || combined.contains("h264") || combined.contains("h.264")
        || combined.contains("x264") || combined.contains("video/avc")) {
      return "video/avc";
    }

    return null;
  }

  private void logCapabilityPreflight(Uri uri) {
    // Without a recognized codec the preflight only records that the capability is unknown.
    String mime = inferVideoMime(uri);
    if (mime == null) {
      logTelemetry("capability_unknown", uri, "codecHintMissing");
      return;
    }
    boolean hwDecoder = hasHardwareDecoderForMime(mime);
    logTelemetry("capability_checked", uri, "mime=" + mime + " hwDecoder=" + hwDecoder);
  }

  private String sanitizeTelemetryUri(Uri uri) {
    if (uri == null) {
      return null;
    }

    try {
      // Query and fragment are dropped, for example "a/b?x=1#y" becomes "a/b"; if the builder
      // throws, the fallback cuts the text at the first '?' or '#', whichever comes first.
      return uri.buildUpon().clearQuery().fragment(null).build().toString();
    } catch (Exception e) {
      String value = uri.toString();
      int queryIndex = value.indexOf('?');
      int fragmentIndex = value.indexOf('#');
      int cutIndex = value.length();
      if (queryIndex >= 0) {
        cutIndex = Math.min(cutIndex, queryIndex);
      }
      if (fragmentIndex >= 0) {
        cutIndex = Math.min(cutIndex, fragmentIndex);
      }
      return value.substring(0, cutIndex);
    }
  }

  private String limitFirebaseValue(Object value, int maxLength) {
    if (value == null) {
      return null;
    }

    String text = String.valueOf(value);
    // Truncates by character count, for example a 150-character detail is cut to its first 100
    // characters.
    if (text.length() <= maxLength) {
      return text;
    }

    return text.substring(0, maxLength);
  }

  private void putFirebaseString(Bundle bundle, String key, Object value, int maxLength) {
    String text = limitFirebaseValue(value, maxLength);
    // Null or empty values leave the key out of the bundle rather than storing an empty string.
    if (text != null && text.length() > 0) {
      bundle.putString(key, text);
    }
  }

  private String crashlyticsValue(Object value, int maxLength) {
    String text = limitFirebaseValue(value, maxLength);
    // Crashlytics keys get "" in place of null.
    return (text != null) ? text : "";
  }

  private boolean shouldRecordNonFatal(String phase) {
    if (phase == null) {
      return false;
    }
    // Phases containing "fatal" or "blocked" become non-fatal reports, for example "error_fatal"
    // qualifies while "error" and "stall_detected" do not.
    String normalized = phase.toLowerCase();
    return normalized.contains("fatal")
        || normalized.contains("blocked");
  }

  private void sendFirebaseTelemetry(String player, String phase, Uri uri, String detail, String tier) {
    // Without an activity there is no application context to reach Firebase Analytics, so nothing
    // is sent.
    if (activity == null) {
      return;
    }

    String sanitizedUri = sanitizeTelemetryUri(uri);
    // Each field is limited to its own length before sending, and the URI passed here has had its
    // query and fragment removed.
    try {
      Bundle params = new Bundle();
      putFirebaseString(params, "player", player, 20);
      putFirebaseString(params, "phase", phase, 40);
      putFirebaseString(params, "tier", tier, 20);
      putFirebaseString(params, "manufacturer", Build.MANUFACTURER, 40);
      putFirebaseString(params, "model", Build.MODEL, 60);
      putFirebaseString(params, "hardware", Build.HARDWARE, 60);
      putFirebaseString(params, "page", config.getPage(), 40);
      putFirebaseString(params, "codec_hint", videoCodecHint, 40);
      putFirebaseString(params, "stream_uri", sanitizedUri, 100);
      putFirebaseString(params, "detail", detail, 100);
      params.putLong("timestamp_ms", System.currentTimeMillis());

      FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("player_telemetry", params);

      FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
      crashlytics.setCustomKey("player", player);
      crashlytics.setCustomKey("player_phase", crashlyticsValue(phase, 80));
      crashlytics.setCustomKey("player_tier", crashlyticsValue(tier, 40));
      crashlytics.setCustomKey("player_page", crashlyticsValue(config.getPage(), 80));
      crashlytics.setCustomKey("player_codec_hint", crashlyticsValue(videoCodecHint, 80));
      crashlytics.setCustomKey("player_stream_uri", crashlyticsValue(sanitizedUri, 300));
      crashlytics.log("player_telemetry player=" + player +
          " phase=" + phase +
          " tier=" + tier +
          " codec=" + videoCodecHint +
          " detail=" + detail);

      if (shouldRecordNonFatal(phase)) {
        crashlytics.recordException(new IllegalStateException("Player telemetry " + player + "/" + phase + ": " + detail));
      }
    } catch (Throwable error) {
      Log.w(TAG, "Firebase telemetry failed", error);
    }
  }

  private void logTelemetry(String phase, Uri uri, String detail) {
    // One telemetry event goes to three places: the log, Firebase, and a PLAYER_TELEMETRY_EVENT on
    // the main callback.
    String tier = (deviceTier != null) ? deviceTier.name() : "unknown";
    String message = "telemetry player=vlc phase=" + phase +
        " tier=" + tier +
        " manufacturer=" + Build.MANUFACTURER +
        " model=" + Build.MODEL +
        " hardware=" + Build.HARDWARE +
        " page=" + config.getPage() +
        " codecHint=" + videoCodecHint +
        " uri=" + uri +
        " detail=" + detail;
    Log.i(TAG, message);
    sendFirebaseTelemetry("vlc", phase, uri, detail, tier);

    JSONObject payload = new JSONObject();
    try {
      payload.putOpt("eventType", "PLAYER_TELEMETRY_EVENT");
      payload.putOpt("player", "vlc");
      payload.putOpt("phase", phase);
      payload.putOpt("tier", tier);
      payload.putOpt("manufacturer", Build.MANUFACTURER);
      payload.putOpt("model", Build.MODEL);
      payload.putOpt("hardware", Build.HARDWARE);
      payload.putOpt("page", config.getPage());
      payload.putOpt("codecHint", videoCodecHint);
      payload.putOpt("uri", (uri != null) ? uri.toString() : null);
      payload.putOpt("detail", detail);
      payload.putOpt("timestampMs", System.currentTimeMillis());
      new CallbackResponse(callbackContext).send(PluginResult.Status.OK, payload, true);
    } catch (Exception e) {
      Log.e(TAG, "Error sending telemetry event", e);
    }
  }

  private Media createMedia(Uri uri) {
    // Built on the player thread against the shared LibVLC; the caller passes it to setMedia and
    // then releases its own reference.
    Media media = new Media(libVLC, uri);

    String page = config.getPage();
    // Live detection here reads only the configured page, not the setStream override used for
    // isLiveStream.
    boolean isLive = page.equalsIgnoreCase("home") || page.equalsIgnoreCase("tvChannels");
    boolean codecHintIsAv1 = isLikelyAv1Stream(uri);
    // The hardware probe runs only for AV1; AV1 without a hardware decoder turns hardware decoding
    // off so the software decoder is used.
    boolean av1HardwareAvailable = codecHintIsAv1 && hasAv1HardwareDecoder();
    logCapabilityPreflight(uri);
    if (codecHintIsAv1) {
      Log.i(TAG, "AV1 stream detected (hint=" + videoCodecHint + ", hwDecoder=" + av1HardwareAvailable + ")");
    }

    if (isLive) {
      if (codecHintIsAv1) {
        media.setHWDecoderEnabled(av1HardwareAvailable, false);
      } else {
        media.setHWDecoderEnabled(true, false);
      }
      // Per-media options override the global tier caching; every tier uses 1500 ms for live
      // streams, LOW and the middle tier also zero the clock jitter and synchronization options,
      // and LOW turns subtitles off.
      switch (deviceTier) {
        case LOW:
          media.addOption(":network-caching=1500");
          media.addOption(":live-caching=1500");
          media.addOption(":clock-jitter=0");
          media.addOption(":clock-synchro=0");
          media.addOption(":no-spu");
          break;
        case HIGH:
          media.addOption(":network-caching=1500");
          media.addOption(":live-caching=1500");
          break;
        default:
          media.addOption(":network-caching=1500");
          media.addOption(":live-caching=1500");
          media.addOption(":clock-jitter=0");
          media.addOption(":clock-synchro=0");
          break;
      }
    } else {
      // Non-AV1 streams always allow hardware decoding; AV1 allows it only when a hardware decoder
      // was found.
      boolean allowHardwareDecoder = !codecHintIsAv1 || av1HardwareAvailable;
      media.setHWDecoderEnabled(allowHardwareDecoder, false);
      media.addOption(":network-caching=1500");
      media.addOption(":file-caching=1500");
    }

    return media;
  }

  /**
   * Change media without destroying the MediaPlayer.
   * Stops the current media, sets new URI, and plays.
   * The stop/setMedia/play calls are deferred to the player thread.
   */
  private void changeMedia(final Uri uri, final long seekTo) {
    // Clears per-stream reporting and timing state on the caller's thread before anything is
    // queued.
    tracksReported = false;
    tracksReportPending = false;
    tracksHandler.removeCallbacksAndMessages(null);
    stopStallDetection();
    currentUri = uri;
    mediaInfoLogged = false;

    overlayHidden = false;
    LayoutProvider.showError(false);
    LayoutProvider.getOverlay(activity).setVisibility(View.VISIBLE);
    LayoutProvider.showLoader(true);

    final MediaPlayer p = this.vlcPlayer;
    // Without a player there is nothing to reuse, so the full prepare path runs.
    if (p == null) {
      preparePlayer(uri, seekTo);
      return;
    }
    final int gen = streamGeneration;

    // Detach the event listener before stop so events still pending from
    // the previous stream are not handled. A new listener for this
    // generation is attached on the player thread after stop().
    p.setEventListener(null);

    // The listener for this generation is attached only after stop on the player thread, so the
    // Stopped event of the old media is not handled as an event of the new stream.
    postPlayer(new Runnable() {
      @Override
      public void run() {
        // Skipped if another setStream, stop or close ran while this was queued.
        if (gen != streamGeneration) {
          return;
        }
        try {
          p.stop();
        } catch (Exception e) {
          Log.e(TAG, "Error stopping for media change", e);
        }
        try {
          p.setEventListener(createPlayerListener(p, gen));
          Media media = createMedia(uri);
          p.setMedia(media);
          media.release();

          // Surface state is read here, on the player thread. If the surface is not ready yet,
          // playback waits for surfaceCreated to consume pendingPlay.
          if (!surfaceReady) {
            // The surface flag is read here on the player thread; if the surface is not ready,
            // surfaceCreated starts playback and seeks to pendingTime.
            pendingPlay = true;
            pendingTime = seekTo;
          } else {
            p.play();
            if (seekTo > 0) {
              p.setTime(seekTo);
            }
          }
        } catch (Exception e) {
          Log.e(TAG, "Error setting new media", e);
          runOnUi(new Runnable() {
            @Override
            public void run() {
              // Any failure while setting the new media falls back to a full rebuild on the UI
              // thread.
              preparePlayer(uri, seekTo);
            }
          });
        }
      }
    });
  }

  private void rebuildMediaPlayerForStream(Uri uri, long seekTo, boolean releaseLibAfter) {
    // Fields are cleared before the asynchronous release, so until preparePlayer runs other calls
    // see no player.
    final int gen = streamGeneration;
    final MediaPlayer oldPlayer = this.vlcPlayer;

    this.vlcPlayer = null;
    this.vlcOut = null;
    pendingPlay = false;
    pendingTime = 0;

    releasePlayerAsync(oldPlayer, releaseLibAfter, new Runnable() {
      @Override
      public void run() {
        // The new player is built only if nothing newer happened while the old one was released.
        if (closed || gen != streamGeneration) {
          return;
        }
        preparePlayer(uri, seekTo);
      }
    });
  }

  private void startMediaPlayer(final Uri uri, final long seekTo) {
    final int gen = streamGeneration;
    // The SurfaceView comes from a shared manager and is reused across players.
    final SurfaceView vlcView = PlayerViewManager.getInstance().getSurfaceView(activity);
    // Check for a user agent on the caller's thread.
    final boolean hasUserAgent = config.getUserAgent() != null;
    // Focus is requested on the caller's thread before setup is queued.
    requestAudioFocus();

    postPlayer(new Runnable() {
      @Override
      public void run() {
        // Staleness is checked again after ensureLibVLC because creating LibVLC can take time,
        // during which the stream may change.
        if (isStale(gen, uri)) {
          return;
        }
        try {
          ensureLibVLC();
          if (isStale(gen, uri) || libVLC == null) {
            return;
          }
          if (hasUserAgent) {
            // The configured user agent is passed as both arguments of setUserAgent.
            libVLC.setUserAgent(config.getUserAgent(), config.getUserAgent());
          }

          logTelemetry("start_player", uri, "seekTo=" + seekTo);
          MediaPlayer player = new MediaPlayer(libVLC);
          // The listener is attached before vlcPlayer is assigned, and events that arrive in
          // between fail the owner check and are dropped.
          player.setEventListener(createPlayerListener(player, gen));

          IVLCVout vout = player.getVLCVout();

          Media media = createMedia(uri);
          player.setMedia(media);
          media.release();

          // Scale 0 lets LibVLC fit the video to the window instead of a fixed zoom.
          player.setScale(0);
          // The vout is bound to the view, gets the surface callback and the layout listener, and
          // then attaches the views.
          vout.setVideoView(vlcView);
          vout.addCallback(callback);
          vout.attachViews(layoutListener);

          // Gives LibVLC the known on-screen size up front when resizeDialog or createDialog has
          // set one.
          if (mVideoWidth > 0 && mVideoHeight > 0) {
            vout.setWindowSize(mVideoWidth, mVideoHeight);
          }

          // Publishing the player only after setup means UI-thread callers see either no player or
          // a fully wired one.
          vlcPlayer = player;
          vlcOut = vout;

          // Same deferred-start rule as changeMedia: without a surface, playback waits for
          // surfaceCreated.
          if (!surfaceReady) {
            pendingPlay = true;
            pendingTime = seekTo;
          } else {
            player.play();
            if (seekTo > 0) {
              player.setTime(seekTo);
            }
          }
        } catch (Exception e) {
          Log.e(TAG, "startMediaPlayer failed", e);
          runOnUi(new Runnable() {
            @Override
            public void run() {
              // An error is shown only if this start is still current, and it uses the exception
              // message as its text.
              if (isStale(gen, uri)) return;
              LayoutProvider.showError(true);
              LayoutProvider.setError(e.getMessage());
              LayoutProvider.getOverlay(activity).setVisibility(View.GONE);
            }
          });
        }
      }
    });
  }

  /**
   * Set a new stream URI. Live streams on an existing player are swapped
   * with changeMedia(); VOD streams and pending subtitle style changes
   * rebuild the MediaPlayer.
   */
  public void setStream(Uri uri, JSONObject options, long seekTo) {
    // New stream intent — cancel any in-flight reconnect/stall check
    // from the previous stream and bump the generation counter so queued
    // runnables for the old stream won't execute.
    streamGeneration++;
    // Every new stream starts with a fresh reconnect budget and no Playing yet.
    reconnectAttempt = 0;
    reconnectHandler.removeCallbacksAndMessages(null);
    stopStallDetection();
    videoCodecHint = extractVideoCodecHint(options);
    logTelemetry("set_stream", uri, "seekTo=" + seekTo);
    lastKnownPositionMs = seekTo > 0 ? seekTo : 0;
    currentUri = uri;
    paused = false;
    everPlayed = false;

    if (options != null) {
      String page = options.optString("page", null);
      if (page != null && !page.isEmpty()) {
        // The page override is kept across later calls until another non-empty page replaces it.
        currentPage = page;
      }
    }

    String page = (currentPage != null) ? currentPage : config.getPage();
    isLiveStream = page.equalsIgnoreCase("home") || page.equalsIgnoreCase("tvChannels");

    // A pending subtitle style change rebuilds both the player and LibVLC, because the style is
    // read only when LibVLC is created in ensureLibVLC.
    if (subtitleStyleDirty) {
      subtitleStyleDirty = false;
      rebuildMediaPlayerForStream(uri, seekTo, true);
      return;
    }

    // VOD always gets a fresh player; only live streams swap media on the existing one.
    if (!isLiveStream && vlcPlayer != null) {
      rebuildMediaPlayerForStream(uri, seekTo, false);
      return;
    }

    if (vlcPlayer != null && libVLC != null) {
      changeMedia(uri, seekTo);
    } else {
      preparePlayer(uri, seekTo);
    }
  }

  //Convert Coordinates for Layout
  private Point getScreenSize() {
    // getRealSize includes system decoration areas, so this is the full physical display size.
    Display display = activity.getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getRealSize(size);
    return size;
  }

  private double[] scaleCoordinates(double top, double left, double width, double height) {
    // Inputs are in a 1920 by 1080 reference space, for example on a 1280 by 720 display both
    // scales are 2/3, so a width of 960 becomes 640.
    Point screenSize = getScreenSize();
    int screenWidth = screenSize.x;
    int screenHeight = screenSize.y;

    // Reference resolution: 1080p (1920x1080)
    int refWidth = 1920;
    int refHeight = 1080;

    // Scale to the current screen resolution
    double scaleX = screenWidth / (double) refWidth;
    double scaleY = screenHeight / (double) refHeight;

    return new double[]{
            top * scaleY,
            left * scaleX,
            width * scaleX,
            height * scaleY
    };
  }

  /**
   * Resizes player relative to the WebView
   *
   * @param top    number
   * @param left   number
   * @param width  number
   * @param height number
   */
  public void resizeDialog(double top, double left, double width, double height) {
    // Fullscreen
    if (width == 0 && height == 0) {
      // A 0 by 0 size means fullscreen: the background panel is hidden and the window size becomes
      // the display size.
      w = 0;
      h = 0;
      if (mainLayout != null) {
        mainLayout.setLayoutParams(LayoutProvider.resizePlayer(activity, config, dialog,
            0, 0, 0, 0));
      }
      if (bg != null) {
        bg.setVisibility(View.GONE);
      }
      // Report actual screen size for video rendering
      Point fsSize = getScreenSize();
      mVideoWidth = fsSize.x;
      mVideoHeight = fsSize.y;
    } else {
      double[] scaled = scaleCoordinates(top, left, width, height);
      // The sizes are truncated to whole pixels for w, h and the LibVLC window size.
      w = (int) scaled[2];
      h = (int) scaled[3];
      mVideoWidth = w;
      mVideoHeight = h;
      if (mainLayout != null) {
        mainLayout.setLayoutParams(LayoutProvider.resizePlayer(activity, config, dialog,
            scaled[0], scaled[1], scaled[2], scaled[3]));
      }
      if (bg != null) {
        bg.setVisibility(View.VISIBLE);
      }
    }

    // Always update LibVLC window size
    if (vlcOut != null) {
      // The window size is pushed to LibVLC only when a vout exists; otherwise startMediaPlayer
      // applies it to the next player.
      vlcOut.setWindowSize(mVideoWidth, mVideoHeight);
    }
  }

  public void hidePlayer(CordovaWebView webView) {
    // Only visibility changes; the player keeps running and the layout keeps its place.
    if (mainLayout != null) {
      mainLayout.setVisibility(View.GONE);
    }
    if (bg != null) {
      bg.setVisibility(View.GONE);
    }
  }

  public void showPlayer(CordovaWebView webView) {
    if (mainLayout != null) {
      mainLayout.setVisibility(View.VISIBLE);
    }
    if (bg != null) {
      // The background panel is shown only in windowed mode, decided by the last size set through
      // resizeDialog.
      if (w == 0 && h == 0) {
        bg.setVisibility(View.GONE);
      } else {
        bg.setVisibility(View.VISIBLE);
      }
    }
  }

  public void createBg(double top, double left, double width, double height) {
    double[] scaled = scaleCoordinates(top, left, width, height);
    // Any earlier panel is removed from its parent first so repeated calls leave a single panel.
    if (bg != null && bg.getParent() instanceof ViewGroup) {
      ((ViewGroup) bg.getParent()).removeView(bg);
    }
    bg = new LinearLayout(activity);
    bg.setLayoutParams(LayoutProvider.getRect(scaled[0], scaled[1],
            scaled[2], scaled[3]));
    bg.setBackgroundColor(Color.parseColor("#222222"));
    // The panel is added to the WebView's parent, not to the player layout.
    ViewGroup webViewHolder = (ViewGroup) webView.getView().getParent();
    webViewHolder.addView(bg, LayoutProvider.getRect(scaled[0], scaled[1],
            scaled[2], scaled[3]));
  }

  public void createDialog(CordovaWebView webView) {
    // The surface view and the layout views are shared singletons; views are added only when they
    // have no parent, so a rebuild reuses them in place.
    SurfaceView vlcView = PlayerViewManager.getInstance().getSurfaceView(activity);

    mainLayout = LayoutProvider.getMainLayout(activity);
    mainLayout.setBackgroundColor(Color.TRANSPARENT);

    // Clear the old callback to prevent duplicates from singleton surface view.
    if (surfaceCallback != null) {
      try {
        // Removing this instance's previous surface callback prevents the shared view from calling
        // two of them.
        vlcView.getHolder().removeCallback(surfaceCallback);
      } catch (Exception e) {
        Log.e(TAG, "Error removing old surface callback", e);
      }
    }

    // Set up a Surface callback to know if the surface is ready
    surfaceCallback = new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "SurfaceView surface created");
        surfaceReady = true;
        // Play on player thread
        final MediaPlayer p = vlcPlayer;
        // The pending start is copied and cleared before posting, so a second surfaceCreated
        // cannot play it twice.
        if (pendingPlay && p != null) {
          final long t = pendingTime;
          pendingPlay = false;
          pendingTime = 0;
          postPlayer(new Runnable() {
            @Override
            public void run() {
              try {
                p.play();
                if (t > 0) {
                  p.setTime(t);
                }
              } catch (Exception e) {
                Log.e(TAG, "pending play failed", e);
              }
            }
          });
        }
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Keeps LibVLC's window in line with the real surface size, ignoring zero sizes.
        if (vlcOut != null && width > 0 && height > 0) {
          vlcOut.setWindowSize(width, height);
        }
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "SurfaceView surface destroyed");
        // Starts made after this are deferred until the next surfaceCreated.
        surfaceReady = false;
      }
    };
    vlcView.getHolder().addCallback(surfaceCallback);

    // Check if surface is already ready (e.g. reused singleton)
    if (vlcView.getHolder().getSurface() != null && vlcView.getHolder().getSurface().isValid()) {
      // A reused view may already have a valid surface, in which case surfaceCreated is not
      // expected, so readiness is set directly.
      surfaceReady = true;
    }


    FrameLayout overlay = LayoutProvider.getOverlay(activity);
    ProgressBar loader = LayoutProvider.getLoader(activity);
    FrameLayout errorScreen = LayoutProvider.getErrorScreen(activity);

    if (bg != null && bg.getParent() != null) {
      ((ViewGroup) bg.getParent()).removeView(bg);
    }
    bg = new LinearLayout(activity);
    JSONObject bgDimensions = config.getBgDimensions();
    if (bgDimensions == null) {
      bgDimensions = new JSONObject();
    }
    // Missing dimensions default to 0, and one unit is added to the height before scaling.
    double[] bgScaled = scaleCoordinates(
            bgDimensions.optDouble("top", 0),
            bgDimensions.optDouble("left", 0),
            bgDimensions.optDouble("width", 0),
            bgDimensions.optDouble("height", 0)+1
    );
    bg.setLayoutParams(LayoutProvider.getRect(bgScaled[0], bgScaled[1],
            bgScaled[2], bgScaled[3]));
    bg.setBackgroundColor(Color.parseColor("#222222"));

    if (vlcView.getParent() == null) {
      mainLayout.addView(vlcView);
    }

    if (errorScreen.getParent() == null) {
      mainLayout.addView(errorScreen);
    }
    if (overlay.getParent() == null) {
      mainLayout.addView(overlay);
    }
    if (loader.getParent() == null) {
      mainLayout.addView(loader);
    }

    ViewGroup webViewHolder = (ViewGroup) webView.getView().getParent();
    webViewHolder.addView(bg, LayoutProvider.getRect(bgScaled[0], bgScaled[1],
            bgScaled[2], bgScaled[3]));

    // Pages other than home and tvChannels always take the fullscreen layout; those two use the
    // configured rectangle when it has a positive width and height, and otherwise fall back to
    // fullscreen.
    if (!config.getPage().equalsIgnoreCase("home") && !config.getPage().equalsIgnoreCase("tvchannels")) {
      if (mainLayout.getParent() == null) {
        webViewHolder.addView(mainLayout,
            LayoutProvider.resizePlayer(activity, config, dialog, 0, 0, 0, 0));
      } else {
        mainLayout.setLayoutParams(
            LayoutProvider.resizePlayer(activity, config, dialog, 0, 0, 0, 0));
      }
      // Store actual screen size for video rendering
      Point screenSize = getScreenSize();
      // In fullscreen the render size is the physical display size.
      mVideoWidth = screenSize.x;
      mVideoHeight = screenSize.y;
    } else {
      JSONObject dim = config.getDimensions();
      double top = (dim != null) ? dim.optDouble("top", 0) : 0;
      double left = (dim != null) ? dim.optDouble("left", 0) : 0;
      double w = (dim != null) ? dim.optDouble("width", 0) : 0;
      double h = (dim != null) ? dim.optDouble("height", 0) : 0;
      if (w > 0 && h > 0) {
        double[] scaled = scaleCoordinates(top, left, w, h);
        if (mainLayout.getParent() == null) {
          webViewHolder.addView(mainLayout,
              LayoutProvider.resizePlayer(activity, config, dialog, scaled[0], scaled[1], scaled[2], scaled[3]));
        } else {
          mainLayout.setLayoutParams(
              LayoutProvider.resizePlayer(activity, config, dialog, scaled[0], scaled[1], scaled[2], scaled[3]));
        }
        // In windowed mode the render size is the scaled rectangle, for example 960 by 540 on a
        // 1280 by 720 display gives 640 by 360.
        mVideoWidth = (int) scaled[2];
        mVideoHeight = (int) scaled[3];
      } else {
        if (mainLayout.getParent() == null) {
          webViewHolder.addView(mainLayout,
              LayoutProvider.resizePlayer(activity, config, dialog, 0, 0, 0, 0));
        } else {
          mainLayout.setLayoutParams(
              LayoutProvider.resizePlayer(activity, config, dialog, 0, 0, 0, 0));
        }
        Point screenSize = getScreenSize();
        mVideoWidth = screenSize.x;
        mVideoHeight = screenSize.y;
      }
    }
    mainLayout.setVisibility(View.VISIBLE);

    // A transparent WebView brought to the front keeps the web UI drawn over the video, with the
    // video showing through.
    webView.getView().setBackgroundColor(Color.TRANSPARENT);
    webView.getView().bringToFront();
  }

  private final IVLCVout.OnNewVideoLayoutListener layoutListener = new IVLCVout.OnNewVideoLayoutListener() {
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
      // Layout changes from a vout that is no longer current are ignored.
      if (vlcOut == null || vout != vlcOut) {
        return;
      }
      // Keep the window size at the known player dimensions
      if (mVideoWidth > 0 && mVideoHeight > 0) {
        // Whatever layout LibVLC proposes, the window is pinned to the known player area.
        vlcOut.setWindowSize(mVideoWidth, mVideoHeight);
      }
    }
  };

  private MediaPlayer.EventListener createPlayerListener(final MediaPlayer owner, final int gen) {
    return new MediaPlayer.EventListener() {
      @Override
      public void onEvent(MediaPlayer.Event event) {
        // Drops events from an old generation, from a replaced player, or after close, which is
        // what makes listener removal races harmless.
        if (closed || gen != streamGeneration || owner != vlcPlayer) {
          return;
        }
        switch (event.type) {
          case MediaPlayer.Event.Opening:
            LayoutProvider.showLoader(true);
            // The progress timestamp is refreshed and the 15 s open timeout is armed; stall
            // detection itself starts only on Playing.
            lastTimeChangedMs = System.currentTimeMillis();
            armOpenTimeout();
            break;

          case MediaPlayer.Event.Playing:
            LayoutProvider.showLoader(false);
            LayoutProvider.showError(false);
            // Reaching Playing marks the stream as started, resets the reconnect budget, cancels
            // the open timeout and starts stall checks.
            everPlayed = true;
            reconnectAttempt = 0;
            openTimeoutHandler.removeCallbacksAndMessages(null);
            lastTimeChangedMs = System.currentTimeMillis();
            startStallDetection();
            scheduleTracksReport();
            sendStateEvent("STATE_PLAYING");
            break;

          case MediaPlayer.Event.Paused:
            // Stall checks stop while paused or stopped, so a paused stream is not treated as
            // stalled.
            stopStallDetection();
            sendStateEvent("STATE_PAUSED");
            break;

          case MediaPlayer.Event.Stopped:
            stopStallDetection();
            break;

          case MediaPlayer.Event.TimeChanged:
            lastTimeChangedMs = System.currentTimeMillis();
            // Throttle POSITION_EVENT to ~1/s to avoid flooding the bridge
            if (lastTimeChangedMs - lastPositionPushMs >= 1000) {
              // Throttles POSITION_EVENT: with ticks every 250 ms starting at time 0, pushes
              // happen at 0 and at 1000 ms and are skipped in between.
              lastPositionPushMs = lastTimeChangedMs;
              sendPositionEvent(owner);
            }
            // Cache last known position for the reconnect paths.
            try {
              // Only positive times are cached, so a 0 read during a restart does not erase the
              // resume point.
              long t = owner.getTime();
              if (t > 0) {
                lastKnownPositionMs = t;
              }
            } catch (Exception ignored) {}
            LayoutProvider.showLoader(false);
            if (!overlayHidden) {
              overlayHidden = true;
              LayoutProvider.getOverlay(activity).setVisibility(View.GONE);
            }
            // Media info is logged once per stream, on the first time update, when tracks are
            // usually known.
            if (!mediaInfoLogged) {
              mediaInfoLogged = true;
              logMediaInfo(owner);
            }
            if (!tracksReported) {
              scheduleTracksReport();
            }
            break;

          case MediaPlayer.Event.EndReached:
            // For live streams an end counts as a drop and triggers a reconnect; for VOD it is a
            // real end, reported as STATE_ENDED.
            if (isLiveStream) {
              Log.w(TAG, "Live stream EndReached - attempting reconnect");
              reconnectStream();
            } else {
              stopStallDetection();
              sendStateEvent("STATE_ENDED");
            }
            break;

          case MediaPlayer.Event.EncounteredError:
            Log.e(TAG, "Stream error encountered, attempting reconnect");
            logTelemetry("error", currentUri, "EncounteredError");
            // Errors go through the same backoff and give-up limits as stalls and timeouts.
            reconnectStream();
            break;

          case MediaPlayer.Event.Buffering:
            float buffering = event.getBuffering();
            // Hysteresis: the loader shows under 25% and hides only at 100%, so values in between
            // leave it as it is.
            if (buffering < 25f) {
              LayoutProvider.showLoader(true);
            } else if (buffering >= 100f) {
              LayoutProvider.showLoader(false);
            }
            break;
        }
      }
    };
  }

  /**
   * Log stream media info (codec, bitrate, resolution, fps) after stream loads.
   */
  private void logMediaInfo(MediaPlayer player) {
    try {
      // Called from the event listener with the player that raised the event, not by reading
      // vlcPlayer.
      IMedia media = player.getMedia();
      if (media == null) {
        Log.i(TAG, "Stream: no media info available");
        return;
      }

      int trackCount = media.getTrackCount();
      Log.i(TAG, "Stream loaded: " + trackCount + " tracks");

      for (int t = 0; t < trackCount; t++) {
        IMedia.Track track = media.getTrack(t);
        if (track == null) continue;

        if (track instanceof IMedia.VideoTrack) {
          IMedia.VideoTrack vt = (IMedia.VideoTrack) track;
          // The frame rate uses integer division, for example 30000/1001 is logged as 29; a zero
          // denominator prints "?".
          String fpsStr = (vt.frameRateDen > 0) ? String.valueOf((vt.frameRateNum / vt.frameRateDen)) : "?";
          // Bitrate is divided by 1000 and labelled kbps; zero or negative values print "unknown".
          String bitrateStr = (vt.bitrate > 0) ? (vt.bitrate / 1000) + "kbps" : "unknown";
          logTelemetry("media_video", currentUri, "codec=" + vt.codec +
              " size=" + vt.width + "x" + vt.height +
              " bitrate=" + bitrateStr +
              " fps=" + fpsStr);
          Log.i(TAG, "  Video: " + vt.width + "x" + vt.height +
              " codec=" + vt.codec +
              " bitrate=" + bitrateStr +
              " fps=" + fpsStr);
        } else if (track instanceof IMedia.AudioTrack) {
          IMedia.AudioTrack at = (IMedia.AudioTrack) track;
          String bitrateStr = (at.bitrate > 0) ? at.bitrate / 1000 + "kbps" : "unknown";
          Log.i(TAG, "  Audio: codec=" + at.codec +
              " bitrate=" + bitrateStr +
              " rate=" + at.rate + "Hz" +
              " channels=" + at.channels);
        }
      }
    }catch (Exception e) {
      Log.e(TAG, "Error logging media info", e);
    }
  }

  /**
   * Added to each vout in startMediaPlayer and removed on release; events from a vout that is not
   * current are ignored.
   */
  IVLCVout.Callback callback = new IVLCVout.Callback() {
    @Override
    public void onSurfacesCreated(IVLCVout vout) {
      if (vout != vlcOut) return;
      isSurfaceViewDestroyed = false;
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
      if (vout != vlcOut) return;
      isSurfaceViewDestroyed = true;
    }
  };

  public void onPause() {
    // Cancel any pending reconnect so it doesn't restart the player behind the UI's back
    reconnectHandler.removeCallbacksAndMessages(null);
    openTimeoutHandler.removeCallbacksAndMessages(null);
    stopStallDetection();
  }

  public void destroy() {
    destroy(false);
  }

  public void destroy(boolean onDestroy) {
    // Hides the views, closes the player and then removes the background panel from its parent.
    hidePlayer(webView);
    close(onDestroy);
    if (this.bg != null && bg.getParent() != null) {
      ((ViewGroup) this.bg.getParent()).removeView(this.bg);
    }
    this.bg = null;
  }

  public void close() {
    close(false);
  }

  public void close(boolean onDestroy) {
    // Mark this instance as permanently closed so any in-flight deferred
    // callbacks (release path, startMediaPlayer/reconnect posts) bail out.
    closed = true;
    // The generation bump makes queued runnables stale even before the player fields are cleared
    // below.
    streamGeneration++;
    pendingPlay = false;
    pendingTime = 0;
    currentUri = null;
    tracksReportPending = false;
    tracksCallbackContext = null;
    abandonAudioFocus();
    tracksHandler.removeCallbacksAndMessages(null);
    reconnectHandler.removeCallbacksAndMessages(null);
    stopStallDetection();

    // Remove surface callback to prevent stale state on singleton surface view
    if (surfaceCallback != null) {
      try {
        // getExistingSurfaceView is used so closing does not create the shared view just to detach
        // from it.
        SurfaceView vlcView = PlayerViewManager.getInstance().getExistingSurfaceView();
        if (vlcView != null) {
          vlcView.getHolder().removeCallback(surfaceCallback);
        }
      } catch (Exception e) {
        Log.e(TAG, "Error removing surface callback on close", e);
      } finally {
        surfaceCallback = null;
      }
    }

    if (vlcPlayer != null) {
      // Capture and null out instance fields immediately so callers don't
      // race with the deferred release handler.
      final MediaPlayer player = vlcPlayer;
      // Fields are cleared before the asynchronous release so UI-thread calls see no player at
      // once.
      vlcPlayer = null;
      vlcOut = null;
      player.setEventListener(null);
      try {
        // The vout callback is removed here as well as in the release path, so no surface event
        // reaches this instance after close.
        player.getVLCVout().removeCallback(callback);
      } catch (Exception e) {
        Log.e(TAG, "Error removing vout callback on close", e);
      }
      // Release MediaPlayer + (optionally) LibVLC on the player thread
      // so everything is torn down in a deterministic order.
      releasePlayerAsync(player, onDestroy, null);
    } else {
      vlcOut = null;
      if (onDestroy) {
        // With no player the shared LibVLC is released only for activity destruction; a plain
        // close keeps it for the next player.
        releaseLibVLC();
      }
    }
    // NOTE: for non-destroy close, the LibVLC instance is kept alive
    // and reused for the next player.
  }

  public long getCurrentPosition() {
    if (this.vlcPlayer == null) {
      return 0;
    }
    // Reads the player directly on the caller's thread; the value is in milliseconds, and 0 means
    // no player.
    return this.vlcPlayer.getTime();
  }

  public long getDuration() {
    if (this.vlcPlayer == null) {
      return 0;
    }
    return this.vlcPlayer.getLength();
  }

  public void play() {
    final MediaPlayer p = this.vlcPlayer;
    if (p == null) {
      return;
    }
    // Clearing paused allows reconnects again; play itself runs on the player thread.
    paused = false;
    postPlayer(new Runnable() {
      @Override
      public void run() {
        try {
          p.play();
        } catch (Exception e) {
          Log.e(TAG, "play failed", e);
        }
      }
    });
  }

  public void pause() {
    final MediaPlayer p = this.vlcPlayer;
    if (p == null) {
      return;
    }
    // Marks a user pause so reconnects are suppressed, and cancels any queued reconnect and stall
    // check before pausing.
    paused = true;
    reconnectHandler.removeCallbacksAndMessages(null);
    stopStallDetection();
    postPlayer(new Runnable() {
      @Override
      public void run() {
        try {
          p.pause();
        } catch (Exception e) {
          Log.e(TAG, "pause failed", e);
        }
      }
    });
  }

  public boolean isPlaying() {
    if (this.vlcPlayer == null) {
      return false;
    }
    // 3 = playing
    return this.vlcPlayer.getPlayerState() == 3;
  }

  public void playPause() {
    final MediaPlayer p = this.vlcPlayer;
    if (p == null) {
      return;
    }
    // The playing state is read on the caller's thread, and the matching pause or play is queued
    // with the same paused bookkeeping as pause and play.
    if (p.isPlaying()) {
      paused = true;
      reconnectHandler.removeCallbacksAndMessages(null);
      stopStallDetection();
      postPlayer(new Runnable() {
        @Override
        public void run() {
          try {
            p.pause();
          } catch (Exception e) {
          }
        }
      });
    } else {
      paused = false;
      postPlayer(new Runnable() {
        @Override
        public void run() {
          try {
            p.play();
          } catch (Exception e) {
          }
        }
      });
    }
  }

  /**
   * Stop the player but don't release it.
   */
  public void stop() {
    // Bumping the generation and clearing currentUri makes queued starts, reconnects and timers
    // for this stream exit.
    streamGeneration++;
    // A start still waiting for the surface is dropped, so surfaceCreated does not replay it.
    pendingPlay = false;
    // The player is kept but its listener is removed; a later setStream rebuilds it for VOD or
    // reattaches a listener through changeMedia for live.
    pendingTime = 0;
    currentUri = null;
    abandonAudioFocus();
    reconnectHandler.removeCallbacksAndMessages(null);
    stopStallDetection();
    final MediaPlayer p = this.vlcPlayer;
    if (p == null) {
      return;
    }
    p.setEventListener(null);
    postPlayer(new Runnable() {
      @Override
      public void run() {
        try {
          p.stop();
        } catch (Exception e) {
          Log.e(TAG, "Error stopping player", e);
        }
      }
    });
  }

  public void seekTo(long seekTo) {
    final MediaPlayer p = this.vlcPlayer;
    if (p == null) {
      return;
    }
    // Negative targets are clamped to 0.
    if (seekTo < 0) {
      seekTo = 0;
    }

    // The progress timestamp is refreshed so the time spent seeking is not seen as a stall, and
    // the resume point follows the target.
    lastTimeChangedMs = System.currentTimeMillis();
    lastKnownPositionMs = seekTo;
    final long target = seekTo;
    postPlayer(new Runnable() {
      @Override
      public void run() {
        // Skipped if the player was replaced or closed before this ran, or if the media cannot
        // seek.
        if (p != vlcPlayer || closed) return;
        try {
          if (!p.isSeekable()) {
            return;
          }
          // A playing stream is paused around setTime and resumed 200 ms later, but only if it is
          // still current, not closed and not paused by the user.
          boolean wasPlaying = p.isPlaying();
          if (wasPlaying) {
            try {
              p.pause();
            } catch (Exception e) {}
          }
          p.setTime(target);
          if (wasPlaying) {
            // Give VLC time to cope
            playerHandler().postDelayed(new Runnable() {
              @Override
              public void run() {
                if (p == vlcPlayer && !paused && !closed) {
                  try {
                    p.play();
                  } catch (Exception e) {}
                }
              }
            }, 200);
          }
        } catch (Exception e) {
          Log.e(TAG, "seekTo failed", e);
        }
      }
    });
  }

  public JSONObject getPlayerState() {
    try {
      // Any exception while building the event falls back to a state-0 event.
      return Payload.stateEvent(vlcPlayer,
          vlcPlayer != null ? vlcPlayer.getPlayerState() : null, false);
    } catch (Exception e) {
      // Fall back to a state event for state 0.
      return Payload.stateEvent(vlcPlayer, 0, false);
    }
  }

  public JSONObject getSubtitles() {
    JSONObject subtitles = new JSONObject();
    try {
      // Keyed by LibVLC's track id as a string; with no player the call throws inside the try and
      // an empty object is returned.
      for (MediaPlayer.TrackDescription desc : vlcPlayer.getSpuTracks()) {
        JSONObject sub = new JSONObject();
        try {
          sub.putOpt("trackName", desc.name);
          sub.putOpt("trackIndex", desc.id);
          // Language is always sent as an empty string.
          sub.putOpt("lang", "");
          subtitles.putOpt(String.valueOf(desc.id), sub);
        } catch (JSONException e) {}
      }
    } catch (Exception e) {}
    return subtitles;
  }

  public JSONObject getAudios() {
    JSONObject audios = new JSONObject();
    try {
      // Same shape as getSubtitles: keyed by track id, empty language, and an empty object when
      // there is no player.
      for (MediaPlayer.TrackDescription desc : vlcPlayer.getAudioTracks()) {
        JSONObject audio = new JSONObject();
        try {
          audio.putOpt("trackName", desc.name);
          audio.putOpt("trackIndex", desc.id);
          audio.putOpt("lang", "");
          audios.putOpt(String.valueOf(desc.id), audio);
        } catch (JSONException e) {}
      }
    } catch (Exception e) {}
    return audios;
  }

  /**
   * Apply default subtitle appearance: color and font size.
   * Will be effective on next media start.
   */
  public void setSubtitleStyle(String color, String fontSize) {
    try {
      // The color is stored before the size is parsed, so an unparseable size leaves the new color
      // set but the dirty flag unset.
      subtitleColor = parseSubtitleColor(color);
      if (fontSize != null) {
        // A "px" suffix is stripped, and only 16, 26 and 32 have their own mapping; for example
        // "20px" falls to the default 56.
        int sizeInt = Integer.parseInt(fontSize.replace("px", ""));
        // Map CSS px sizes to libVLC font sizes
        subtitleFontSize = switch (sizeInt) {
          case 16 -> 40;
          case 26 -> 56;
          case 32 -> 72;
          default -> 56;
        };
      }

      Log.i(TAG, "Subtitle style set: color=0x" +
          Integer.toHexString(subtitleColor) + " fontSize=" + subtitleFontSize);
      // Marks the style for the next setStream, which then rebuilds both the player and LibVLC.
      subtitleStyleDirty = true;
    } catch (Exception e) {
      Log.e(TAG, "Error setting subtitle style", e);
    }
  }

  private int parseSubtitleColor(String color) {
    if (color == null) {
      // null and unknown names both give white.
      return 0xFFFFFF;
    }

    return switch (color.toLowerCase()) {
      case "yellow" -> 0xFFFF00;
      case "red" -> 0xFF0000;
      case "green" -> 0x00FF00;
      case "blue" -> 0x0000FF;
      case "black" -> 0x000000;
      default -> 0xFFFFFF;
    };
  }


  /**
   * Select subtitle track by index
   */
  public void selectSubtitle(String trackIndex) {
    if (vlcPlayer == null) {
      return;
    }
    try {
      // The index is a LibVLC track id as reported in trackIndex; text that is not a number is
      // logged and ignored.
      int index = Integer.parseInt(trackIndex);
      vlcPlayer.setSpuTrack(index);
    } catch (NumberFormatException e) {
      Log.e(TAG, "Invalid subtitle track index: " + trackIndex, e);
    } catch (Exception e) {
      Log.e(TAG, "Error setting subtitle track: " + trackIndex, e);
    }
  }

  /**
   * Select audio track by index
   */
  public void selectAudio(String trackIndex) {
    if (vlcPlayer == null) {
      return;
    }
    try {
      // Same id rule as selectSubtitle, applied to the audio track.
      int index = Integer.parseInt(trackIndex);
      vlcPlayer.setAudioTrack(index);
    } catch (NumberFormatException e) {
      Log.e(TAG, "Invalid audio track index: " + trackIndex, e);
    } catch (Exception e) {
      Log.e(TAG, "Error setting audio track: " + trackIndex, e);
    }
  }
}
