package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for libVLC's LibVLC (org.videolan.android:libvlc-all needs libVLC's native libraries,
 * which no JVM here can load). It keeps the HTTP user agent that its players send; once released,
 * its players read and send nothing more.
 */
public class LibVLC {

    // Kept as given: they tune decoders, caches and subtitle rendering that this stand-in does not have.
    final List<String> options;
    volatile String userAgent;
    volatile boolean released;

    public LibVLC(Context context, List<String> options) {
        this.options = options;
    }

    public void setUserAgent(String name, String http) {
        userAgent = http;
    }

    public void release() {
        released = true;
    }
}
