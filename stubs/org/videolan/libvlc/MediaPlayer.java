/*
 * Scaling and aspect ratio are only stored here, and nothing reads them back, whereas libVLC
 * applies both to the video it renders.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Stand-in for libVLC's MediaPlayer (org.videolan.android:libvlc-all needs libVLC's native
 * libraries, which no JVM here can load). It decodes and renders nothing: play() opens the media on
 * a thread of its own, the position runs with the Android clock, and libVLC's events reach the
 * listener on the main thread. Tracks and length come from what the media read.
 */
public class MediaPlayer {

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final int IDLE = 0, OPENING = 1, BUFFERING = 2, PLAYING = 3, PAUSED = 4, STOPPED = 5, ENDED = 6, ERROR = 7;
    private static final long TIME_CHANGED_MS = 500;

    private final LibVLC libVLC;
    private final AWindow vout = new AWindow();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private volatile EventListener listener;
    private Media media;
    private int state = IDLE;
    // Bumped by each open, stop and release, so a read that finishes late is dropped.
    private int session;
    private long position;
    private long playingSince;
    private TrackDescription[] subtitles = new TrackDescription[0];
    private TrackDescription[] audios = new TrackDescription[0];
    private int spuTrack = -1;
    private int audioTrack = -1;
    private float scale;
    private String aspectRatio;
    private volatile boolean released;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized void setMedia(Media media) {
        media.retain();
        if (this.media != null) this.media.release();
        this.media = media;
    }

    public synchronized IMedia getMedia() {
        return media;
    }

    public void play() {
        final Media m;
        final int opened;
        synchronized (this) {
            if (released || media == null || state == OPENING || state == BUFFERING || state == PLAYING) return;
            if (state == PAUSED) {
                running();
                return;
            }
            state = OPENING;
            position = 0;
            m = media;
            opened = ++session;
        }
        send(Event.Opening, 0);
        Thread input = new Thread(() -> open(m, opened), "vlc-input");
        input.setDaemon(true);
        input.start();
    }

    private void open(Media m, int opened) {
        try {
            m.parse();
        } catch (Exception e) {
            synchronized (this) {
                if (opened != session) return;
                state = ERROR;
            }
            send(Event.EncounteredError, 0);
            return;
        }
        synchronized (this) {
            if (opened != session) return;
            subtitles = m.subtitles.toArray(new TrackDescription[0]);
            audios = m.audios.toArray(new TrackDescription[0]);
            audioTrack = audios.length > 0 ? 0 : -1;
            if (!isSeekable()) position = 0;
            state = BUFFERING;
            send(Event.Buffering, 0);
            send(Event.Buffering, 100);
            running();
        }
    }

    // Called holding the lock.
    private void running() {
        state = PLAYING;
        playingSince = SystemClock.uptimeMillis();
        send(Event.Playing, 0);
        main.removeCallbacks(tick);
        main.postDelayed(tick, TIME_CHANGED_MS);
    }

    private void tick() {
        synchronized (this) {
            if (state != PLAYING || released || libVLC.released) return;
            long length = getLength();
            if (length > 0 && getTime() >= length) {
                position = length;
                state = ENDED;
                send(Event.EndReached, 0);
                return;
            }
            main.postDelayed(tick, TIME_CHANGED_MS);
        }
        send(Event.TimeChanged, 0);
    }

    public synchronized void pause() {
        if (state != PLAYING) return;
        position = getTime();
        state = PAUSED;
        main.removeCallbacks(tick);
        send(Event.Paused, 0);
    }

    public void stop() {
        synchronized (this) {
            session++;
            main.removeCallbacks(tick);
            if (media != null) media.disconnect();
            if (state == IDLE || state == STOPPED) return;
            state = STOPPED;
            position = 0;
        }
        send(Event.Stopped, 0);
    }

    public synchronized void release() {
        released = true;
        session++;
        main.removeCallbacks(tick);
        if (media != null) {
            media.disconnect();
            media.release();
            media = null;
        }
    }

    private void send(int type, float buffering) {
        final Event event = new Event(type, buffering);
        main.post(() -> {
            EventListener l = listener;
            if (l != null && !released && !libVLC.released) l.onEvent(event);
        });
    }

    public synchronized int getPlayerState() {
        return state;
    }

    public synchronized boolean isPlaying() {
        return state == PLAYING;
    }

    public synchronized boolean isSeekable() {
        return media != null && media.length > 0;
    }

    public synchronized long getTime() {
        if (state != PLAYING) return position;
        long time = position + SystemClock.uptimeMillis() - playingSince;
        long length = getLength();
        return length > 0 ? Math.min(time, length) : time;
    }

    public synchronized long getLength() {
        return media != null ? media.length : -1;
    }

    // Taken while the media opens, as libVLC queues it for its input; dropped there if the media
    // turns out not to be seekable.
    public synchronized void setTime(long time) {
        if (state != OPENING && !isSeekable()) return;
        position = Math.max(0, time);
        playingSince = SystemClock.uptimeMillis();
    }

    public synchronized void setScale(float scale) {
        this.scale = scale;
    }

    public synchronized void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    /**
     * libVLC's subtitle and audio lists begin with a "Disable" entry whose id is -1. This stub
     * lists only the playlist's renditions, with ids 0, 1, 2 and so on.
     */
    public synchronized TrackDescription[] getSpuTracks() {
        return subtitles;
    }

    public synchronized TrackDescription[] getAudioTracks() {
        return audios;
    }

    public synchronized int getSpuTrack() {
        return spuTrack;
    }

    public synchronized int getAudioTrack() {
        return audioTrack;
    }

    /**
     * Any value outside 0 to length − 1 is rejected here, -1 included, so subtitles cannot be
     * turned off again once one is set. In libVLC, -1 selects "Disable".
     */
    public synchronized boolean setSpuTrack(int index) {
        if (index < 0 || index >= subtitles.length) return false;
        spuTrack = index;
        return true;
    }

    /**
     * As with subtitles, -1 gives false here, while in libVLC it turns the audio track off.
     */
    public synchronized boolean setAudioTrack(int index) {
        if (index < 0 || index >= audios.length) return false;
        audioTrack = index;
        return true;
    }
}
