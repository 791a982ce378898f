package com.ellaTro;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Singleton that holds a shared SurfaceView for video rendering.
 */
public class PlayerViewManager {

    private static PlayerViewManager instance;

    private SurfaceView surfaceView;

    private PlayerViewManager() {}

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public static synchronized PlayerViewManager getInstance() {
        if (instance == null) {
            instance = new PlayerViewManager();
        }
        return instance;
    }

    /** Returns the shared SurfaceView, creating it if needed. */
    public SurfaceView getSurfaceView(Activity activity) {
        // Created once only; later calls ignore their activity and return the view built with the
        // first one.
        if (surfaceView == null) {
            Log.d("[MaxPlayerVLC]", "Creating new SurfaceView");
            surfaceView = new SurfaceView(activity);
            surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            ));
        }
        return surfaceView;
    }

    /** Returns the existing SurfaceView without creating. */
    public SurfaceView getExistingSurfaceView() {
        return surfaceView;
    }

    /** Removes the SurfaceView from its parent and drops the reference. */
    public void releaseSurfaceView() {
        // Detaching before dropping the reference lets the next getSurfaceView build a fresh view
        // rather than reuse one still attached.
        if (surfaceView != null) {
            if (surfaceView.getParent() != null && surfaceView.getParent() instanceof ViewGroup) {
                ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
            }
            surfaceView = null;
        }
    }
}
