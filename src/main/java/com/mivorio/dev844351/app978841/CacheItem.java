package com.mivorio.dev844351.app978841;

/**
 * One track in the download cache, kept in an AudioCacheMap under the track's uri.
 */
public class CacheItem {
    /**
     * The names are sent in the STATUS_CHANGE broadcast and stored in the cache file.
     */
    public enum CacheState {
        /**
         * These names are written to the cache file, so renaming a constant changes what stored
         * entries read back as.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /** Path of the downloaded file, empty while there is none. */
    public String fileName = "";
    public int size;
    /** Set once the file is downloaded, cleared when it is deleted. */
    public boolean available;

    public static CacheItem empty() {
        // A new instance on each call, so callers may change it freely.
        return new CacheItem();
    }
}
