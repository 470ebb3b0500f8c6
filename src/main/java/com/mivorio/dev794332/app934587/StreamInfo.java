/*
 * Holds one reading of a live stream's status page as immutable fields, which the constructor
 * fills in the page's field order. One shared instance with all counts zero stands for "no
 * reading", and callers tell it apart by identity rather than by comparing fields.
 */
package com.mivorio.dev794332.app934587;

/**
 * A live stream's status as its server's status page reports it. empty() stands for "no status"
 * and is compared by identity.
 */
final class StreamInfo {
    /**
     * Created once, so every empty() call returns the same object, and an == check tells it from
     * any real reading, even one with equal values.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the server has no source, otherwise online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    /** The arguments come in the order of the status page's fields. */
    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate,
            String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamInfo empty() {
        return EMPTY;
    }

    /** The song playing now, or "" when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}
