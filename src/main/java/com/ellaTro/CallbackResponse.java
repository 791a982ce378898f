/*
 * Wraps a Cordova CallbackContext so callers can send a status, with or without a JSON payload,
 * and choose whether the callback stays open; a null context turns every send into a no-op.
 */
package com.ellaTro;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class CallbackResponse {

    private CallbackContext mCallback;


    public CallbackResponse(CallbackContext callback) {
        this.mCallback = callback;
    }


    public void send(PluginResult.Status statusCode, boolean callbackContinue) {
        if (mCallback == null) {
            return;
        }

        PluginResult result = new PluginResult(statusCode);
        // Passing true keeps the JavaScript callback alive for later sends through the same
        // context; false ends it after this result.
        result.setKeepCallback(callbackContinue);

        mCallback.sendPluginResult(result);
    }

    public void send(PluginResult.Status statusCode, JSONObject msg, boolean callbackContinue) {
        if (mCallback == null) {
            return;
        }

        PluginResult result = new PluginResult(statusCode, msg);
        result.setKeepCallback(callbackContinue);

        mCallback.sendPluginResult(result);
    }

}
