package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

/**
 * A live stream's status as its server reports it: online (status 1) or offline (0), current and
 * unique listeners, peak and maximum listeners, bitrate in kbps and the title now playing.
 */
final class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String nowPlaying;

    StreamMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String nowPlaying) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying;
    }

    /** The one "nothing known" value; the screens compare against it by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title now playing, "" when none. */
    String getNowPlaying() {
        return nowPlaying;
    }
}
