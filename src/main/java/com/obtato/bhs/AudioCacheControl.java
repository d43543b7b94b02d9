package com.obtato.bhs;

/**
 * What the audio cache offers its users: implemented by AudioCacheService.
 */
public interface AudioCacheControl {
    /**
     * Called after a cache entry changes, with that entry's current state.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
