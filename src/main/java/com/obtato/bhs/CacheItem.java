/*
 * Holds one audio cache entry's downloaded flag, file path, state and position; empty() returns
 * one shared instance.
 */
package com.obtato.bhs;

/**
 * One entry of the audio cache.
 */
public class CacheItem {
    public enum CacheState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public String path;
    public CacheState state = CacheState.NONE;
    int position;

    static CacheItem empty() {
        return EMPTY;
    }
}
