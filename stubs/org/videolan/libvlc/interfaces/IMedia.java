package org.videolan.libvlc.interfaces;

/**
 * Stand-in for libVLC's IMedia (org.videolan.android:libvlc-all needs libVLC's native libraries,
 * which no JVM here can load): the tracks that the opened stream announces.
 */
public interface IMedia {

    int getTrackCount();

    Track getTrack(int idx);

    /**
     * Only the codec and bitrate are kept. libVLC's Track also carries the track's type, id,
     * language and description.
     */
    abstract class Track {
        public final String codec;
        public final int bitrate;

        protected Track(String codec, int bitrate) {
            this.codec = codec;
            this.bitrate = bitrate;
        }
    }

    class VideoTrack extends Track {
        public final int width;
        public final int height;
        public final int frameRateNum;
        public final int frameRateDen;

        public VideoTrack(String codec, int bitrate, int width, int height, int frameRateNum, int frameRateDen) {
            super(codec, bitrate);
            this.width = width;
            this.height = height;
            this.frameRateNum = frameRateNum;
            this.frameRateDen = frameRateDen;
        }
    }

    class AudioTrack extends Track {
        public final int rate;
        public final int channels;

        public AudioTrack(String codec, int bitrate, int rate, int channels) {
            super(codec, bitrate);
            this.rate = rate;
            this.channels = channels;
        }
    }
}
