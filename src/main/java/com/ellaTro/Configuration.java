package com.ellaTro;

import android.net.Uri;

import org.json.JSONObject;

/**
 * The player settings taken from the first argument of "show". A missing argument gives an empty
 * configuration.
 */
public class Configuration {

    private final JSONObject config;

    public Configuration(JSONObject config) {
        this.config = (config != null) ? config : new JSONObject();
    }

    // Null when no url is given.
    public Uri getUri() {
        String url = config.optString("url", null);
        return (url != null) ? Uri.parse(url) : null;
    }

    // Start position in ms, 0 when absent.
    public long getTime() {
        return config.optLong("time", 0);
    }

    // Never null: "" when absent.
    public String getPage() {
        return config.optString("page", "");
    }

    public String getUserAgent() {
        return config.optString("userAgent", null);
    }

    // top, left, width and height of the player
    public JSONObject getDimensions() {
        return config.optJSONObject("dimensions");
    }

    // top, left, width and height of the background box
    public JSONObject getBgDimensions() {
        return config.optJSONObject("bgDimensions");
    }

    // Codec hints and page, null when absent.
    public JSONObject getController() {
        return config.optJSONObject("controller");
    }
}
