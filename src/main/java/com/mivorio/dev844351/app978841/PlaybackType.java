package com.mivorio.dev844351.app978841;

/**
 * How the podcast preferences say audio is played.
 */
enum PlaybackType {
    /**
     * This is the only value. PodcastPreferences falls back to it when no playback type is stored.
     */
    STREAM
}
