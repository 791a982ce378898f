package org.videolan.libvlc;

import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IVLCVout;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for libVLC's video output window (org.videolan.android:libvlc-all needs libVLC's native
 * libraries, which no JVM here can load). It keeps the view, the callbacks and the window size and
 * tells the callbacks when views are attached and detached; it renders nothing.
 */
class AWindow implements IVLCVout {

    private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
    private volatile SurfaceView videoView;
    private volatile boolean attached;
    private volatile int windowWidth;
    private volatile int windowHeight;

    @Override
    public void setVideoView(SurfaceView videoSurfaceView) {
        videoView = videoSurfaceView;
    }

    @Override
    public void addCallback(Callback callback) {
        callbacks.addIfAbsent(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
        attached = true;
        for (Callback callback : callbacks) {
            callback.onSurfacesCreated(this);
        }
        if (onNewVideoLayoutListener != null) {
            onNewVideoLayoutListener.onNewVideoLayout(this, windowWidth, windowHeight, windowWidth, windowHeight, 1, 1);
        }
    }

    @Override
    public void detachViews() {
        attached = false;
        for (Callback callback : callbacks) {
            callback.onSurfacesDestroyed(this);
        }
    }

    @Override
    public boolean areViewsAttached() {
        return attached;
    }

    @Override
    public void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }
}
