package com.mivorio.dev844351.app978841;

/**
 * What a track-info task read: a live stream's status (song title, listeners, bitrate), or, for a
 * file, its tag's title as the song title.
 */
final class TrackMetadata {

    /**
     * Callers compare with ==, so "nothing read" must return this instance, never a new empty one.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String songTitle;
    /** 0: the stream is down; otherwise it is up. */
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    /**
     * The title never changes; the stream fields are set afterwards.
     */
    TrackMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one shared "nothing read" instance; callers compare with it. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
