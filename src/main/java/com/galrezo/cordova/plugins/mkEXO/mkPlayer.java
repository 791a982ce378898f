/*
 * Drives one ExoPlayer for a Cordova plugin. preparePlayer builds the player, load control and
 * track selector from the page (home and tvChannels count as live) and the device tier, and binds
 * the player to LayoutProvider's view; setStream, play, seeks and track selection then act on that
 * player. Player events, watchdog results, telemetry and position ticks go back to JavaScript as
 * JSON through the shared callbackContext. Timers for buffering, first frame, stalls, position
 * pushes and backed-off reconnects run on main-looper handlers. The streamGeneration counter is
 * bumped by preparePlayer, setStream, play from IDLE, stop and close, and callbacks captured for
 * an older value return early.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one ExoPlayer reference at a time: preparePlayer replaces exoPlayer and close sets
 * it to null, so most public methods check exoPlayer for null first.
 */
public class mkPlayer {

    private final Activity activity;
    private final CallbackContext callbackContext;
    private final Configuration config;
    private CordovaWebView webView;
    /**
     * Last scaled width and height in pixels written by resizeDialog; both become 0 when
     * resizeDialog is asked for a 0x0 size.
     */
    public int w = 0;
    public int h = 0;
    private Dialog dialog;
    /**
     * Stream being played, possibly with a trailing "|extension" that buildSourceInfo splits off;
     * null before preparePlayer and after close, which makes reconnects and the re-prepare in
     * play() do nothing.
     */
    public Uri streamUri;
    private ExoPlayer exoPlayer;
    private DefaultTrackSelector trackSelector;
    /**
     * Compared with View.VISIBLE to fill the controller-visible flag of state events and of
     * getPlayerState.
     */
    private int controllerVisibility = View.GONE;
    /**
     * Set true only by pause() and by preparePlayer when autoPlay is off; while true,
     * reconnectStream and its scheduled task do nothing and onResume does not restart playback.
     * setStream, play and stop clear it.
     */
    private boolean paused = false;
    private AudioManager audioManager;
    public static final String TAG = "ExoPlayerPlugin";
    /**
     * Separate Cordova callback for track lists; reportTracksIfReady sends nothing while it is
     * null.
     */
    private CallbackContext tracksCallbackContext;
    /**
     * Main-looper handlers make every timer task in this class run on the UI thread, where
     * LayoutProvider's views are changed.
     */
    private Handler bufferingTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the single pending buffering-timeout task; every path that cancels it also sets it to
     * null, so a non-null value means a timeout is armed.
     */
    private Runnable bufferingTimeoutRunnable;
    // Effective timeout once stream source type is known: adaptive (HLS/DASH/SS)
    private static final int BUFFERING_TIMEOUT_ADAPTIVE_MS = 15_000;
    // Wider window for progressive sources
    private static final int BUFFERING_TIMEOUT_PROGRESSIVE_MS = 25_000;

    // First-frame (black-screen) watchdog. Distinct from the buffering watchdog: audio may play while
    // video stays black, so we time out only if the renderer never produces a first frame.
    private Handler renderTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending first-frame task, cleared by cancelRenderTimeout and by the task itself when it
     * runs.
     */
    private Runnable renderTimeoutRunnable;
    /**
     * Used for HLS, DASH and SmoothStreaming sources; anything else, or a null streamUri, gets the
     * 30 s window.
     */
    private static final int FIRST_FRAME_TIMEOUT_ADAPTIVE_MS = 12_000;
    // Wider window for progressive sources
    private static final int FIRST_FRAME_TIMEOUT_PROGRESSIVE_MS = 30_000;

    // Position push handler — sends POSITION_EVENT every ~1 second
    private Handler positionPushHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while the one-second position loop is scheduled; stopPositionPush removes it.
     */
    private Runnable positionPushRunnable;

    // Latch: report tracks once per media item, reset on prepare()
    private boolean tracksReported = false;
    /**
     * Set by onRenderedFirstFrame and cleared on every prepare path (preparePlayer, setStream,
     * play from IDLE, reconnect, tunneling retry); scheduleFirstFrameTimeout does nothing while it
     * is true.
     */
    private boolean firstFrameRendered = false;
    // Video tunneling is on by default; it is switched off once if the first frame never arrives.
    private boolean tunnelingEnabled = true;
    // Generation-guarded listener to handle seekTo after MediaSource is attached
    private Player.Listener seekOnReadyListener = null;
    // Player listener reference for leak-safe removal on reconnect/stop
    private Player.Listener playerEventListener = null;
    // Monotonic generation token: prevents stale callbacks from firing on torn-down listeners
    private int streamGeneration = 0;
    /**
     * Trimmed, lower-cased codec or MIME string from the controller config, replaced on each
     * setStream from its payload; inferVideoMime reads it together with the URI, and telemetry
     * reports it.
     */
    private String videoCodecHint = null;
    /**
     * Detected once in the constructor; preparePlayer calls DevicePerformance.detect again only if
     * this is null.
     */
    private DevicePerformance.Tier deviceTier = null;

    /**
     * Only reports focus changes to JavaScript: each of the four handled codes becomes an
     * audio-focus event named after the code, and the player is not paused or ducked here. Any
     * other focus code is ignored.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        JSONObject payload = Payload.audioFocusEvent(exoPlayer, "AUDIOFOCUS_LOSS_TRANSIENT");
                        CallbackResponse cr = new CallbackResponse(callbackContext);
                        cr.send(PluginResult.Status.OK, payload, true);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        JSONObject payload = Payload.audioFocusEvent(exoPlayer, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        CallbackResponse cr = new CallbackResponse(callbackContext);
                        cr.send(PluginResult.Status.OK, payload, true);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        JSONObject payload = Payload.audioFocusEvent(exoPlayer, "AUDIOFOCUS_GAIN");
                        CallbackResponse cr = new CallbackResponse(callbackContext);
                        cr.send(PluginResult.Status.OK, payload, true);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        JSONObject payload = Payload.audioFocusEvent(exoPlayer, "AUDIOFOCUS_LOSS");
                        CallbackResponse cr = new CallbackResponse(callbackContext);
                        cr.send(PluginResult.Status.OK, payload, true);
                    }
                }
            };

    // ===== CONNECTION RESILIENCE =====
    private boolean isLiveStream = false;
    private String currentPage = null;       // Page from setStream payload (overrides initial)
    /**
     * Count of reconnects scheduled since the last reset; it sets the backoff delay and, for VOD,
     * the give-up limit. STATE_READY, preparePlayer and setStream put it back to 0.
     */
    private int reconnectAttempt = 0;
    /**
     * Applies to VOD only; live streams reconnect without limit.
     */
    private static final int MAX_VOD_RECONNECTS = 10;
    /**
     * Backoff base: 2 s, doubled per attempt and capped at MAX_RECONNECT_DELAY_MS.
     */
    private static final int INITIAL_RECONNECT_DELAY_MS = 2000;
    private static final int MAX_RECONNECT_DELAY_MS = 30000;
    /**
     * Used for reconnect tasks only, so removeCallbacksAndMessages(null) on it cancels every
     * pending reconnect without touching the other timers.
     */
    private Handler reconnectHandler = new Handler(Looper.getMainLooper());

    // Stall detection (position-based)
    private static final int STALL_CHECK_INTERVAL_MS = 4000;
    private static final int STALL_THRESHOLD = 2; // Stalled for 2 checks = ~8s
    /**
     * -1 means no sample yet, so the first stall check after a start only records a position.
     */
    private long lastPlaybackPosition = -1;
    private int stallCount = 0;
    /**
     * Dedicated handler: stopStallDetection clears all of its messages at once.
     */
    private Handler stallHandler = new Handler(Looper.getMainLooper());
    private Runnable stallCheckRunnable;

    /**
     * If LayoutProvider still holds a main layout from earlier, it is torn down first; an
     * exception there is logged and construction carries on. The WebView background turns black
     * here and becomes transparent once createDialog inserts the video layout behind it.
     */
    public mkPlayer(Configuration config, Activity activity, CallbackContext callbackContext, CordovaWebView webView) {
        // Terminate previous layout instance if it exists.
        try {
            if (LayoutProvider.getExistingMainLayout() != null) {
                LayoutProvider.terminate();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error terminating previous layout", e);
        }

        this.config = config;
        this.activity = activity;
        this.callbackContext = callbackContext;
        this.webView = webView;
        webView.getView().setBackgroundColor(Color.BLACK);

        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Codec hint from the initial controller JSON; a null controller gives a null hint.
        videoCodecHint = extractVideoCodecHint(config.getController());
        deviceTier = DevicePerformance.detect(activity);
    }

    /**
     * Resetting the latch lets the next STATE_READY send the track lists to this new callback even
     * if they were already reported for the current stream.
     */
    public void setTracksCallback(CallbackContext ctx) {
        this.tracksCallbackContext = ctx;
        this.tracksReported = false;
    }

    /**
     * getRealSize returns the full display size in pixels, including areas used by system bars;
     * scaleCoordinates maps the 1920x1080 design grid onto it.
     */
    private Point getScreenSize() {
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        defaultDisplay.getRealSize(size);
        return size;
    }

    /**
     * Values 0 and 1 switch the resize mode and give the view its full size back; 2 and 3 shrink
     * the view to a centered 4:3 or 16:9 box. Any other value, or a missing PlayerView, changes
     * nothing.
     */
    public void selectAspect(int aspect) {
        PlayerView pv = LayoutProvider.playerView;
        if (pv == null) return;
        FrameLayout mainLayout = LayoutProvider.getMainLayout(activity);

        switch (aspect) {
            case 0: // Fit (RESIZE_MODE_FIT)
                pv.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                resetPlayerViewSize(pv);
                break;
            case 1: // Zoom (RESIZE_MODE_ZOOM)
                pv.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                resetPlayerViewSize(pv);
                break;
            case 2: // Force 4:3
                constrainPlayerViewToAspect(pv, mainLayout, 4.0 / 3.0);
                break;
            case 3: // Force 16:9
                constrainPlayerViewToAspect(pv, mainLayout, 16.0 / 9.0);
                break;
        }
    }

    /**
     * Also used by resizeDialog to undo a forced 4:3 or 16:9 box before the container itself is
     * resized.
     */
    private void resetPlayerViewSize(PlayerView pv) {
        // Restore MATCH_PARENT size
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        pv.setLayoutParams(params);
    }

    /**
     * Example: a 1920x1080 container (ratio 1.78) with target 4:3 (1.33) takes the else branch,
     * giving 1080 high and 1440 wide; a 1280x1024 container (1.25) with target 16:9 gives 1280
     * wide and 720 high. Before the container is laid out its size is 0 and the method returns
     * without any change.
     */
    private void constrainPlayerViewToAspect(PlayerView pv, FrameLayout mainLayout, double targetRatio) {
        // Compute the maximum size that fits within the container at the target aspect ratio,
        // then size the PlayerView to that bounding box; RESIZE_MODE_ZOOM fills it with the video.
        int containerW = mainLayout.getWidth();
        int containerH = mainLayout.getHeight();
        if (containerW <= 0 || containerH <= 0) return;

        double containerRatio = (double) containerW / containerH;
        int viewW, viewH;
        if (targetRatio > containerRatio) {
            // Target is wider than container → fill width, reduce height
            viewW = containerW;
            viewH = (int) (viewW / targetRatio);
        } else {
            // Target is taller than container → fill height, reduce width
            viewH = containerH;
            viewW = (int) (viewH * targetRatio);
        }

        // ZOOM crops the video to fill the box exactly, so the picture takes the forced ratio
        // instead of its own.
        pv.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                viewW, viewH, Gravity.CENTER);
        pv.setLayoutParams(params);
    }

    /**
     * Each listener captures the generation it was built for; every callback with a body first
     * compares it with streamGeneration and returns when they differ, so a listener left from an
     * earlier prepare goes silent. preparePlayer, setStream and play from IDLE each add a fresh
     * one, the latter two removing the previous one first.
     */
    private Player.Listener createPlayerEventListener(final int gen) {
        return new Player.Listener() {
            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                if (gen != streamGeneration) return;
                Log.d(TAG, "onIsLoadingChanged: " + isLoading);
            }

            @Override
            public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
                if (gen != streamGeneration) return;
                Log.i(TAG, "Playback parameters changed");
            }

            // Logs, builds a readable error text and a structured payload, drops the seek-ready
            // listener and the first-frame watchdog, then either gives up for non-recoverable
            // errors or hands over to reconnectStream; on every path JavaScript receives an ERROR
            // result carrying the payload.
            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                if (gen != streamGeneration) return;
                Log.e(TAG, "Player error: code=" + error.errorCode + " msg=" + error.getMessage());
                Throwable cause = error.getCause();
                if (cause != null) {
                    Log.e(TAG, "Player error cause: " + cause.getClass().getName() + ": " + cause.getMessage());
                }
                // Only non-zero codes and non-null messages are added, so the overlay can read
                // just "Playback Error" with no details.
                StringBuilder details = new StringBuilder();
                if (error.errorCode != 0) {
                    details.append("Code: ").append(error.errorCode).append("\n");
                }
                if (error.getMessage() != null) {
                    details.append("Message: ").append(error.getMessage()).append("\n");
                }
                if (cause != null && cause.getMessage() != null) {
                    details.append("Cause: ").append(cause.getMessage()).append("\n");
                }
                String errorText = "Playback Error\n\n" + details.toString();

                // Ensure ready-listener is removed on any playback error.
                removeSeekOnReadyListener();
                cancelRenderTimeout();

                // Check if this is a recoverable network error
                boolean isRecoverable = isRecoverableNetworkError(error);

                // Build structured payload before branching so every callback path
                // (recoverable + non-recoverable) carries error detail for the JS SDK.
                ExoPlaybackException erx = (error instanceof ExoPlaybackException)
                        ? (ExoPlaybackException) error : null;
                // erx is null for errors that are not ExoPlaybackException; the extra keys added
                // below are the same for both kinds.
                JSONObject payload = Payload.playerErrorEvent(exoPlayer, erx, error.getMessage());
                try {
                    payload.putOpt("errorCode", error.errorCode); // 2xxx = IO/network
                    payload.putOpt("errorCodeName", error.getErrorCodeName());
                    payload.putOpt("recoverable", isRecoverable);
                    Throwable pCause = error.getCause();
                    if (pCause != null) {
                        payload.putOpt("causeClass", pCause.getClass().getName());
                        payload.putOpt("causeMessage", pCause.getMessage());
                        // httpResponseCode is present only for HTTP status failures, the same
                        // cause isRecoverableNetworkError inspects.
                        if (pCause instanceof HttpDataSource.InvalidResponseCodeException) {
                            payload.putOpt("httpResponseCode",
                                    ((HttpDataSource.InvalidResponseCodeException) pCause).responseCode);
                        }
                    }
                } catch (JSONException ignored) { }

                // Non-recoverable path: pending reconnects, stall checks and the buffering timeout
                // are cancelled so nothing restarts the stream on its own; the player is left as
                // it is until setStream or play re-prepares it.
                if (!isRecoverable) {
                    // Non-recoverable error (codec failure, auth failure, etc.)
                    Log.e(TAG, "Non-recoverable player error, not reconnecting");
                    logTelemetry("error_fatal", streamUri, "code=" + error.errorCode + " message=" + error.getMessage());
                    reconnectHandler.removeCallbacksAndMessages(null);
                    stopStallDetection();
                    if (bufferingTimeoutRunnable != null) {
                        bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
                        bufferingTimeoutRunnable = null;
                    }
                    LayoutProvider.showError(activity, errorText);
                    CallbackResponse cr = new CallbackResponse(callbackContext);
                    cr.send(PluginResult.Status.ERROR, payload, true);
                    return;
                }

                // Recoverable: always attempt reconnect for live streams
                // For VOD, check retry limit
                if (isLiveStream || reconnectAttempt < MAX_VOD_RECONNECTS) {
                    // Live errors reconnect every time; VOD reconnects while fewer than
                    // MAX_VOD_RECONNECTS attempts were scheduled since the last reset, and past
                    // that the error overlay is shown instead.
                    Log.i(TAG, "Recoverable network error, initiating reconnect");
                    logTelemetry("error_recoverable", streamUri, "code=" + error.errorCode + " message=" + error.getMessage());
                    reconnectStream();
                } else {
                    LayoutProvider.showError(activity, errorText);
                }
                // Sent on both recoverable paths, so JavaScript sees each error even when a
                // reconnect is already scheduled.
                CallbackResponse cr = new CallbackResponse(callbackContext);
                cr.send(PluginResult.Status.ERROR, payload, true);
            }

            // Cancels the pending buffering timeout on every state change, so at most one is ever
            // armed, and re-arms it only on entering BUFFERING. Each state then runs its own
            // branch, and every change ends with a state event to JavaScript.
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (gen != streamGeneration) return;
                Log.i(TAG, "onPlaybackStateChanged: " + playbackState + " (IDLE=1, BUFFERING=2, READY=3, ENDED=4)");

                // Always cancel any previous buffering timeout on state change
                if (bufferingTimeoutRunnable != null) {
                    bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
                    bufferingTimeoutRunnable = null;
                }

                if (playbackState == Player.STATE_BUFFERING) {
                    // Stall checks stop during buffering because the position is expected to stand
                    // still; the buffering timeout takes over that job.
                    LayoutProvider.showSpinner(activity);
                    stopStallDetection();

                    // Both live and VOD: reconnect if buffering lasts longer than the timeout.
                    bufferingTimeoutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Acts only if the same generation is still current and the player is
                            // still buffering when the delay runs out; any state change in between
                            // would already have removed this task.
                            if (gen != streamGeneration) return;
                            if (exoPlayer == null) return;
                            if (exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                                long bufferedMs = exoPlayer.getBufferedPosition();
                                long positionMs = exoPlayer.getCurrentPosition();
                                Log.e(TAG, "Buffering timeout - triggering reconnect URI=" + streamUri
                                        + " buffered=" + bufferedMs + "ms pos=" + positionMs + "ms"
                                        + " playWhenReady=" + exoPlayer.getPlayWhenReady());
                                // reconnectStream counts this as an attempt, so repeated buffering
                                // timeouts on VOD also run into MAX_VOD_RECONNECTS.
                                reconnectStream();
                            }
                        }
                    };
                    // Example: an .m3u8 URI infers HLS and waits 15 s; an .mp4 URI, an unknown
                    // type or a null streamUri waits 25 s.
                    int timeoutMs = BUFFERING_TIMEOUT_ADAPTIVE_MS;
                    SourceInfo bufferingSource = streamUri == null ? null : buildSourceInfo(streamUri);
                    if (bufferingSource == null || !isAdaptiveSourceType(bufferingSource.type)) {
                        timeoutMs = BUFFERING_TIMEOUT_PROGRESSIVE_MS;
                    }
                    bufferingTimeoutHandler.postDelayed(bufferingTimeoutRunnable, timeoutMs);
                }

                if (playbackState == Player.STATE_READY) {
                    // Reaching READY clears pending reconnects and resets the attempt counter, so
                    // the next failure starts the backoff at 2 s again.
                    Log.i(TAG, "Playback READY - hiding spinner, resetting reconnect counter");
                    reconnectHandler.removeCallbacksAndMessages(null);
                    reconnectAttempt = 0;
                    LayoutProvider.hideSpinner();
                    LayoutProvider.hideError();
                    reportTracksIfReady();
                    // Arm the first-frame watchdog: if READY but no video frame ever arrives, time out.
                    // An audio-only config or media without a video track renders no frame at all.
                    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                    // No watchdog is armed without mapped track info, with an audio-only config,
                    // or when the media has no video track. READY can be reached more than once
                    // per item, and scheduleFirstFrameTimeout returns early once a frame was seen.
                    if (!config.isAudioOnly() && mappedTrackInfo != null && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                            != MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS) {
                        scheduleFirstFrameTimeout(gen);
                    }
                }

                if (playbackState == Player.STATE_ENDED) {
                    // A live source reaching ENDED goes through reconnectStream with its backoff
                    // and guards; VOD only tidies up.
                    if (isLiveStream) {
                        // Live stream should not end - treat as error and reconnect
                        Log.w(TAG, "Live stream STATE_ENDED - attempting reconnect");
                        reconnectStream();
                    } else {
                        Log.i(TAG, "VOD playback ended");
                        stopStallDetection();
                        LayoutProvider.hideSpinner();
                    }
                }

                // IDLE follows a stop or an error, so the seek listener and the watchdog have
                // nothing left to wait for.
                if (playbackState == Player.STATE_IDLE) {
                    // A state transition to IDLE means player is not currently buffering
                    // a new media item; remove any pending one-shot seek ready listener.
                    removeSeekOnReadyListener();
                    cancelRenderTimeout();
                }

                // Sent for every state, including those whose branch above already started a
                // reconnect.
                JSONObject payload = Payload.stateEvent(exoPlayer, playbackState, controllerVisibility == View.VISIBLE);
                CallbackResponse cr = new CallbackResponse(callbackContext);
                cr.send(PluginResult.Status.OK, payload, true);
            }

            // A rendered frame ends the first-frame watchdog for this item and clears spinner and
            // error overlay; it does not touch reconnectAttempt, which the READY branch resets.
            @Override
            public void onRenderedFirstFrame() {
                if (gen != streamGeneration) return;
                // Video actually produced a first frame — the stream is decoding/rendering, not silent.
                firstFrameRendered = true;
                cancelRenderTimeout();
                LayoutProvider.hideSpinner();
                LayoutProvider.hideError();
                long position = exoPlayer == null ? -1L : exoPlayer.getCurrentPosition();
                Log.i(TAG, "First video frame rendered at position=" + position + "ms");
                logTelemetry("first_frame", streamUri, "position=" + position);
            }

            // Stall detection and the one-second position push run only while the player reports
            // playing; both start methods stop their previous loop first, so repeated true
            // callbacks never stack two loops.
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (gen != streamGeneration) return;
                Log.i(TAG, "onIsPlayingChanged: " + isPlaying);
                if (isPlaying) {
                    LayoutProvider.hideSpinner();
                    startStallDetection();
                    startPositionPush();
                } else {
                    stopStallDetection();
                    stopPositionPush();
                }
            }

            @Override
            public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPos, @NonNull Player.PositionInfo newPos, int reason) {
                if (gen != streamGeneration) return;
                // No-op: tracks are reported on STATE_READY via reportTracksIfReady().
            }

            @Override
            public void onTracksChanged(@NonNull TrackGroupArray trackGroups, @NonNull TrackSelectionArray trackSelections) {
                if (gen != streamGeneration) return;
                // No-op: tracks are reported on STATE_READY via reportTracksIfReady().
            }

            // Has no body, so it needs no generation check.
            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                // No-op
            }
        };
    }

    /**
     * The field is cleared even when there is no player to remove the listener from, so a later
     * call finds nothing to remove.
     */
    private void removeSeekOnReadyListener() {
        if (seekOnReadyListener != null && exoPlayer != null) {
            exoPlayer.removeListener(seekOnReadyListener);
        }
        seekOnReadyListener = null;
    }

    /**
     * Only I/O codes count as recoverable: IO_UNSPECIFIED, connection failed, connection timeout
     * and read-position-out-of-range always do, and bad HTTP status does unless the cause carries
     * 401, 403, 404 or 410. Example: a 503 response returns true, a 404 returns false, and every
     * other code, such as decoder or parsing errors, returns false.
     */
    private boolean isRecoverableNetworkError(PlaybackException error) {
        if (error == null) {
            return false;
        }
        int code = error.errorCode;
        switch (code) {
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
            case PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE:
                return true;
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                break;
            default:
                return false;
        }

        Throwable cause = error.getCause();
        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
            int respCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
            // Auth failures and not-found are usually non-recoverable by retry.
            if (respCode == 401 || respCode == 403 || respCode == 404 || respCode == 410) {
                return false;
            }
        }
        return true;
    }

    /**
     * Audio-only configs get no view layout. preparePlayer then builds the player from the
     * configured URI; setStream returns early until this has run.
     */
    public void createPlayer(CordovaWebView webView) {
        if (!config.isAudioOnly()) {
            this.createDialog(webView);
        }
        this.preparePlayer(config.getUri());
    }


    /**
     * Only hides or shows the container; playback, timers and callbacks keep running.
     */
    public void hidePlayer(CordovaWebView webView) {
        LayoutProvider.getMainLayout(activity).setVisibility(View.GONE);
    }

    public void showPlayer(CordovaWebView webView) {
        LayoutProvider.getMainLayout(activity).setVisibility(View.VISIBLE);
    }

    /**
     * No player gives 0; otherwise ExoPlayer's value, which is C.TIME_UNSET while the duration is
     * unknown.
     */
    public long getDuration() {
        if (exoPlayer == null) {
            return 0L;
        }
        return exoPlayer.getDuration();
    }

    public long getCurrentPosition() {
        if (exoPlayer == null) {
            return 0L;
        }
        return exoPlayer.getCurrentPosition();
    }

    /**
     * Inputs are in a 1920x1080 design grid, and each axis is scaled on its own. Example: on a
     * 1280x720 screen both factors are 0.667, so left 960 and width 480 become 640 and 320. The
     * array order is top, left, width, height.
     */
    private double[] scaleCoordinates(double top, double left, double width, double height) {
        Point screenSize = getScreenSize();
        double scaleX = screenSize.x / 1920.0;
        double scaleY = screenSize.y / 1080.0;

        double adjustedTop = top * scaleY;
        double adjustedLeft = left * scaleX;
        double adjustedWidth = width * scaleX;
        double adjustedHeight = height * scaleY;

        return new double[]{adjustedTop, adjustedLeft, adjustedWidth, adjustedHeight};
    }

    /**
     * The PlayerView goes back to full size first, dropping any forced aspect box from
     * selectAspect. Only width and height both 0 collapse the layout; if just one is 0 the values
     * are still scaled and passed on, and w and h keep the truncated pixel values.
     */
    public void resizeDialog(double top, double left, double width, double height) {
        if (LayoutProvider.playerView != null) {
            resetPlayerViewSize(LayoutProvider.playerView);
        }
        if (width == 0 && height == 0) {
            w = 0;
            h = 0;
            LayoutProvider.animateResize(LayoutProvider.getMainLayout(activity), 0, 0, 0, 0);
        } else {
            double[] coords = scaleCoordinates(top, left, width, height);
            w = (int) coords[2];
            h = (int) coords[3];
            LayoutProvider.animateResize(LayoutProvider.getMainLayout(activity), coords[0], coords[1], coords[2], coords[3]);
        }
    }

    /**
     * Two paths: an existing layout is reopened and brought forward, otherwise a new layout gets
     * the player view, a page-dependent size and a place in the WebView's parent. Either way the
     * WebView ends up transparent and in front, so the video shows through wherever the page is
     * transparent.
     */
    public void createDialog(CordovaWebView webView) {
        Log.i(TAG, "createDialog: page=" + config.getPage());
        if (LayoutProvider.getExistingMainLayout() != null) {
            Log.d(TAG, "createDialog: reusing existing layout");
            LayoutProvider.open();
            LayoutProvider.getMainLayout(activity).bringToFront();
            webView.getView().setBackgroundColor(Color.TRANSPARENT);
            webView.getView().bringToFront();
            return;
        } else {
            LayoutProvider.getMainLayout(activity);
            LayoutProvider.getExoPlayerView(activity, config);
            // The player view is added before sizing, so preparePlayer can later bind the player
            // to it.
            LayoutProvider.getMainLayout(activity).addView(LayoutProvider.getExoPlayerView(activity, config));

            // Dynamically set the layout size based on the page
            if (config.getPage().equalsIgnoreCase("home") || config.getPage().equalsIgnoreCase("tvChannels")) {
                // Set to dimensions sent from JavaScript
                JSONObject dimensions = config.getDimensions();
                // Only home and tvChannels use the dimensions from JavaScript; a size needs both
                // width and height above 0, otherwise the layout starts at 0x0.
                if (dimensions != null) {
                    double top = dimensions.optDouble("top", 0),
                            left = dimensions.optDouble("left", 0),
                            width = dimensions.optDouble("width", 0),
                            height = dimensions.optDouble("height", 0);

                    if (width > 0 && height > 0) {
                        double[] coords = scaleCoordinates(top, left, width, height);
                        LayoutProvider.getMainLayout(activity).setLayoutParams(
                                LayoutProvider.resizePlayer(coords[0], coords[1], coords[2], coords[3])
                        );
                    } else {
                        LayoutProvider.getMainLayout(activity).setLayoutParams(LayoutProvider.resizePlayer(0, 0, 0, 0));
                    }
                } else {
                    // If no dimensions are sent, fallback to a hidden layout
                    LayoutProvider.getMainLayout(activity).setLayoutParams(LayoutProvider.resizePlayer(0, 0, 0, 0));
                }
            } else {
                // For other pages, start with a zero-size layout
                LayoutProvider.getMainLayout(activity).setLayoutParams(LayoutProvider.resizePlayer(0, 0, 0, 0));
            }

            // Made visible even at 0x0; a later resizeDialog gives it a real size.
            LayoutProvider.getMainLayout(activity).setVisibility(View.VISIBLE);
            LayoutProvider.getMainLayout(activity).bringToFront();
            webView.getView().setBackgroundColor(Color.TRANSPARENT);
            ((ViewGroup) webView.getView().getParent()).addView(LayoutProvider.getMainLayout(activity));
            // The layout was just added to the WebView's parent, which must be a ViewGroup;
            // bringing the WebView to the front keeps the web UI above the video.
            webView.getView().bringToFront();
        }
    }

    /**
     * Routes hardware volume keys to the music stream and asks for long-term focus on it; the
     * returned code only decides the audio-focus string in preparePlayer's start event.
     */
    private int setupAudio() {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        return audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Keys are tried in order and the first usable value wins, then it is trimmed and lower-cased.
     * Example: {"codec": "", "mimeType": " Video/HEVC"} skips the empty codec and returns
     * "video/hevc".
     */
    private String extractVideoCodecHint(JSONObject controller) {
        if (controller == null) {
            return null;
        }
        String codec = firstNonEmpty(
                controller.optString("codec", null),
                controller.optString("videoCodec", null),
                controller.optString("video_codec", null),
                controller.optString("mimeType", null),
                controller.optString("mime_type", null),
                controller.optString("videoMimeType", null),
                controller.optString("video_mime_type", null)
        );
        return codec == null ? null : codec.trim().toLowerCase();
    }

    /**
     * Blank values and the literal strings "null" and "undefined" in any case are skipped; the
     * winning value is returned untrimmed.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }

        for (String value : values) {
            if (value != null && !value.trim().isEmpty()
                    && !value.equalsIgnoreCase("null")
                    && !value.equalsIgnoreCase("undefined")) {
                return value;
            }
        }

        return null;
    }

    /**
     * Matches by substring over the hint and the lower-cased URI, testing AV1 first, then HEVC,
     * then AVC, so the first family found wins. Example: no hint and a URI ending in
     * stream_h265.m3u8 return "video/hevc". No match returns null, and getCapabilityBlockReason
     * then lets the stream through.
     */
    private String inferVideoMime(Uri uri) {
        String hint = videoCodecHint == null ? "" : videoCodecHint.toLowerCase();
        String uriHint = uri == null ? "" : uri.toString().toLowerCase();
        String joined = hint + " " + uriHint;

        if (joined.contains("av01") || joined.contains("av1") || joined.contains("video/av01")) {
            return "video/av01";
        }

        if (joined.contains("hevc") || joined.contains("h265") || joined.contains("h.265")
                || joined.contains("x265") || joined.contains("video/hevc")) {
            return "video/hevc";
        }

        if (joined.contains("avc") || joined.contains("h264") || joined.contains("h.264")
                || joined.contains("x264") || joined.contains("video/avc")) {
            return "video/avc";
        }

        return null;
    }

    /**
     * Scans decoders only, skipping encoders, for an exact case-insensitive MIME match. The first
     * hardware decoder is returned at once; otherwise the first software match is kept and
     * returned after the scan. Null means no decoder or the scan threw, and capabilities stays
     * null when the platform refuses to report them.
     */
    private DecoderInfo findDecoderForMime(String mime) {
        if (mime == null) {
            return null;
        }

        DecoderInfo softwareMatch = null;
        try {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
                if (codecInfo == null || codecInfo.isEncoder()) {
                    continue;
                }

                String[] types = codecInfo.getSupportedTypes();
                boolean supportsMime = false;
                for (String type : types) {
                    if (mime.equalsIgnoreCase(type)) {
                        supportsMime = true;
                        break;
                    }
                }
                if (!supportsMime) {
                    continue;
                }

                DecoderInfo info = new DecoderInfo();
                info.name = codecInfo.getName();
                info.hardware = isHardwareDecoder(codecInfo);
                try {
                    info.capabilities = codecInfo.getCapabilitiesForType(mime);
                } catch (Exception ignored) { }

                if (info.hardware) {
                    return info;
                }
                if (softwareMatch == null) {
                    softwareMatch = info;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking decoder support for " + mime, e);
        }

        return softwareMatch;
    }

    /**
     * From API 29 the platform's own flag decides; before that, any decoder whose name does not
     * match the software patterns counts as hardware.
     */
    private boolean isHardwareDecoder(MediaCodecInfo codecInfo) {
        if (codecInfo == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return codecInfo.isHardwareAccelerated();
        }

        return !isKnownSoftwareDecoder(codecInfo.getName());
    }

    /**
     * Example: "OMX.google.h264.decoder" and "c2.android.hevc.decoder" count as software; a vendor
     * name without ".sw." or "software" does not.
     */
    private boolean isKnownSoftwareDecoder(String codecName) {
        if (codecName == null) {
            return false;
        }

        String name = codecName.toLowerCase();
        return name.startsWith("omx.google.")
                || name.startsWith("c2.android.")
                || name.contains(".sw.")
                || name.contains("software");
    }

    /**
     * Returns the first listed key that exists and holds a positive integer; absent keys, 0,
     * negative or non-numeric values fall through, and -1 means none was found.
     */
    private int optInt(JSONObject json, String... names) {
        if (json == null || names == null) {
            return -1;
        }
        for (String name : names) {
            if (json.has(name)) {
                int value = json.optInt(name, -1);
                if (value > 0) {
                    return value;
                }
            }
        }
        return -1;
    }

    /**
     * Returns null to allow playback or a text reason to block it. An unknown MIME allows with a
     * telemetry event; no decoder blocks; AV1 and HEVC also need a hardware decoder; size and
     * bitrate are checked only when given as positive values and the decoder reported video
     * capabilities. Example: an HEVC hint where only a software decoder is found yields "No
     * hardware decoder for video/hevc (<decoder name>)".
     */
    private String getCapabilityBlockReason(Uri uri, JSONObject controller) {
        String mime = inferVideoMime(uri);
        if (mime == null) {
            logTelemetry("capability_unknown", uri, "codecHintMissing");
            return null;
        }

        DecoderInfo decoder = findDecoderForMime(mime);
        if (decoder == null) {
            return "No decoder for " + mime;
        }

        boolean modernCodec = "video/av01".equals(mime) || "video/hevc".equals(mime);
        if (modernCodec && !decoder.hardware) {
            return "No hardware decoder for " + mime + " (" + decoder.name + ")";
        }

        int width = optInt(controller, "width", "videoWidth", "video_width");
        int height = optInt(controller, "height", "videoHeight", "video_height");
        int bitrate = optInt(controller, "bitrate", "videoBitrate", "video_bitrate");

        if (decoder.capabilities != null) {
            MediaCodecInfo.VideoCapabilities video = decoder.capabilities.getVideoCapabilities();
            if (video != null) {
                if (width > 0 && height > 0 && !video.isSizeSupported(width, height)) {
                    return "Decoder " + decoder.name + " does not support " + width + "x" + height;
                }
                if (bitrate > 0 && !video.getBitrateRange().contains(bitrate)) {
                    return "Decoder " + decoder.name + " does not support bitrate " + bitrate;
                }
            }
        }

        logTelemetry(
                "capability_ok",
                uri,
                "mime=" + mime + " decoder=" + decoder.name + " hardware=" + decoder.hardware
                        + " size=" + width + "x" + height + " bitrate=" + bitrate
        );
        return null;
    }

    /**
     * Stops rather than releases the player, so setStream can still reuse it. The error overlay,
     * an ERROR callback with eventType PLAYER_CAPABILITY_ERROR and recoverable false, and a
     * capability_blocked telemetry event follow.
     */
    private void reportCapabilityBlocked(Uri uri, String reason) {
        if (exoPlayer != null) {
            try {
                exoPlayer.stop();
            } catch (Exception e) {
                Log.e(TAG, "Error stopping player after capability block", e);
            }
        }

        LayoutProvider.showError(activity, reason);
        JSONObject payload = Payload.playerErrorEvent(exoPlayer, null, reason);
        try {
            payload.putOpt("eventType", "PLAYER_CAPABILITY_ERROR");
            payload.putOpt("recoverable", false);
            payload.putOpt("reason", reason);
            payload.putOpt("codecHint", videoCodecHint);
        } catch (JSONException ignored) { }

        CallbackResponse cr = new CallbackResponse(callbackContext);
        cr.send(PluginResult.Status.ERROR, payload, true);
        logTelemetry("capability_blocked", uri, reason);
    }

    private String sanitizeTelemetryUri(Uri uri) {
        if (uri == null) {
            return null;
        }

        try {
            return uri.buildUpon().clearQuery().fragment(null).build().toString();
        } catch (Exception ignored) {
            String raw = uri.toString();
            int end = raw.length();
            int query = raw.indexOf('?');
            int fragment = raw.indexOf('#');
            if (query >= 0) {
                end = Math.min(end, query);
            }
            if (fragment >= 0) {
                end = Math.min(end, fragment);
            }
            return raw.substring(0, end);
        }
    }

    /**
     * Truncates String.valueOf(value) to maxLength characters; null stays null.
     */
    private String limitFirebaseValue(Object value, int maxLength) {
        if (value == null) {
            return null;
        }

        String stringValue = String.valueOf(value);
        if (stringValue.length() <= maxLength) {
            return stringValue;
        }

        return stringValue.substring(0, maxLength);
    }

    /**
     * Null or empty values leave the key out of the bundle entirely.
     */
    private void putFirebaseString(Bundle params, String key, Object value, int maxLength) {
        String v = limitFirebaseValue(value, maxLength);
        if (v != null && v.length() > 0) {
            params.putString(key, v);
        }
    }

    /**
     * Null becomes an empty string.
     */
    private String crashlyticsValue(Object value, int maxLength) {
        String v = limitFirebaseValue(value, maxLength);
        return v == null ? "" : v;
    }

    /**
     * Substring match, so error_fatal, render_timeout and every phase starting with capability_
     * (unknown, ok, blocked) record a non-fatal exception, while reconnect, stall, start and
     * similar phases only log.
     */
    private boolean shouldRecordNonFatal(String phase) {
        if (phase == null) {
            return false;
        }
        String normalized = phase.toLowerCase();
        return normalized.contains("fatal")
                || normalized.contains("capability")
                || normalized.contains("render_timeout");
    }

    /**
     * Sends the same facts twice: an Analytics event with each string cut to its limit and the URI
     * stripped of query and fragment, then Crashlytics keys plus a log line. Any Throwable is
     * caught and logged, so telemetry cannot interrupt playback.
     */
    private void sendFirebaseTelemetry(String player, String phase, Uri uri, String detail, String tier) {
        if (activity == null) {
            return;
        }

        String sanitizedUri = sanitizeTelemetryUri(uri);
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
            // Unlike the other keys, player is not length-limited here; the only caller passes
            // "exo".
            crashlytics.setCustomKey("player", player);
            crashlytics.setCustomKey("player_phase", crashlyticsValue(phase, 80));
            crashlytics.setCustomKey("player_tier", crashlyticsValue(tier, 40));
            crashlytics.setCustomKey("player_page", crashlyticsValue(config.getPage(), 80));
            crashlytics.setCustomKey("player_codec_hint", crashlyticsValue(videoCodecHint, 80));
            crashlytics.setCustomKey("player_stream_uri", crashlyticsValue(sanitizedUri, 300));
            crashlytics.log("player_telemetry player=" + player
                    + " phase=" + phase
                    + " tier=" + tier
                    + " codec=" + videoCodecHint
                    + " detail=" + detail);
            if (shouldRecordNonFatal(phase)) {
                crashlytics.recordException(new IllegalStateException("Player telemetry " + player + "/" + phase + ": " + detail));
            }
        } catch (Throwable e) {
            Log.w(TAG, "Firebase telemetry failed", e);
        }
    }

    /**
     * Three sinks: logcat and the JavaScript event carry the full URI, while sendFirebaseTelemetry
     * strips its query and fragment itself. Any exception while building or sending the JavaScript
     * event is logged.
     */
    private void logTelemetry(String phase, Uri uri, String detail) {
        String tier = deviceTier == null ? "unknown" : deviceTier.name();
        String uriString = uri == null ? null : uri.toString();
        Log.i(TAG, "telemetry player=exo phase=" + phase
                + " tier=" + tier
                + " manufacturer=" + Build.MANUFACTURER
                + " model=" + Build.MODEL
                + " hardware=" + Build.HARDWARE
                + " page=" + config.getPage()
                + " codecHint=" + videoCodecHint
                + " uri=" + uriString
                + " detail=" + detail);
        sendFirebaseTelemetry("exo", phase, uri, detail, tier);

        JSONObject payload = new JSONObject();
        try {
            payload.putOpt("eventType", "PLAYER_TELEMETRY_EVENT");
            payload.putOpt("player", "exo");
            payload.putOpt("phase", phase);
            payload.putOpt("tier", tier);
            payload.putOpt("manufacturer", Build.MANUFACTURER);
            payload.putOpt("model", Build.MODEL);
            payload.putOpt("hardware", Build.HARDWARE);
            payload.putOpt("page", config.getPage());
            payload.putOpt("codecHint", videoCodecHint);
            payload.putOpt("uri", uriString);
            payload.putOpt("detail", detail);
            payload.putOpt("timestampMs", System.currentTimeMillis());
            CallbackResponse cr = new CallbackResponse(callbackContext);
            cr.send(PluginResult.Status.OK, payload, true);
        } catch (Exception e) {
            Log.e(TAG, "Error sending telemetry event", e);
        }
    }

    /**
     * Result of findDecoderForMime: decoder name, whether it counts as hardware, and its
     * capabilities for the MIME, which may be null.
     */
    private static class DecoderInfo {
        String name;
        boolean hardware;
        MediaCodecInfo.CodecCapabilities capabilities;
    }

    // ===== SOURCE TYPE HELPERS =====

    private static class SourceInfo {
        /**
         * uri is the address without any "|extension" suffix, extension is the override used for
         * type inference, type is a C.TYPE_* value or -1 for a null URI, and typeName is its
         * label.
         */
        Uri uri;
        String extension;
        int type;
        String typeName;
    }

    private SourceInfo buildSourceInfo(Uri contentUri) {
        SourceInfo info = new SourceInfo();
        info.uri = contentUri;
        info.extension = "";

        // Support for "URI|extension" format
        if (contentUri != null) {
            String uriStr = contentUri.toString();
            if (uriStr.indexOf("|") > 0) {
                String[] uriAndExt = uriStr.split("\\|", 2);
                info.uri = Uri.parse(uriAndExt[0]);
                info.extension = uriAndExt.length > 1 ? uriAndExt[1] : "";
            }
        }

        if (info.uri == null) {
            info.type = -1;
            info.typeName = "Progressive";
            return info;
        }

        info.type = Util.inferContentType(info.uri, info.extension);
        info.typeName = sourceTypeName(info.type);
        return info;
    }

    /**
     * Decides both watchdog windows and the LOW-tier resolution cap.
     */
    private boolean isAdaptiveSourceType(int type) {
        return type == C.TYPE_DASH
                || type == C.TYPE_SS
                || type == C.TYPE_HLS;
    }

    /**
     * C.TYPE_OTHER, -1 and any other value all read as Progressive.
     */
    private String sourceTypeName(int type) {
        switch (type) {
            case C.TYPE_DASH:
                return "DASH";
            case C.TYPE_SS:
                return "SmoothStreaming";
            case C.TYPE_HLS:
                return "HLS";
            case C.TYPE_OTHER:
            default:
                return "Progressive";
        }
    }

    // ===== FIRST-FRAME WATCHDOG =====

    private void cancelRenderTimeout() {
        // Does nothing when no task is armed.
        if (renderTimeoutRunnable != null) {
            renderTimeoutHandler.removeCallbacks(renderTimeoutRunnable);
            renderTimeoutRunnable = null;
        }
    }

    // Arm once per media item: if no first video frame within the window, retry once without
    // tunneling, otherwise surface a playback error. Does not trigger reconnect.
    private void scheduleFirstFrameTimeout(final int gen) {
        // The window is 12 s for adaptive sources and 30 s otherwise, and any earlier task is
        // cancelled first. When it fires, the task acts only for the same generation, with no
        // frame yet, in READY and with playWhenReady set; then it logs render_timeout and either
        // retries without tunneling or shows an error. It never calls reconnectStream.
        if (firstFrameRendered) {
            return;
        }
        cancelRenderTimeout();
        SourceInfo source = streamUri == null ? null : buildSourceInfo(streamUri);
        int timeoutMs = FIRST_FRAME_TIMEOUT_ADAPTIVE_MS;
        if (source == null || !isAdaptiveSourceType(source.type)) {
            timeoutMs = FIRST_FRAME_TIMEOUT_PROGRESSIVE_MS;
        }

        renderTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared first so later cancels and re-arms see no stale task.
                renderTimeoutRunnable = null;
                if (gen != streamGeneration) return;
                if (exoPlayer == null) return;
                if (firstFrameRendered) return;
                // Only fire if we are still "ready but rendering nothing". If we are buffering
                // (bufferingTimeout owns that) or the player was paused/stopped, do not interfere.
                if (exoPlayer.getPlaybackState() != Player.STATE_READY || !exoPlayer.getPlayWhenReady()) {
                    return;
                }

                // The video size is gathered for the log and telemetry detail only; it does not
                // change the decision.
                VideoSize size = exoPlayer.getVideoSize();
                String sizeStr = size == null ? "unknown" : size.width + "x" + size.height;
                String sourceStr = streamUri == null ? "unknown" : buildSourceInfo(streamUri).typeName;
                String detail = "readyNoFirstFrame"
                        + " position=" + exoPlayer.getCurrentPosition()
                        + " buffered=" + exoPlayer.getBufferedPosition()
                        + " bufferPct=" + exoPlayer.getBufferedPercentage()
                        + " videoSize=" + sizeStr
                        + " source=" + sourceStr;
                Log.e(TAG, "First-frame timeout: " + detail);
                logTelemetry("render_timeout", streamUri, detail);

                // Fallback: retry once with video tunneling disabled.
                if (tunnelingEnabled) {
                    // tunnelingEnabled is never set back to true, so within this mkPlayer the
                    // fallback runs at most once and later preparePlayer calls build their track
                    // selector without tunneling as well.
                    tunnelingEnabled = false;
                    Log.w(TAG, "First-frame timeout with tunneling on — disabling tunneling and retrying");
                    logTelemetry("tunneling_fallback", streamUri, detail);
                    if (trackSelector != null) {
                        trackSelector.setParameters(trackSelector.buildUponParameters()
                                .setTunnelingEnabled(false).build());
                    }
                    // Position is read before stop so VOD resumes where it was; live streams and
                    // positions at 0 go to the default position instead.
                    long resumePosition = isLiveStream ? C.TIME_UNSET : exoPlayer.getCurrentPosition();
                    try {
                        exoPlayer.stop();
                        MediaSource newSource = getMediaSource(streamUri);
                        exoPlayer.setMediaSource(newSource);
                        if (!isLiveStream && resumePosition > 0) {
                            exoPlayer.seekTo(resumePosition);
                        } else {
                            exoPlayer.seekToDefaultPosition();
                        }
                        exoPlayer.prepare();
                        exoPlayer.setPlayWhenReady(true);
                        // Re-arm the watchdog for the retry.
                        firstFrameRendered = false;
                        // The new task is posted straight away with the current generation; it
                        // acts only if the retry has reached READY without a frame when it fires.
                        scheduleFirstFrameTimeout(streamGeneration);
                    } catch (Exception e) {
                        // A failure is only logged: no error event follows, and tunneling stays
                        // off.
                        Log.e(TAG, "Tunneling fallback re-prepare failed", e);
                    }
                    return;
                }

                // Reached only after the tunneling retry was used: the overlay and an ERROR
                // callback with PLAYER_RENDER_TIMEOUT end the attempt without a reconnect.
                String errorText = "Video did not start rendering\n\n" + detail;
                LayoutProvider.showError(activity, errorText);
                JSONObject payload = Payload.playerErrorEvent(exoPlayer, null, errorText);
                try {
                    payload.putOpt("eventType", "PLAYER_RENDER_TIMEOUT");
                    payload.putOpt("recoverable", false);
                    payload.putOpt("reason", detail);
                } catch (JSONException ignored) { }
                CallbackResponse cr = new CallbackResponse(callbackContext);
                cr.send(PluginResult.Status.ERROR, payload, true);
            }
        };
        renderTimeoutHandler.postDelayed(renderTimeoutRunnable, timeoutMs);
    }

    // ===== RECONNECT LOGIC =====

    private void reconnectStream() {
        // Reconnects need a player and a URI and are skipped while the user has paused. Each call
        // cancels pending reconnects, stall checks and the buffering timeout, then schedules one
        // re-prepare after a backoff delay.
        if (exoPlayer == null || streamUri == null) return;
        if (paused) return; // Intentionally paused — do not reconnect

        // Captured so the delayed task is dropped if setStream, play, stop or close moves the
        // generation on during the wait.
        final int gen = streamGeneration;

        // Cancel any pending reconnect and stall detection
        reconnectHandler.removeCallbacksAndMessages(null);
        stopStallDetection();
        if (bufferingTimeoutRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
            bufferingTimeoutRunnable = null;
        }

        // Check retry limit for VOD (no limit for live)
        if (!isLiveStream && reconnectAttempt >= MAX_VOD_RECONNECTS) {
            // The check runs before the increment: after ten scheduled VOD reconnects the eleventh
            // call gives up with a reconnect_exhausted ERROR event. Live streams skip this check.
            Log.e(TAG, "Max VOD reconnect attempts (" + MAX_VOD_RECONNECTS + ") reached, giving up");
            logTelemetry("error_fatal", streamUri, "reconnect_exhausted attempts=" + reconnectAttempt);
            LayoutProvider.showError(activity, "Stream unavailable");
            JSONObject payload = new JSONObject();
            try {
                payload.put("eventType", "PLAYER_ERROR_EVENT");
                payload.put("recoverable", false);
                payload.put("reason", "reconnect_exhausted");
            } catch (JSONException ignored) { }
            CallbackResponse cr = new CallbackResponse(callbackContext);
            cr.send(PluginResult.Status.ERROR, payload, true);
            return;
        }

        // Exponential backoff: delay = min(initialDelay * 2^attempt, maxDelay)
        int delay = Math.min(
            INITIAL_RECONNECT_DELAY_MS * (1 << Math.min(reconnectAttempt, 4)),
            MAX_RECONNECT_DELAY_MS
        );
        // The delay above uses the count before this increment: 0 prior attempts give 2000 ms, 1
        // gives 4000, 2 gives 8000, 3 gives 16000, and 4 or more give min(32000, 30000) = 30000.
        // Capping the shift at 4 keeps the product from growing any further.
        reconnectAttempt++;

        Log.w(TAG, "Reconnect attempt " + reconnectAttempt + " in " + delay + "ms (live=" + isLiveStream + ") URI=" + streamUri);
        logTelemetry("reconnect_scheduled", streamUri, "attempt=" + reconnectAttempt + " delayMs=" + delay);

        // Re-show spinner during reconnect delay
        LayoutProvider.hideError();
        // The spinner covers the wait, and the error overlay is hidden so an earlier failure
        // message does not linger.
        LayoutProvider.showSpinner(activity);

        reconnectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Generation guard: ignore if the stream changed since scheduling
                if (gen != streamGeneration) return;
                // Rechecked at run time because close, stop or pause may have happened during the
                // delay.
                if (exoPlayer == null || streamUri == null) return;
                if (paused) return;
                // Prepare new MediaSource for reconnect
                try {
                    // Reset first-frame watchdog for the fresh prepare attempt.
                    // onRenderedFirstFrame() will cancel it if frames appear; scheduleFirstFrameTimeout()
                    // is NOT called here — the watchdog is only armed after STATE_READY is reached.
                    firstFrameRendered = false;
                    cancelRenderTimeout();
                    // Position is read before stop so VOD resumes there; the player then gets a
                    // new media source for the same URI, built with a fresh HTTP factory.
                    long positionMs = isLiveStream ? C.TIME_UNSET : exoPlayer.getCurrentPosition();
                    exoPlayer.stop();
                    MediaSource mediaSource = getMediaSource(streamUri);
                    exoPlayer.setMediaSource(mediaSource);
                    if (isLiveStream || positionMs <= 0) {
                        exoPlayer.seekToDefaultPosition();
                    } else {
                        exoPlayer.seekTo(positionMs);
                    }
                    exoPlayer.prepare();
                    exoPlayer.setPlayWhenReady(true);
                } catch (Exception e) {
                    // On failure this recurses into reconnectStream, which counts another attempt
                    // and waits longer, or gives up for VOD at the limit.
                    Log.e(TAG, "Reconnect error", e);
                    logTelemetry("reconnect_error", streamUri, e.getMessage());
                    // Schedule next reconnect attempt
                    reconnectStream();
                }
            }
        }, delay);
    }

    // ===== STALL DETECTION =====

    private void startStallDetection() {
        // Samples the position every 4 s; a move under 500 ms counts as stuck, and two stuck
        // samples in a row trigger reconnectStream. Example: samples at 4 s (recorded only), 8 s
        // and 12 s all near 10000 ms give counts 1 and 2, so the reconnect starts at the 12 s
        // check. A check that finds the player not playing ends the loop without rescheduling.
        stopStallDetection();
        lastPlaybackPosition = -1;
        stallCount = 0;
        final int gen = streamGeneration;

        stallCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (gen != streamGeneration) return;
                if (exoPlayer == null || !exoPlayer.isPlaying()) return;

                long currentPos = exoPlayer.getCurrentPosition();
                if (lastPlaybackPosition >= 0 && Math.abs(currentPos - lastPlaybackPosition) < 500) {
                    // Position hasn't advanced (threshold accounts for position reporting drift)
                    stallCount++;
                    if (stallCount >= STALL_THRESHOLD) {
                        Log.w(TAG, "Stall detected: position stuck at " + currentPos + "ms for " + (stallCount * STALL_CHECK_INTERVAL_MS) + "ms");
                        logTelemetry("stall_detected", streamUri, "positionMs=" + currentPos + " checks=" + stallCount);
                        stallCount = 0;
                        reconnectStream();
                        return; // Don't reschedule, reconnect will restart detection
                    }
                } else {
                    stallCount = 0;
                }
                lastPlaybackPosition = currentPos;
                stallHandler.postDelayed(this, STALL_CHECK_INTERVAL_MS);
            }
        };
        stallHandler.postDelayed(stallCheckRunnable, STALL_CHECK_INTERVAL_MS);
    }

    private void stopStallDetection() {
        // Clears every message on stallHandler, including a loop task that has rescheduled itself.
        stallHandler.removeCallbacksAndMessages(null);
        stallCheckRunnable = null;
        stallCount = 0;
        lastPlaybackPosition = -1;
    }

    // ===== POSITION PUSH =====

    private void startPositionPush() {
        // The first event comes 1 s after playing starts, then once a second until
        // stopPositionPush or a generation change.
        stopPositionPush();
        final int gen = streamGeneration;
        positionPushRunnable = new Runnable() {
            @Override
            public void run() {
                if (gen != streamGeneration) return;
                if (exoPlayer == null) return;
                sendPositionEvent();
                positionPushHandler.postDelayed(this, 1000);
            }
        };
        positionPushHandler.postDelayed(positionPushRunnable, 1000);
    }

    private void stopPositionPush() {
        if (positionPushRunnable != null) {
            positionPushHandler.removeCallbacks(positionPushRunnable);
            positionPushRunnable = null;
        }
    }

    private void sendPositionEvent() {
        // An unknown duration is sent as 0.
        if (exoPlayer == null || callbackContext == null) return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("eventType", "POSITION_EVENT");
            payload.put("position", exoPlayer.getCurrentPosition());
            long dur = exoPlayer.getDuration();
            payload.put("duration", dur == C.TIME_UNSET ? 0L : dur);
            CallbackResponse cr = new CallbackResponse(callbackContext);
            cr.send(PluginResult.Status.OK, payload, true);
        } catch (Exception e) {
            Log.e(TAG, "sendPositionEvent failed", e);
        }
    }

    // ===== PLAYER PREPARATION =====

    private void preparePlayer(Uri content_uri) {
        // Increment generation so any pending callbacks from the previous playback are ignored
        final int gen = ++streamGeneration;
        // Called from createPlayer. It resets per-item state and timers, asks for audio focus,
        // chooses load control by live or VOD and device tier, builds a new track selector and
        // player, binds the view, runs the capability check, and only then sets the media, seek,
        // play state and start event.
        streamUri = content_uri;
        tracksReported = false;
        firstFrameRendered = false;
        removeSeekOnReadyListener();
        cancelRenderTimeout();
        Log.i(TAG, "preparePlayer: URI=" + content_uri);

        LayoutProvider.showSpinner(activity);
        LayoutProvider.hideError();
        reconnectAttempt = 0;
        reconnectHandler.removeCallbacksAndMessages(null);
        stopStallDetection();

        SourceInfo sourceInfo = buildSourceInfo(content_uri);

        // Only the request result is kept here; later focus changes arrive through
        // audioFocusChangeListener.
        String state = "AUDIOFOCUS_REQUEST_FAILED";
        if (this.setupAudio() != AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            state = "AUDIOFOCUS_REQUEST_GRANTED";
        }
        Log.d(TAG, "Audio focus: " + state);

        // Detect device performance tier for adaptive buffer/ABR
        DevicePerformance.Tier tier = deviceTier != null ? deviceTier : DevicePerformance.detect(activity);
        // A page from an earlier setStream wins over the configured page; home and tvChannels mean
        // live.
        String page = currentPage != null ? currentPage : config.getPage();
        isLiveStream = page.equalsIgnoreCase("home") || page.equalsIgnoreCase("tvChannels");

        // Build load control based on stream type and device tier
        DefaultLoadControl loadControl;
        boolean adaptiveSource = isAdaptiveSourceType(sourceInfo.type);
        if (isLiveStream) {
            // setBufferDurationsMs takes minimum buffer, maximum buffer, buffer needed to start
            // and buffer needed after a rebuffer. Example LOW live: keep 6 to 18 s loaded, start
            // after 1 s, resume after 2.5 s, and keep 5 s behind the playhead. The VOD branches
            // set no back buffer and use the builder's default.
            switch (tier) {
                case LOW:
                    // Low-end: minimal buffer to limit memory use
                    loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(6000, 18000, 1000, 2500)
                        .setBackBuffer(5000, false)
                        .build();
                    break;
                case HIGH:
                    // High-end: generous buffer for smoother live playback
                    loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(8000, 30000, 2000, 3000)
                        .setBackBuffer(10000, false)
                        .build();
                    break;
                default:
                    // Mid-tier: standard live buffer
                    loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(8000, 25000, 1500, 3000)
                        .setBackBuffer(8000, false)
                        .build();
            }
        } else {
            switch (tier) {
                case LOW:
                    // Low-end VOD: smaller buffer to save RAM
                    loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(10000, 20000, 1500, 3000)
                        .build();
                    break;
                case HIGH:
                    // High-end VOD: larger buffer for uninterrupted playback
                    loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(30000, 120000, 2500, 5000)
                        .build();
                    break;
                default:
                    // Mid-tier VOD: balanced RAM/playback tradeoff
                    loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(15000, 50000, 2500, 5000)
                        .build();
                    break;
            }
        }

        // A new selector every time; tunnelingEnabled decides whether tunneling is switched on in
        // it.
        trackSelector = new DefaultTrackSelector(activity);
        DefaultTrackSelector.ParametersBuilder trackSelectorParameters = trackSelector
                .buildUponParameters();
        // Enable video tunneling unless it was disabled by the first-frame fallback
        if (tunnelingEnabled) {
            trackSelectorParameters.setTunnelingEnabled(true);
        }
        // Only LOW tier is capped, and only for adaptive sources.
        if (tier == DevicePerformance.Tier.LOW && adaptiveSource) {
            // The cap applies only to LOW tier with HLS, DASH or SmoothStreaming sources, where
            // the selector chooses among renditions.
            trackSelectorParameters.setMaxVideoSize(1280, 720);
            Log.i(TAG, "LOW tier: capped adaptive video to 1280x720 source=" + sourceInfo.typeName);
        } else if (tier == DevicePerformance.Tier.LOW) {
            Log.i(TAG, "LOW tier: not capping progressive video source=" + sourceInfo.typeName);
        }
        trackSelector.setParameters(trackSelectorParameters.build());

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity);
        // Extension renderers are allowed when present.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        // Fall back to a secondary decoder when the primary decoder fails to initialize.
        renderersFactory.setEnableDecoderFallback(true);

        // Seek increments come from the configuration, and release waits at most 1 s.
        exoPlayer = new ExoPlayer.Builder(activity)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setSeekForwardIncrementMs(config.getForwardTimeMs())
            .setSeekBackIncrementMs(config.getRewindTimeMs())
            .setRenderersFactory(renderersFactory)
            .setReleaseTimeoutMs(1000)
            .build();

        // The listener gets the generation bumped at the top of this method.
        playerEventListener = createPlayerEventListener(gen);
        exoPlayer.addListener(playerEventListener);

        // Explicitly attach player to view to ensure binding
        if (LayoutProvider.getExoPlayerView(activity, config) != null) {
            // Binding is skipped when LayoutProvider returns no view.
            LayoutProvider.getExoPlayerView(activity, config).setPlayer(exoPlayer);
        }

        // The capability check runs once the player is built, so a blocked source leaves a player
        // that a later setStream() can use. It gets no media, only the error callback.
        String capabilityReason = getCapabilityBlockReason(content_uri, config.getController());
        // When blocked, the method ends here: no media source, no start event, and paused keeps
        // its earlier value.
        if (capabilityReason != null) {
            reportCapabilityBlocked(content_uri, capabilityReason);
            return;
        }

        MediaSource mediaSource = this.getMediaSource(content_uri);
        if (mediaSource != null) {
            // A seekTo of -1 means no seek, while 0 seeks to the start. autoPlay false leaves
            // paused true, so playPause and playerPlay will start playback later.
            long seekMs = config.getSeekTo();
            boolean autoPlay = config.autoPlay();
            Log.i(TAG, "preparePlayer: autoPlay=" + autoPlay + " seekTo=" + seekMs);
            exoPlayer.setMediaSource(mediaSource);
            if (seekMs > -1) {
                exoPlayer.seekTo(seekMs);
            }
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(autoPlay);
            paused = !autoPlay;
            logTelemetry("start", content_uri, "autoPlay=" + autoPlay + " seekTo=" + seekMs);
            // The start event carries the audio-focus string worked out above.
            JSONObject eventPayload = Payload.startEvent(exoPlayer, state);
            CallbackResponse cr = new CallbackResponse(callbackContext);
            cr.send(PluginResult.Status.OK, eventPayload, true);
        } else {
            Log.e(TAG, "preparePlayer: mediaSource is null for URI=" + content_uri);
        }
    }

    /**
     * Every load error is retried after 1 s, at least 3 retries are made before an error is
     * reported, and no fallback such as excluding a track or location is offered. Each source
     * factory gets its own instance.
     */
    private static LoadErrorHandlingPolicy getMyErrorHandlingPolicy() {
        return new LoadErrorHandlingPolicy() {
            @Override
            public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
                return 1000;
            }

            @Override
            public int getMinimumLoadableRetryCount(int dataType) {
                return 3;
            }

            @Nullable
            @Override
            public FallbackSelection getFallbackSelectionFor(FallbackOptions fallbackOptions, LoadErrorInfo loadErrorInfo) {
                return null;
            }
        };
    }

    private MediaSource getMediaSource(Uri content_uri) {
        // Builds a fresh HTTP data source factory on every call, with the configured user agent
        // name, connect and read timeouts, cross-protocol redirects allowed and POST kept on 302
        // redirects.
        String user_agent = Util.getUserAgent(activity, config.getUserAgent());
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        httpDataSourceFactory.setAllowCrossProtocolRedirects(true);
        httpDataSourceFactory.setUserAgent(user_agent);
        httpDataSourceFactory.setKeepPostFor302Redirects(true);
        httpDataSourceFactory.setConnectTimeoutMs(config.getConnectTimeout());
        httpDataSourceFactory.setReadTimeoutMs(config.getReadTimeout());

        DataSource.Factory dataSourceFactory = httpDataSourceFactory;
        MediaSource mediaSource;
        SourceInfo sourceInfo = buildSourceInfo(content_uri);
        Uri uri = sourceInfo.uri;
        int type = sourceInfo.type;
        String sourceTypeName = sourceInfo.typeName;

        // The factory follows the inferred type; any non-adaptive type, including -1, uses a
        // progressive source. HLS allows chunkless preparation, so it can prepare from the
        // playlist alone when the playlist lists enough format data.
        switch (type) {
            case C.TYPE_DASH:
                mediaSource = new DashMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(getMyErrorHandlingPolicy())
                    .createMediaSource(MediaItem.fromUri(uri));
                break;
            case C.TYPE_SS:
                mediaSource = new SsMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(getMyErrorHandlingPolicy())
                    .createMediaSource(MediaItem.fromUri(uri));
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .setLoadErrorHandlingPolicy(getMyErrorHandlingPolicy())
                    .createMediaSource(MediaItem.fromUri(uri));
                break;
            default:
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(getMyErrorHandlingPolicy())
                    .createMediaSource(MediaItem.fromUri(uri));
                break;
        }
        Log.i(TAG, "MediaSource type=" + sourceTypeName + " userAgent=" + user_agent + " URI=" + uri);
        return mediaSource;
    }

    /**
     * The generation is bumped first so any callback or timer that runs during teardown returns
     * early. The listener is removed before release, the player reference becomes null, and
     * LayoutProvider closes its views last. After this, setStream, play and seeks do nothing until
     * createPlayer runs again.
     */
    public void close() {
        Log.i(TAG, "close() called");
        // Invalidate all pending callbacks from previous playback
        streamGeneration++;
        streamUri = null;
        removeSeekOnReadyListener();
        cancelRenderTimeout();
        LayoutProvider.hideSpinner();
        LayoutProvider.hideError();
        // Focus is abandoned with the same listener that requested it.
        this.audioManager.abandonAudioFocus(audioFocusChangeListener);
        reconnectHandler.removeCallbacksAndMessages(null);
        stopStallDetection();
        stopPositionPush();
        if (bufferingTimeoutRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
            bufferingTimeoutRunnable = null;
        }
        if (exoPlayer != null) {
            if (playerEventListener != null) {
                exoPlayer.removeListener(playerEventListener);
                playerEventListener = null;
            }
            exoPlayer.release();
            exoPlayer = null;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        LayoutProvider.close();
    }

    /**
     * Every timer that could reconnect or raise an error stops while the app is in the background;
     * the position push stops through onIsPlayingChanged once isPlaying turns false. Only a player
     * that wanted to play is paused.
     */
    public void onPause() {
        // Cancel pending reconnects, stall detection, and buffering timeout while in background
        reconnectHandler.removeCallbacksAndMessages(null);
        cancelRenderTimeout();
        stopStallDetection();
        if (bufferingTimeoutRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
            bufferingTimeoutRunnable = null;
        }
        if (this.exoPlayer != null && this.exoPlayer.getPlayWhenReady()) {
            this.exoPlayer.setPlayWhenReady(false);
            this.paused = false; // Do NOT set paused=true; onResume() should still restore playback
        }
    }

    public void onResume() {
        // A user pause survives the trip to the background; otherwise playback restarts.
        if (this.exoPlayer != null && !this.paused) {
            this.exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Set a new stream URI, optionally seeking to a position.
     *
     * Handles all state transitions:
     * - Resets paused state (so playback always resumes)
     * - Bumps generation counter (invalidates stale callbacks)
     * - Starts spinner + clears error overlay
     * - Cancels all prior reconnect/stall/seek-ready state
     * - Resets isLiveStream based on the calling page
     * - Removes old one-shot seek-ready listener
     * - Restarts playWhenReady
     */
    public void setStream(Uri content_uri, JSONObject payload, long time) {
        // Reuses the existing player, so createPlayer must have run; a null URI is ignored. The
        // capability check comes after the state reset, so a blocked stream keeps the bumped
        // generation and the old listener stays inert.
        if (content_uri == null || exoPlayer == null) {
            return;
        }
        // Bumped before anything else so timers and listeners from the previous stream stop
        // acting, even if the capability check below blocks this one.
        final int gen = ++streamGeneration;
        Log.i(TAG, "setStream: URI=" + content_uri + " time=" + time);

        // Always clear paused state — setStream guarantees playback resumes
        streamUri = content_uri;
        // Cleared so reconnects and onResume work for the new stream.
        paused = false;

        // Read optional page from payload to reset isLiveStream
        // and capture for use in reconnect/prepare flows (overrides config at creation time)
        if (payload != null) {
            // An empty or missing page keeps the previous override.
            String pageFromPayload = payload.optString("page", null);
            if (pageFromPayload != null && !pageFromPayload.isEmpty()) {
                currentPage = pageFromPayload;
            }
        }
        String effectivePage = currentPage != null ? currentPage : config.getPage();
        isLiveStream = effectivePage.equalsIgnoreCase("home") || effectivePage.equalsIgnoreCase("tvChannels");
        // The hint comes only from this payload; a null payload or one without codec keys clears
        // it, leaving inferVideoMime to the URI alone.
        videoCodecHint = extractVideoCodecHint(payload);

        // Reset all transient state from previous stream
        tracksReported = false;
        firstFrameRendered = false;
        removeSeekOnReadyListener(); // clears both field + listener
        cancelRenderTimeout();
        LayoutProvider.showSpinner(activity);
        LayoutProvider.hideError();
        reconnectAttempt = 0;
        reconnectHandler.removeCallbacksAndMessages(null);
        stopStallDetection();

        String capabilityReason = getCapabilityBlockReason(content_uri, payload);
        if (capabilityReason != null) {
            reportCapabilityBlocked(content_uri, capabilityReason);
            return;
        }

        // Replace event listener (remove old one first)
        if (playerEventListener != null) {
            // Removing before adding keeps exactly one event listener on the player.
            exoPlayer.removeListener(playerEventListener);
        }
        playerEventListener = createPlayerEventListener(gen);
        this.exoPlayer.addListener(playerEventListener);

        // Set new media source — setPlayWhenReady(true) restarts playback
        MediaSource mediaSource = this.getMediaSource(content_uri);
        this.exoPlayer.setMediaSource(mediaSource);
        // The seek waits for the first READY of the new item and is skipped when the content
        // duration is unknown; the one-shot listener removes itself either way. A time of 0 or
        // less starts at the default position.
        if (time > 0) {
            seekOnReadyListener = new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (gen != streamGeneration) return;
                    if (state == Player.STATE_READY) {
                        if (exoPlayer != null && exoPlayer.getContentDuration() != C.TIME_UNSET) {
                            exoPlayer.seekTo(time);
                        }
                        removeSeekOnReadyListener();
                    }
                }
            };
            this.exoPlayer.addListener(seekOnReadyListener);
        }
        this.exoPlayer.prepare();
        this.exoPlayer.setPlayWhenReady(true);
        logTelemetry("set_stream", content_uri, "seekTo=" + time);
    }


    /**
     * Toggles by the paused flag rather than by the player's state.
     */
    public void playPause() {
        if (this.paused) {
            this.play();
        } else {
            this.pause();
        }
    }

    /**
     * Pauses only if not already paused; playerPlay below is the mirror case.
     */
    public void playerPause() {
        if (!this.paused) {
            this.pause();
        }
    }

    public void playerPlay() {
        if (this.paused) {
            this.play();
        }
    }

    /**
     * Without a player neither the flag nor the player changes.
     */
    private void pause() {
        if (this.exoPlayer != null) {
            this.paused = true;
            this.exoPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * From IDLE, as after stop or an error, the stream is re-prepared with a new generation,
     * listener and media source; otherwise only playWhenReady is set. VOD resumes at the position
     * read before setMediaSource, live at its default position.
     */
    private void play() {
        if (this.exoPlayer == null) {
            return;
        }
        this.paused = false;
        if (this.exoPlayer.getPlaybackState() == Player.STATE_IDLE && this.streamUri != null) {
            // Generation guard prevents stale seek/state callbacks.
            final int gen = ++streamGeneration;
            firstFrameRendered = false;
            cancelRenderTimeout();
            if (playerEventListener != null) {
                exoPlayer.removeListener(playerEventListener);
            }
            playerEventListener = createPlayerEventListener(gen);
            exoPlayer.addListener(playerEventListener);

            MediaSource mediaSource = this.getMediaSource(this.streamUri);
            long positionMs = isLiveStream ? C.TIME_UNSET : exoPlayer.getCurrentPosition();
            this.exoPlayer.setMediaSource(mediaSource);
            if (isLiveStream || positionMs <= 0) {
                this.exoPlayer.seekToDefaultPosition();
            } else {
                this.exoPlayer.seekTo(positionMs);
            }
            this.exoPlayer.prepare();
        }
        this.exoPlayer.setPlayWhenReady(true);
    }

    /**
     * The generation bump makes the current listener ignore the IDLE state that stop produces, so
     * no state event is sent; streamUri is kept, so play() can re-prepare the same stream.
     */
    public void stop() {
        if (this.exoPlayer == null) {
            return;
        }
        streamGeneration++;
        paused = false;
        reconnectHandler.removeCallbacksAndMessages(null);
        stopStallDetection();
        stopPositionPush();
        removeSeekOnReadyListener();
        cancelRenderTimeout();
        if (bufferingTimeoutRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
            bufferingTimeoutRunnable = null;
        }
        exoPlayer.stop();
    }

    /**
     * Clamps to 0..duration; with an unknown or non-positive duration only the lower bound
     * applies. Example: with duration 60000, 75000 becomes 60000 and -3000 becomes 0. Callers
     * check exoPlayer first.
     */
    private long normalizeOffset(long posMs) {
        long duration = exoPlayer.getDuration();
        if (duration == C.TIME_UNSET || duration <= 0) {
            return Math.max(0L, posMs);
        }
        return Math.min(Math.max(0L, posMs), duration);
    }

    /**
     * Without a player an empty object is returned and nothing seeks.
     */
    public JSONObject seekTo(long posMs) {
        if (exoPlayer == null) {
            return new JSONObject();
        }
        long normalized = normalizeOffset(posMs);
        exoPlayer.seekTo(normalized);
        return Payload.seekEvent(exoPlayer, normalized);
    }

    /**
     * Example: position 50000 with offset -10000 seeks to 40000; offset -60000 clamps to 0.
     */
    public JSONObject seekBy(long offsetMs) {
        if (exoPlayer == null) {
            return new JSONObject();
        }
        long target = normalizeOffset(exoPlayer.getCurrentPosition() + offsetMs);
        exoPlayer.seekTo(target);
        return Payload.seekEvent(exoPlayer, target);
    }

    public JSONObject getPlayerState() {
        if (exoPlayer == null) {
            // With no player the state is reported as ENDED.
            return Payload.stateEvent(null, Player.STATE_ENDED, false);
        }
        return Payload.stateEvent(exoPlayer, exoPlayer.getPlaybackState(), controllerVisibility == View.VISIBLE);
    }

    /**
     * Returns the index of the selected text group among the mapped groups, the same index
     * getSubtitlesList uses as key and selectSubtitle takes. -1 covers no player, renderer
     * disabled, nothing selected, group not found, and any exception such as missing mapped info.
     */
    public int getSelectedSubtitleIndex() {
        if (exoPlayer == null || trackSelector == null) {
            return -1;
        }
        try {
            DefaultTrackSelector.Parameters params = trackSelector.getParameters();
            // Renderer index 2 is the text renderer
            if (params.getRendererDisabled(2)) {
                return -1; // subtitles explicitly off
            }
            TrackSelectionArray selections = exoPlayer.getCurrentTrackSelections();
            if (selections == null || selections.get(2) == null) {
                return -1; // no track selected
            }
            // The group index of the current selection, as the list keys and selectSubtitle use.
            return trackSelector.getCurrentMappedTrackInfo().getTrackGroups(2)
                    .indexOf(selections.get(2).getTrackGroup());
        } catch (Exception e) {
            Log.e(TAG, "Error getting selected subtitle", e);
            return -1;
        }
    }

    /**
     * Same lookup as getSelectedSubtitleIndex, using C.TRACK_TYPE_AUDIO as the renderer index for
     * the disabled flag, the selection and the mapped groups.
     */
    public int getSelectedAudioIndex() {
        if (exoPlayer == null || trackSelector == null) {
            return -1;
        }
        try {
            DefaultTrackSelector.Parameters params = trackSelector.getParameters();
            if (params.getRendererDisabled(C.TRACK_TYPE_AUDIO)) {
                return -1; // audio explicitly off
            }
            TrackSelectionArray selections = exoPlayer.getCurrentTrackSelections();
            if (selections == null || selections.get(C.TRACK_TYPE_AUDIO) == null) {
                return -1; // no track selected
            }
            return trackSelector.getCurrentMappedTrackInfo().getTrackGroups(C.TRACK_TYPE_AUDIO)
                    .indexOf(selections.get(C.TRACK_TYPE_AUDIO).getTrackGroup());
        } catch (Exception e) {
            Log.e(TAG, "Error getting selected audio", e);
            return -1;
        }
    }

    /**
     * Report available subtitle/audio tracks via the tracks callback.
     * Called from onPlaybackStateChanged(STATE_READY).
     * Uses a latch (tracksReported) to avoid double-firing.
     */
    private void reportTracksIfReady() {
        // Sends only when at least one list is non-empty; if both are empty the latch stays open
        // and the next READY tries again. The result goes to tracksCallbackContext, not the main
        // callback.
        if (tracksReported || tracksCallbackContext == null || exoPlayer == null) {
            return;
        }
        int subCount = 0;
        int audioCount = 0;
        try {
            JSONObject subs = getSubtitlesList();
            JSONObject auds = getAudiosList();
            subCount = subs.length();
            audioCount = auds.length();

            if (audioCount > 0 || subCount > 0) {
                tracksReported = true;
                JSONObject payload = new JSONObject();
                payload.putOpt("subtitles", subs);
                payload.putOpt("audios", auds);
                payload.putOpt("selectedSubtitle", getSelectedSubtitleIndex());
                payload.putOpt("selectedAudio", getSelectedAudioIndex());
                Log.i(TAG, "Reporting tracks: subs=" + subCount + " audios=" + audioCount
                        + " selectedSub=" + getSelectedSubtitleIndex() + " selectedAudio=" + getSelectedAudioIndex());
                CallbackResponse cr = new CallbackResponse(tracksCallbackContext);
                cr.send(PluginResult.Status.OK, payload, true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reporting tracks", e);
        }
    }

    public void offSubTitle() {
        // Needs a track selector, so preparePlayer must have run. With renderer 2 disabled,
        // getSelectedSubtitleIndex reports -1.
        trackSelector.setParameters(trackSelector
                .buildUponParameters()
                .setRendererDisabled(2, true)
                .build()
        );
    }

    public void onSubTitle() {
        // Re-enables renderer 2 without choosing a track; any earlier selection override stays in
        // the parameters.
        trackSelector.setParameters(trackSelector
                .buildUponParameters()
                .setRendererDisabled(2, false)
                .build()
        );
    }

    /**
     * Each handled track writes under its group index, so when a group has several handled tracks
     * the one written last remains. DefaultTrackNameProvider turns each format into a display
     * name; lang is the format's language and is left out by putOpt when null.
     */
    public JSONObject getSubtitlesList() {
        JSONObject subs = new JSONObject();
        if (exoPlayer == null) {
            return subs;
        }
        // The list is empty unless the player is READY. Entries are keyed by their group's index,
        // which selectSubtitle takes, and only tracks reported FORMAT_HANDLED are listed. A null
        // mapped-track info throws inside checkNotNull and yields an empty list.
        if (exoPlayer.getPlaybackState() != Player.STATE_READY) {
            return subs;
        }
        try {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = Assertions
                    .checkNotNull(trackSelector.getCurrentMappedTrackInfo());
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(2);
            TrackGroup group;
            for (int i = 0; i < trackGroups.length; i++) {
                group = trackGroups.get(i);
                for (int j = 0; j < group.length; j++) {
                    JSONObject sub = new JSONObject();
                    Boolean active = mappedTrackInfo.getTrackSupport(2, i,
                            j) == C.FORMAT_HANDLED;
                    String trackName = new DefaultTrackNameProvider(activity.getResources())
                            .getTrackName(trackGroups.get(i).getFormat(j));
                    String lang = group.getFormat(j).language;

                    if (active) {
                        try {
                            sub.putOpt("trackName", trackName);
                            sub.putOpt("trackIndex", i);
                            sub.putOpt("lang", lang);
                            subs.putOpt(String.valueOf(i), sub);
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return subs;

    }

    /**
     * Same as getSubtitlesList for the audio groups: empty unless READY, keyed by group index,
     * handled tracks only, and empty when mapped info is missing.
     */
    public JSONObject getAudiosList() {
        JSONObject audios = new JSONObject();
        if (exoPlayer == null) {
            return audios;
        }
        if (exoPlayer.getPlaybackState() != Player.STATE_READY) {
            return audios;
        }
        try {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = Assertions
                    .checkNotNull(trackSelector.getCurrentMappedTrackInfo());
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(C.TRACK_TYPE_AUDIO);
            TrackGroup group;
            for (int i = 0; i < trackGroups.length; i++) {
                group = trackGroups.get(i);
                for (int j = 0; j < group.length; j++) {
                    JSONObject audio = new JSONObject();
                    Boolean active = mappedTrackInfo.getTrackSupport(C.TRACK_TYPE_AUDIO, i,
                            j) == C.FORMAT_HANDLED;
                    String trackName = new DefaultTrackNameProvider(activity.getResources())
                            .getTrackName(trackGroups.get(i).getFormat(j));
                    String lang = group.getFormat(j).language;

                    if (active) {
                        try {
                            audio.putOpt("trackName", trackName);
                            audio.putOpt("trackIndex", i);
                            audio.putOpt("lang", lang);
                            audios.putOpt(String.valueOf(i), audio);
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return audios;
    }

    /**
     * "-1" turns subtitles off. Any other value must parse as an integer group index, or
     * Integer.valueOf throws; track 0 of that group is forced. The builder was taken before
     * onSubTitle ran, so the renderer flag is copied from the current parameters to keep subtitles
     * enabled when the builder is applied.
     */
    public void selectSubtitle(String trackIndex) {
        if (trackSelector == null) {
            return;
        }
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }
        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(2);
        DefaultTrackSelector.ParametersBuilder trackSelectorParameters;
        trackSelectorParameters = trackSelector.buildUponParameters();
        if (trackIndex.equals("-1")) {
            this.offSubTitle();
        } else {
            this.onSubTitle();
            DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector
                    .SelectionOverride(
                    Integer.valueOf(trackIndex),
                    0);
            trackSelectorParameters.setRendererDisabled(2, trackSelector.getParameters()
                    .getRendererDisabled(2));//get current state
            trackSelectorParameters.setSelectionOverride(2, trackGroups, selectionOverride);
            trackSelector.setParameters(trackSelectorParameters);
        }
    }

    /**
     * Size maps to fractions of 480 sp: 16px gives about 16 sp, 26px about 25.6 sp, 32px 32 sp,
     * and anything else or null uses 25.6 sp. Text sits on black at alpha 160 of 255 with a black
     * outline. Any failure is logged and the earlier style stays.
     */
    public void setSubtitleStyle(String color, String size) {
        try {
            if (LayoutProvider.playerView == null) return;
            SubtitleView subtitleView = LayoutProvider.playerView.getSubtitleView();
            if (subtitleView == null) return;

            // Parse color
            int textColor = parseColor(color);

            // Parse size (scaled against 480)
            // 16px ≈ 0.0333, 26px ≈ 0.0533, 32px ≈ 0.0667
            float fraction = 0.0533f;
            if (size != null) {
                if (size.equals("16px")) fraction = 0.0333f;
                else if (size.equals("26px")) fraction = 0.0533f;
                else if (size.equals("32px")) fraction = 0.0667f;
            }

            // Apply caption style with semi-transparent dark background
            subtitleView.setStyle(new CaptionStyleCompat(
                textColor,
                Color.argb(160, 0, 0, 0),
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                Color.BLACK,
                null
            ));
            subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, fraction * 480f);
        } catch (Exception e) {
            Log.e(TAG, "Error setting subtitle style", e);
        }
    }

    /**
     * Case-insensitive; null or any unlisted name gives white.
     */
    private int parseColor(String color) {
        if (color == null) return Color.WHITE;
        switch (color.toLowerCase()) {
            case "yellow": return Color.YELLOW;
            case "green":  return Color.GREEN;
            case "blue":   return Color.BLUE;
            case "red":    return Color.RED;
            case "black":  return Color.BLACK;
            default:       return Color.WHITE;
        }
    }

    /**
     * Forces track 0 of the given audio group and copies the current renderer-disabled flag so it
     * stays as it was. The index must parse as an integer or Integer.valueOf throws; without a
     * track selector or mapped info nothing happens.
     */
    public void selectAudio(String trackIndex) {
        if (trackSelector == null) {
            return;
        }
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }
        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(C.TRACK_TYPE_AUDIO);
        DefaultTrackSelector.ParametersBuilder trackSelectorParameters;
        trackSelectorParameters = trackSelector.buildUponParameters();
        DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(
                Integer.valueOf(trackIndex),
                0);
        trackSelectorParameters.setRendererDisabled(C.TRACK_TYPE_AUDIO, trackSelector.getParameters()
                .getRendererDisabled(C.TRACK_TYPE_AUDIO));//get current state
        trackSelectorParameters.setSelectionOverride(C.TRACK_TYPE_AUDIO, trackGroups, selectionOverride);
        trackSelector.setParameters(trackSelectorParameters);
    }
}
