package com.ellaTro;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;

/**
 * Builds the JSON payloads for player events. Numbers and booleans are stored as strings, such as
 * "true" and "1500". TRACK_EVENT is the one exception.
 */
public class Payload {

    /**
     * Create a START_EVENT event payload.
     *
     * @param player current media player
     * @return Generated JSONObject that correspond to a START_EVENT event
     */
    public static JSONObject startEvent(MediaPlayer player, String audioFocus) {
        Map<String, String> payload = new HashMap<>();
        payload.put("eventType", "START_EVENT");
        payload.put("audioFocus", audioFocus);
        addPlayerState(payload, player);
        return new JSONObject(payload);
    }

    /**
     * Create a STOP_EVENT event payload.
     *
     * @param player current media player
     * @return Generated JSONObject that correspond to a STOP_EVENT event
     */
    public static JSONObject stopEvent(MediaPlayer player) {
        // Carries only the event type and no player state.
        Map<String, String> payload = new HashMap<>();
        payload.put("eventType", "STOP_EVENT");
        return new JSONObject(payload);
    }

    /**
     * Create a LOADING_EVENT event payload.
     *
     * @param loading whether the player is loading
     * @param player  current media player
     * @return Generated JSONObject that correspond to a LOADING_EVENT event
     */
    public static JSONObject loadingEvent(MediaPlayer player, boolean loading) {
        Map<String, String> payload = new HashMap<>();
        payload.put("eventType", "LOADING_EVENT");
        payload.put("loading", Boolean.toString(loading));
        addPlayerState(payload, player);
        return new JSONObject(payload);
    }

    /**
     * Create a STATE_CHANGED_EVENT event payload.
     *
     * @param playbackState         a {@link MediaPlayer} media state
     * @param player                current media player
     * @param controllerVisible     whether the controller is visible
     * @return Generated JSONObject that correspond to a STATE_CHANGED_EVENT event
     */
    public static JSONObject stateEvent(MediaPlayer player, int playbackState, boolean controllerVisible) {
        // Position, duration and playbackState are read from the player. The playbackState
        // argument is not written to the payload.
        Map<String, String> payload = new HashMap<>();
        payload.put("eventType", "STATE_CHANGED_EVENT");
        addPlayerState(payload, player);
        payload.put("controllerVisible", Boolean.toString(controllerVisible));
        return new JSONObject(payload);
    }

    /**
     * Create a STATE_CHANGED_EVENT event payload.
     *
     * @param playbackState         a string value representing the playback state of the player
     * @param position              the position of the player
     * @param duration              the duration of the player
     * @param controllerVisible     whether the controller is visible
     * @return Generated JSONObject that correspond to a STATE_CHANGED_EVENT event
     */
    public static JSONObject stateEvent(
        long position,
        long duration,
        String playbackState,
        boolean controllerVisible
        ) {

        Map<String, String> payload = new HashMap<>();
        payload.put("eventType", "STATE_CHANGED_EVENT");
        payload.put("position", Long.toString(position));
        payload.put("duration", Long.toString(duration));
        // A null state becomes "UNKNOWN", so the key is always present.
        payload.put("playbackState", playbackState != null ? playbackState : "UNKNOWN");
        payload.put("controllerVisible", Boolean.toString(controllerVisible));
        return new JSONObject(payload);
    }

    /**
     * Create a POSITION_DISCONTINUITY_EVENT event payload.
     *
     * @param reason a {@link MediaPlayer} position discontinuity reason
     * @param player current media player
     * @return Generated JSONObject that correspond to a POSITION_DISCONTINUITY_EVENT event
     */
    public static JSONObject positionDiscontinuityEvent(MediaPlayer player, int reason) {
        Map<String, String> payload = new HashMap<>();
        payload.put("eventType", "POSITION_DISCONTINUITY_EVENT");
        payload.put("reason", Integer.toString(reason));
        addPlayerState(payload, player);
        return new JSONObject(payload);
    }

    /**
     * Create a SEEK_EVENT event payload.
     *
     * @param offset specified offset for seek operation
     * @param player current media player
     * @return Generated JSONObject that correspond to a SEEK_EVENT event
     */
    public static JSONObject seekEvent(MediaPlayer player, long offset) {
        Map<String, String> payload = new HashMap<>();
        payload.put("eventType", "SEEK_EVENT");
        payload.put("offset", Long.toString(offset));
        addPlayerState(payload, player);
        return new JSONObject(payload);
    }

    /**
     * Create a TRACK_EVENT event payload.
     *
     * @param subtitles current media subtitles tracks info
     * @param audios    current media audios tracks info
     * @param player    current media player
     * @return Generated JSONObject that correspond to a TRACK_EVENT event
     */
    public static JSONObject tracksChangedEvent(MediaPlayer player, JSONObject subtitles, JSONObject audios) {
        // Unlike the other events, eventType here is a nested object {"name":"TRACK_EVENT"} rather
        // than a string. Subtitles and audios stay nested JSON objects instead of strings.
        Map<String, Object> payload = new HashMap<>();
        JSONObject eventType = new JSONObject();
        try {
            eventType.putOpt("name", "TRACK_EVENT");
        } catch (Exception ignored) {
        }
        payload.put("eventType", eventType);
        payload.put("subtitles", subtitles);
        payload.put("audios", audios);
        return new JSONObject(payload);
    }

    /**
     * Create a AUDIO_FOCUS_EVENT event payload.
     * @param player        current media player
     * @param audioFocus    audio focus state
     * @return Generated JSONObject that correspond to a AUDIO_FOCUS_EVENT event
     */
    public static JSONObject audioFocusEvent(MediaPlayer player, String audioFocus) {
        Map<String, String> payload = new HashMap<>();
        payload.put("eventType", "AUDIO_FOCUS_EVENT");
        payload.put("audioFocus", audioFocus);
        addPlayerState(payload, player);
        return new JSONObject(payload);
    }

    // Add the current player position, duration and playback state to a map
    private static void addPlayerState(Map<String, String> payload, MediaPlayer player) {
        // With a null player, or if any getter throws, none of the three fields are added. All
        // reads happen before the first put, so the fields appear all together or not at all.
        if (player != null) { // safe check
            try {
                long position = player.getTime();
                long duration = player.getLength();
                int playbackState = player.getPlayerState();

                payload.put("duration", Long.toString(duration));
                payload.put("position", Long.toString(position));
                payload.put("playbackState", playerStateToString(playbackState));
            } catch (Exception ignored) {
            }
        }
    }

    // Maps the value of MediaPlayer.getPlayerState() to a name
    private static String playerStateToString(int state) {
        // Any code outside 0–7 maps to "UNKNOWN" rather than failing.
        switch (state) {
            case 0: return "STATE_IDLE";
            case 1: return "STATE_OPENING";
            case 2: return "STATE_BUFFERING";
            case 3: return "STATE_PLAYING";
            case 4: return "STATE_PAUSED";
            case 5: return "STATE_STOPPING";
            case 6: return "STATE_ENDED";
            case 7: return "STATE_ERROR";
            default: return "UNKNOWN";
        }
    }

    // Maps raw playback state codes to names
    private static String playbackStateToString(int state) {
        // These codes are a separate numbering from playerStateToString; for example, 260 maps to
        // STATE_PLAYING here.
        switch (state) {
            case 258: return "STATE_OPENING";
            case 259: return "STATE_BUFFERING";
            case 260: return "STATE_PLAYING";
            case 261: return "STATE_PAUSED";
            case 265: return "STATE_ENDED";
            default: return "UNKNOWN";
        }
    }
}
