package com.mivorio.dev844351.app978841;

/**
 * Told of every state change of an item in an AudioCacheMap.
 */
public interface StatusListener {
    /**
     * Receives the item's key and the state the item has just entered.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
