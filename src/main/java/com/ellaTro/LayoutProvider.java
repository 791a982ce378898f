/*
 * Builds and caches the Android views for a player screen: a black full-screen main container, a
 * black overlay, a white centered spinner, and a bottom-end error panel with a title and a message
 * line. Each getter builds its view once from the given Activity and then returns the same static
 * instance to every caller until cleanup detaches the views from their parents and clears the
 * references. setError, showError and showLoader act on these cached views, so getErrorScreen or
 * getLoader must run first. showError schedules an auto-hide on a main-looper Handler, and cleanup
 * cancels it.
 */
package com.ellaTro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LayoutProvider {
    public static final String TAG = "MaxPlayerVLC";
    private static ProgressBar loader = null;
    private static FrameLayout errorScreen = null;
    private static FrameLayout overlay = null;
    private static TextView errorText = null;
    private static FrameLayout main = null;
    private static LinearLayout textLayout = null;
    /**
     * Bound to the main looper, so the auto-hide task always runs on the UI thread whichever
     * thread posted it.
     */
    private static final Handler errorHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the pending auto-hide task so showError or cleanup can cancel it; null when nothing is
     * pending.
     */
    private static Runnable errorDismissRunnable = null;
    private static final long ERROR_AUTO_DISMISS_MS = 4500L;
    public static final int timeZone = 0;
    /**
     * Converts dp to pixels with the screen density and rounds, e.g. 24 dp at density 2.0 gives 48
     * px and at density 1.5 gives 36 px.
     */
    private static int dp(Activity context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private enum BUTTON {
        vlc_prev,
        vlc_rew,
        vlc_play,
        vlc_pause,
        vlc_ffwd,
        vlc_next
    }

    //Helper Methods
    public static ProgressBar getLoader(Activity context) {
        // Later calls ignore the context and return the cached spinner, so a view built for one
        // Activity is handed back even for another Activity until cleanup resets it.
        if (loader != null) {
            return loader;
        }

        // create the loader
        loader = new ProgressBar(context);
        FrameLayout.LayoutParams loaderParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loaderParams.gravity = Gravity.CENTER;
        loader.setLayoutParams(loaderParams);
        // SRC_IN tints the spinning drawable white so it stays visible on the black backgrounds
        // built below.
        loader.getIndeterminateDrawable().setColorFilter(
                context.getResources().getColor(android.R.color.white),
                PorterDuff.Mode.SRC_IN);
        return loader;
    }

    // setError message
    public static void setError(String message) {
        // Does nothing until getErrorScreen has created errorText, and again after cleanup.
        if(errorText == null) return;
        errorText.setText(message);
    }
    // getErrorScreen
    public static FrameLayout getErrorScreen(Activity context) {
        if (errorScreen != null) {
            return errorScreen;
        }

        // Error panel in the bottom-end corner, hidden until shown.
        errorScreen = new FrameLayout(context);
        FrameLayout.LayoutParams errorScreenParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        errorScreenParams.gravity = Gravity.BOTTOM | Gravity.END;
        int margin = dp(context, 24);
        errorScreenParams.setMargins(margin, margin, margin, margin);
        errorScreen.setLayoutParams(errorScreenParams);
        errorScreen.setPadding(
                dp(context, 16),
                dp(context, 12),
                dp(context, 16),
                dp(context, 12)
        );
        // The panel takes no clicks or focus, so it does not intercept input meant for the player
        // while it is shown.
        errorScreen.setClickable(false);
        errorScreen.setFocusable(false);
        errorScreen.setElevation(dp(context, 8));

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#CC15181D"));
        background.setCornerRadius(dp(context, 10));
        background.setStroke(dp(context, 1), Color.parseColor("#55FFFFFF"));
        errorScreen.setBackground(background);

        // textLayout stacks the fixed title above errorText, whose text setError replaces.
        textLayout = new LinearLayout(context);
        FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        textLayout.setLayoutParams(textLayoutParams);
        textLayout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setText("Stream is unreachable");
        title.setTextColor(Color.parseColor("#ffffff"));
        title.setTextSize(15f);
        textLayout.addView(title);

        errorText = new TextView(context);
        errorText.setText("Player initialization error");
        errorText.setTextColor(Color.parseColor("#ffffb4ab"));
        errorText.setTextSize(13f);
        // Caps the message width at 420 dp so long errors wrap instead of widening the panel
        // across the screen.
        errorText.setMaxWidth(dp(context, 420));
        textLayout.addView(errorText);
        errorScreen.addView(textLayout);
        // Starts hidden; only showError(true) reveals it.
        errorScreen.setVisibility(View.GONE);
        return errorScreen;
    }

    // show error
    public static void showError(boolean status) {
        try {
            if(errorScreen == null) return;
            // Any earlier timer is cancelled first, so a second showError(true) restarts the full
            // 4.5 s window instead of the old timer hiding the new error early, and
            // showError(false) leaves no timer pending.
            if (errorDismissRunnable != null) {
                errorHandler.removeCallbacks(errorDismissRunnable);
                errorDismissRunnable = null;
            }

            if (status)
            {
                errorScreen.setVisibility(View.VISIBLE);
                // Moves the panel above siblings in the same parent, such as views added after it.
                errorScreen.bringToFront();
                errorDismissRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Clears the reference before hiding, so a later showError or cleanup does
                        // not try to cancel a task that already ran.
                        errorDismissRunnable = null;
                        if (errorScreen != null) {
                            errorScreen.setVisibility(View.GONE);
                        }
                    }
                };
                errorHandler.postDelayed(errorDismissRunnable, ERROR_AUTO_DISMISS_MS);
            }
            else errorScreen.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e(TAG, "showError: ", e);
        }
    }

    // show loader
    public static void showLoader(boolean status) {
        try {
            // If getLoader was never called, loader is null; the resulting exception is caught and
            // logged, and nothing is shown.
            if (status) loader.setVisibility(View.VISIBLE);
            else loader.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e(TAG, "showLoader: ", e);
        }
    }

    // getMainLayout
    public static FrameLayout getMainLayout(Activity context) {
        if (main != null) {
            return main;
        }

        main = new FrameLayout(context);
        main.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Keeps the display awake for as long as this container is attached to a visible window.
        main.setKeepScreenOn(true);
        main.setBackgroundColor(Color.BLACK);
        return main;
    }

    // getOverlay
    public static FrameLayout getOverlay(Activity context) {
        if (overlay != null) {
            return overlay;
        }

        // Black overlay: no controls
        overlay = new FrameLayout(context);
        overlay.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        overlay.setBackgroundColor(Color.BLACK);

        return overlay;
    }

    // resizePlayer
    public static FrameLayout.LayoutParams resizePlayer(Activity context, Configuration newConfig, Dialog playerDialog, double top, double left, double width, double height) {
            FrameLayout.LayoutParams params;
            // Width and height both zero select full-screen: match parent with no margins. Any
            // other pair gives an explicit pixel size placed by left and top margins from the
            // top-left corner, with doubles truncated, e.g. left 10.7 and top 5.2 give margins 10
            // and 5. If only one dimension is zero, that dimension becomes 0 px.
            if (width == 0 && height == 0) {
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.TOP | Gravity.LEFT);
                params.setMargins(0, 0, 0, 0);
            } else {
                params = new FrameLayout.LayoutParams(
                        (int) width,
                        (int) height,
                        Gravity.TOP | Gravity.LEFT);
                params.setMargins((int) left, (int) top, 0, 0);
            }
        return params;
    }

    // getRects for specific view
    public static FrameLayout.LayoutParams getRect(double top, double left, double width, double height) {
        // Same placement as resizePlayer's explicit branch but without the full-screen case, so
        // zero width or height yields a zero-sized view.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) width,
                (int) height,
                Gravity.TOP | Gravity.LEFT);
        params.setMargins((int) left, (int) top, 0, 0);
        return params;
    }

    public static void cleanup() {
        // The timer is cancelled first so it cannot fire after the views below have been dropped.
        if (errorDismissRunnable != null) {
            errorHandler.removeCallbacks(errorDismissRunnable);
            errorDismissRunnable = null;
        }

        // Each view is detached in its own try block, so a failure on one is logged and the
        // remaining views are still detached and nulled.
        try {
            if (loader != null && loader.getParent() != null && loader.getParent() instanceof ViewGroup) {
                ((ViewGroup) loader.getParent()).removeView(loader);
            }
        } catch (Exception e) {
            Log.e(TAG, "cleanup loader: ", e);
        }
        loader = null;

        try {
            if (errorScreen != null && errorScreen.getParent() != null && errorScreen.getParent() instanceof ViewGroup) {
                ((ViewGroup) errorScreen.getParent()).removeView(errorScreen);
            }
        } catch (Exception e) {
            Log.e(TAG, "cleanup errorScreen: ", e);
        }
        errorScreen = null;

        try {
            if (overlay != null && overlay.getParent() != null && overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
        } catch (Exception e) {
            Log.e(TAG, "cleanup overlay: ", e);
        }
        overlay = null;

        try {
            if (main != null) {
                // Children are removed from main before main leaves its own parent, so none of
                // them stays attached to it.
                main.removeAllViews();
                if (main.getParent() != null && main.getParent() instanceof ViewGroup) {
                    ((ViewGroup) main.getParent()).removeView(main);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cleanup main: ", e);
        }
        main = null;

        try {
            // textLayout still sits inside errorScreen after that panel was detached above, so
            // this step removes it from errorScreen.
            if (textLayout != null && textLayout.getParent() != null && textLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) textLayout.getParent()).removeView(textLayout);
            }
        } catch (Exception e) {
            Log.e(TAG, "cleanup textLayout: ", e);
        }
        textLayout = null;
        // With errorText null, setError becomes a no-op until getErrorScreen builds a new panel.
        errorText = null;
    }
}
