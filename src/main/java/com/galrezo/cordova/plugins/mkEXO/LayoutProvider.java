/*
 * Keeps the player's views in static fields, so each getter hands back the same instance until
 * close or terminate clears it. getMainLayout builds a full-screen black container that keeps the
 * screen on, and getExoPlayerView builds or inflates the video view. showSpinner and showError add
 * their views into that container on first use and do nothing until it exists. close detaches each
 * view and sets hidden, while terminate also clears the fields and resets hidden to false.
 * resizePlayer and getRect turn pixel coordinates into layout params anchored at the top left.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

public class LayoutProvider {

    public static final String TAG = "ExoPlayerPlugin";
    private static FrameLayout main = null;
    private static ProgressBar spinner = null;
    private static FrameLayout errorOverlay = null;
    private static TextView errorText = null;
    public static PlayerView playerView = null;

    /**
     * Set to true by close and to false by open and terminate.
     */
    private static boolean hidden = false;

    // TERMINATE

    public static void terminate(){
        // Empties the whole parent of the player view, not just the player view, before main
        // itself is detached below.
        if (playerView != null && playerView.getParent() != null) {
            ((ViewGroup) playerView.getParent()).removeAllViews();
        }
        if (main != null) {
            if (main.getParent() != null) {
                ((ViewGroup) main.getParent()).removeView(main);
            }
            main.removeAllViews();
        }
        // Fields are cleared even when they were already null, so the next getMainLayout or
        // getExoPlayerView call builds fresh views.
        main = null;
        playerView = null;
        spinner = null;
        errorOverlay = null;
        errorText = null;
        hidden = false;
    }
    public static FrameLayout getExistingMainLayout() {
        return main;
    }

    // CLOSE

    public static void close() {
        if (playerView != null) {
            // Unbinds the player so it stops rendering into a view that is about to be dropped.
            playerView.setPlayer(null);
            if (playerView.getParent() != null) {
                ((ViewGroup) playerView.getParent()).removeView(playerView);
            }
            playerView = null;
        }
        if (spinner != null) {
            if (spinner.getParent() != null) {
                ((ViewGroup) spinner.getParent()).removeView(spinner);
            }
            spinner = null;
        }
        if (errorOverlay != null) {
            if (errorOverlay.getParent() != null) {
                ((ViewGroup) errorOverlay.getParent()).removeView(errorOverlay);
            }
            errorOverlay = null;
            errorText = null;
        }
        if (main != null) {
            if (main.getParent() != null) {
                ((ViewGroup) main.getParent()).removeView(main);
            }
            main.removeAllViews();
            main = null;
        }
        // Unlike terminate, close leaves hidden true until open is called.
        hidden = true;
    }

    // SHOW

    public static void open() {
        // After close or terminate, main is null, so this only resets the flag and nothing appears
        // until getMainLayout builds a new container.
        if (main != null) {
            main.setVisibility(View.VISIBLE);
        }
        hidden = false;
    }


    // INITIALISE LAYOUT

    public static FrameLayout getMainLayout(Activity context) {
        if (main != null) {
            return main;
        }
        main = new FrameLayout(context);
        main.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        main.setKeepScreenOn(true);
        main.setBackgroundColor(Color.BLACK);
        return main;
    }

    public static PlayerView getExoPlayerView(Activity context, Configuration config) {
        if (playerView != null) {
            return playerView;
        }
        // Prefer the app's "exo_player" layout if present, otherwise create a plain PlayerView
        int layoutId = context.getResources().getIdentifier("exo_player", "layout", context.getPackageName());
        if (layoutId != 0) {
            View pv = context.getLayoutInflater().inflate(layoutId, null);
            if (pv instanceof PlayerView) {
                playerView = (PlayerView) pv;
            }
        }
        if (playerView == null) {
            playerView = new PlayerView(context);
        }
        playerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT keeps the video's aspect ratio inside the view and leaves bars where the shapes
        // differ.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // Built-in controller is disabled
        playerView.setUseController(false);
        return playerView;
    }

    // SPINNER / LOADING

    public static void showSpinner(Activity context) {
        // The spinner needs main as its parent, so calls made before getMainLayout are ignored.
        if (main == null) return;
        if (spinner == null) {
            spinner = new ProgressBar(context);
            spinner.setIndeterminate(true);
            spinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            // Converts 36 dp to pixels; at a density of 3.0 the spinner is 108 px square.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                    context.getResources().getDisplayMetrics());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
            spinner.setLayoutParams(params);
            main.addView(spinner);
        }
        spinner.setVisibility(View.VISIBLE);
        // Raises the spinner above views added to main after it, such as the player view.
        spinner.bringToFront();
    }

    public static void hideSpinner() {
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
    }

    // ERROR OVERLAY

    public static void showError(Activity context, String message) {
        if (main == null) return;
        // Hides the spinner so it does not show through the translucent overlay.
        hideSpinner();
        if (errorOverlay == null) {
            errorOverlay = new FrameLayout(context);
            // An alpha of 200 out of 255 gives roughly 78 percent opaque black, dimming the video
            // behind the message.
            errorOverlay.setBackgroundColor(Color.argb(200, 0, 0, 0));
            FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            errorOverlay.setLayoutParams(overlayParams);

            errorText = new TextView(context);
            errorText.setTextColor(Color.WHITE);
            errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            errorText.setTypeface(Typeface.MONOSPACE);
            errorText.setGravity(Gravity.CENTER);
            // Padding is given in raw pixels, not dp, so it looks smaller on denser screens.
            errorText.setPadding(40, 40, 40, 40);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            errorText.setLayoutParams(textParams);
            errorOverlay.addView(errorText);
            main.addView(errorOverlay);
        }
        // The overlay is built once and reused, and each call replaces the text.
        errorText.setText(message);
        errorOverlay.setVisibility(View.VISIBLE);
        errorOverlay.bringToFront();
    }

    public static void hideError() {
        if (errorOverlay != null) {
            errorOverlay.setVisibility(View.GONE);
        }
    }

    // RESIZE

    public static void animateResize(FrameLayout main, double top, double left, double width, double height) {
        // This parameter hides the static field of the same name, so the method resizes whatever
        // layout the caller passes in.
        if (main == null) {
            return;
        }
        main.setLayoutParams(resizePlayer(top, left, width, height));
    }

    public static FrameLayout.LayoutParams resizePlayer(double top, double left, double width, double height) {
        FrameLayout.LayoutParams params;
        // Full size is chosen only when both width and height are 0. Otherwise values are
        // truncated to ints: top 10.7, left 20.2, width 320.9 and height 180 give a 320x180 view
        // at left margin 20 and top margin 10.
        if (width == 0 && height == 0) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT);
            params.setMargins(0, 0, 0, 0);
        } else {
            params = new FrameLayout.LayoutParams((int) width, (int) height, Gravity.TOP | Gravity.LEFT);
            params.setMargins((int) left, (int) top, 0, 0);
        }
        return params;
    }

    public static FrameLayout.LayoutParams getRect(double top, double left, double width, double height) {
        // Same as the sized branch of resizePlayer but with no full-size case, so a width and
        // height of 0 give a 0x0 view.
        FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams((int) width, (int) height, Gravity.TOP | Gravity.LEFT);
        mainParams.setMargins((int) left, (int) top, 0, 0);
        return mainParams;
    }

}
