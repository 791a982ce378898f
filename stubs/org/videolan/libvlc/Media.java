package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for libVLC's Media (org.videolan.android:libvlc-all needs libVLC's native libraries,
 * which no JVM here can load). It reads its URI (file: or http(s):) and, for an HLS playlist, takes
 * the subtitle and audio renditions, the video track of the first variant and the length from what
 * it reads. It decodes nothing.
 */
public class Media implements IMedia {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    final Uri uri;
    private final LibVLC libVLC;
    private int references = 1;
    private volatile URLConnection connection;
    private final List<Track> tracks = new ArrayList<>();
    final List<MediaPlayer.TrackDescription> subtitles = new ArrayList<>();
    final List<MediaPlayer.TrackDescription> audios = new ArrayList<>();
    // -1 while unknown, and for live playlists and content that is not a playlist.
    volatile long length = -1;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    // Decoder choice belongs to libVLC's decoders, which this stand-in does not have.
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    // Caching and clock options belong to libVLC's input, which this stand-in does not have.
    public void addOption(String option) {
    }

    synchronized void retain() {
        references++;
    }

    public void release() {
        synchronized (this) {
            if (--references > 0) return;
        }
        disconnect();
    }

    void disconnect() {
        URLConnection c = connection;
        connection = null;
        if (c instanceof java.net.HttpURLConnection) {
            ((java.net.HttpURLConnection) c).disconnect();
        }
    }

    /** Reads the URI and what it announces; throws when it cannot be read. */
    void parse() throws IOException {
        URL url = new URL(uri.toString());
        String text = read(url);
        tracks.clear();
        subtitles.clear();
        audios.clear();
        if (!text.startsWith("#EXTM3U")) return;
        String variant = null;
        boolean firstVariant = true;
        String[] lines = text.split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-MEDIA:")) {
                String type = attribute(line, "TYPE");
                List<MediaPlayer.TrackDescription> list = "SUBTITLES".equals(type) ? subtitles
                        : "AUDIO".equals(type) ? audios : null;
                if (list != null) list.add(new MediaPlayer.TrackDescription(list.size(), attribute(line, "NAME")));
            } else if (line.startsWith("#EXT-X-STREAM-INF:") && firstVariant) {
                firstVariant = false;
                String[] size = String.valueOf(attribute(line, "RESOLUTION")).split("x");
                String rate = attribute(line, "FRAME-RATE");
                tracks.add(new VideoTrack(attribute(line, "CODECS"), number(attribute(line, "BANDWIDTH")),
                        size.length == 2 ? number(size[0]) : 0, size.length == 2 ? number(size[1]) : 0,
                        rate != null ? (int) Math.round(Double.parseDouble(rate) * 1000) : 0, rate != null ? 1000 : 0));
                while (++i < lines.length && (lines[i].trim().isEmpty() || lines[i].trim().startsWith("#"))) {
                }
                if (i < lines.length) variant = lines[i].trim();
            }
        }
        length = duration(variant != null ? read(new URL(url, variant)) : text);
    }

    // The sum of the #EXTINF durations in ms once #EXT-X-ENDLIST closes the playlist, else -1.
    private static long duration(String playlist) {
        double seconds = 0;
        for (String line : playlist.split("\\r?\\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
            }
        }
        return playlist.contains("#EXT-X-ENDLIST") ? Math.round(seconds * 1000) : -1;
    }

    private String read(URL url) throws IOException {
        URLConnection c = url.openConnection();
        if (libVLC.userAgent != null) c.setRequestProperty("User-Agent", libVLC.userAgent);
        connection = c;
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String attribute(String line, String name) {
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            if (m.group(1).equals(name)) return m.group(2).replace("\"", "");
        }
        return null;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    public int getTrackCount() {
        return tracks.size();
    }

    @Override
    public Track getTrack(int idx) {
        return (idx >= 0 && idx < tracks.size()) ? tracks.get(idx) : null;
    }
}
