package com.obtato.bhs;

/**
 * Receives the tags read by AssetInfoTask or CacheInfoTask (null when they could not be read).
 */
public interface TrackInfoListener {
    /**
     * info may be null, so check it before reading any field.
     */
    void onTrackInfo(TrackInfo info);
}
