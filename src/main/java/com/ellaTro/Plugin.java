/*
 * Cordova plugin that routes JavaScript actions to a single VLCPlayer held in the player field and
 * answers each call through CallbackResponse or the callback's error method. execute dispatches on
 * the action name. "show" detaches any existing player under the lock, closes it on Cordova's
 * thread pool, then builds the replacement on the UI thread, and the showGeneration counter lets
 * only the newest overlapping show publish. Other actions, except setStream, first reject when no
 * player exists, then do their work on the UI thread and check the field again there. onPause and
 * onDestroy tear the player down outside execute.
 */
package com.ellaTro;

import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugin extends CordovaPlugin {
	/**
	 * The one live player, or null. It is set only by a show's UI task and cleared by show before
	 * its async work, by close, onPause and onDestroy. Show writes it under the lock on this
	 * plugin, while the other actions read it without the lock.
	 */
	private VLCPlayer player;

	private static final String TAG = "MaxPlayerVLC";

	/**
	 * Counter of show calls, bumped only inside the lock. For example, show A takes 1 and show B
	 * takes 2 before A's UI task runs, so A sees 1 against 2 and replies with an error, and only B
	 * creates a player.
	 */
	private volatile int showGeneration = 0;

	/**
	 * Returns true once an action is accepted and its reply is queued. It returns false for an
	 * unknown action, for most actions when no player exists (no reply is sent in that case), and
	 * when the synchronous part throws.
	 */
	@Override
	public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
		// Catches only failures in the dispatch itself; an exception inside a posted Runnable is
		// raised later on another thread and does not reach this catch.
		try {
			if (action.equals("show")) {
				Log.i(TAG, "show/initialize");
				// Taken on the calling thread before any async work, so the number fixes this
				// call's place among overlapping "show" calls. The lock keeps a UI task from
				// publishing its player between the count and the capture below.
				final int myShowGen;
				// Nulling the field together with the capture means any action arriving while the
				// old player closes sees no player and is rejected rather than driving a player
				// that is shutting down.
				final VLCPlayer oldPlayer;
				synchronized (this) {
					myShowGen = ++showGeneration;
					oldPlayer = player;
					player = null;
				}
				final Plugin self = this;
				// Creation is posted only after close() returns on the pool thread, so for this
				// call the old player is always closed before its replacement is built.
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						if (oldPlayer != null) {
							oldPlayer.close();
						}
						cordova.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								synchronized (self) {
									// A newer "show" has bumped the counter, so this task builds
									// nothing, answers its caller and leaves creation to the newer one.
									if (myShowGen != showGeneration) {
										callbackContext.error("Replaced by a newer show call");
										return;
									}
									// optJSONObject gives null when the first argument is missing
									// or not an object, and that null is passed to Configuration
									// as is.
									JSONObject config = data.optJSONObject(0);
									self.player = new VLCPlayer(new Configuration(config), cordova.getActivity(), callbackContext, webView);
									// Track events go to the show caller's callback until a later
									// setStream call replaces it.
									self.player.setTracksCallback(callbackContext);
									self.player.createPlayer(webView);

									CallbackResponse cbResponse = new CallbackResponse(callbackContext);
									cbResponse.send(PluginResult.Status.OK, true);
								}
							}
						});
					}
				});
				return true;
			}
			if (action.equals("resize")) {
				// An unlocked pre-check; the field can change before the Runnable runs, which is
				// why the same check repeats on the UI thread in every action below.
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}

						// optDouble yields NaN for a missing or non-numeric argument, so such
						// values reach resizeDialog as NaN.
						player.resizeDialog(data.optDouble(0), data.optDouble(1), data.optDouble(2), data.optDouble(3));

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.OK, false);
					}
				});
				return true;
			}
			if (action.equals("createBg")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}

						// Takes the same four optional numbers as resize, with the same NaN result
						// for missing entries.
						player.createBg(
							data.optDouble(0),
							data.optDouble(1),
							data.optDouble(2),
							data.optDouble(3)
						);

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.OK, false);
					}
				});
				return true;
			}
			if (action.equals("hidePlayer")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}

						player.hidePlayer(webView);

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.OK, false);
					}
				});
				return true;
			}
			if (action.equals("showPlayer")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}
						
						player.showPlayer(webView);

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.OK, false);
					}
				});
				return true;
			}
			if (action.equals("setStream")) {
				// Unlike the other player actions there is no pre-check on the calling thread, so
				// a stream request made while a show is still pending is checked for a player only
				// on the UI thread. A missing argument becomes "" and, like a whitespace-only one,
				// is rejected before any UI work.
				final String url = data.optString(0, "");
				if (url == null || url.trim().isEmpty()) {
					callbackContext.error("Missing stream URL");
					return true;
				}

				// Missing or non-numeric values fall back to 0 for time and to null for
				// controller, and both are passed on unchanged.
				final long time = data.optLong(1);
				final JSONObject controller = data.optJSONObject(2);

				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}

						// Repoints track reporting to this call's callback, so events for the new
						// stream reach the caller that set it.
						player.setTracksCallback(callbackContext);
						player.setStream(Uri.parse(url), controller, time);

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						// Replies with an empty JSON object rather than a bare flag.
						cbResponse.send(PluginResult.Status.OK, new JSONObject(), true);
					}
				});
				return true;
			}
			if (action.equals("aspectRatio")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}

						// A missing argument arrives as an empty string.
						player.applyAspectRatio(data.optString(0));

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.OK, false);
					}
				});
				return true;
			}
			if (action.equals("getDuration")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}
						
						JSONObject json = new JSONObject();
						try {
							// putOpt leaves the key out for a null value. A JSONException is
							// swallowed, so the caller then gets an object without "data" rather
							// than an error.
							json.putOpt("data", player.getDuration());
						} catch (JSONException e) {
							// Do nothing
						}

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.OK, json, false);
					}
				});
				return true;
			}
			if (action.equals("getCurrentPosition")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}
						
						JSONObject json = new JSONObject();
						try {
							// Same reply shape and error handling as getDuration.
							json.putOpt("data", player.getCurrentPosition());
						} catch (JSONException e) {
							// Do nothing
						}

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.OK, json, false);
					}
				});
				return true;
			}
			if (action.equals("stop")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}
						
						player.stop();

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						// Stop reports NO_RESULT, the same status as play, pause and playPause,
						// while most setters report OK.
						cbResponse.send(PluginResult.Status.NO_RESULT, true);
					}
				});
				return true;
			}
			if (action.equals("seekTo")) {
				if (player == null) return false;
				// Defaults to 0 when the argument is missing or not numeric.
				final long seekTo = data.optLong(0, 0);
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}

						player.seekTo(seekTo);

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.OK, true);
					}
				});
				return true;
			}
			if (action.equals("getState")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}

						// The player's own JSON object is sent back unchanged.
						JSONObject playerState = player.getPlayerState();

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.OK, playerState, false);
					}
				});
				return true;
			}
			if (action.equals("isPlaying")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}
						
						JSONObject json = new JSONObject();
						try {
							// A plain boolean under "isPlaying"; any JSONException leaves the
							// object empty.
							json.put("isPlaying", player.isPlaying());
						} catch (JSONException e) {
							// Do nothing
						}

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.OK, json, false);
					}
				});
				return true;
			}
			if (action.equals("getSubtitlesList")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}

						// As with getAudiosList, the player's JSON is returned without any
						// reshaping.
						JSONObject subtitles = player.getSubtitles();

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.OK, subtitles, false);
					}
				});
				return true;
			}
			if (action.equals("getAudiosList")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}

						JSONObject audios = player.getAudios();

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.OK, audios, false);
					}
				});
				return true;
			}
			if (action.equals("selectSubtitle")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}

						player.selectSubtitle(data.optString(0));

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.OK, false);
					}
				});
				return true;
			}
			if (action.equals("setSubtitleStyle")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}

						// Either argument, when missing, falls back to white text at 26px.
						player.setSubtitleStyle(
							data.optString(0, "white"),
							data.optString(1, "26px")
						);

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.OK, false);
					}
				});
				return true;
			}
			if (action.equals("selectAudio")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}

						// A missing argument is passed as an empty string, as in selectSubtitle.
						player.selectAudio(data.optString(0));

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.OK, false);
					}
				});
				return true;
			}
			if (action.equals("play")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}

						player.play();

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.NO_RESULT, true);
					}
				});
				return true;
			}
			if (action.equals("pause")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}

						player.pause();

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.NO_RESULT, true);
					}
				});
				return true;
			}
			if (action.equals("playPause")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}
						
						// Toggling is left to the player; this code does not read the state first.
						player.playPause();

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.NO_RESULT, true);
					}
				});
				return true;
			}
			if (action.equals("close")) {
				if (player == null) return false;
				final Plugin self = this;
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						VLCPlayer player = self.player;
						if (player == null) {
							callbackContext.error("VLC player is not initialized");
							return;
						}
						// Teardown order is the player first, then the field, then the shared
						// surface view and layout. Any action queued after this sees null.
						player.destroy();
						self.player = null;
						// The surface view comes from a process-wide singleton, so releasing it
						// here affects whatever still refers to that view.
						PlayerViewManager.getInstance().releaseSurfaceView();
						LayoutProvider.cleanup();

						CallbackResponse cbResponse = new CallbackResponse(callbackContext);
						cbResponse.send(PluginResult.Status.NO_RESULT, true);
					}
				});
				return true;
			}
			// Reached only for an action name matching none of the branches above; the caller gets
			// INVALID_ACTION and execute also returns false.
			CallbackResponse cbResponse = new CallbackResponse(callbackContext);
			cbResponse.send(PluginResult.Status.INVALID_ACTION, false);
			return false;
		} catch (Exception e) {
			// The reply status is JSON_EXCEPTION whatever was actually thrown.
			Log.e(TAG, "execute failed: " + action, e);
			CallbackResponse cbResponse = new CallbackResponse(callbackContext);
			cbResponse.send(PluginResult.Status.JSON_EXCEPTION, false);
			return false;
		}
	}

	/**
	 * Every pause discards the player, and onResume restores nothing, so the page must call show
	 * again after returning. The surface view and layout are released even when no player exists.
	 */
	@Override
	public void onPause(boolean multitasking) {
		if (player != null) {
			player.destroy();
			player = null;
		}
		PlayerViewManager.getInstance().releaseSurfaceView();
		LayoutProvider.cleanup();
	}

	/**
	 * Left empty on purpose in effect: the player is rebuilt only by a new show call.
	 */
	@Override
	public void onResume(boolean multitasking) {
	}

	/**
	 * The branches are exclusive: destroy(true) runs when a player exists, and the static
	 * releaseLibVLC runs only when none does. Unlike onPause, no surface view or layout cleanup is
	 * called here.
	 */
	@Override
	public void onDestroy() {
		if (player != null) {
			player.destroy(true);
			player = null;
		} else {
			VLCPlayer.releaseLibVLC();
		}
	}
}
