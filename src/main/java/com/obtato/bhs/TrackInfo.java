package com.obtato.bhs;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a file track. The stream fields of AudioResult stay 0 and "".
 */
public class TrackInfo extends AudioResult {
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * True only when no tag was found, since extractMetadata gives null for each missing key.
     */
    boolean isEmpty() {
        return artist == null && album == null && year == null && genre == null;
    }

    /** Reads the tags of the source the retriever was set to. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // Every field stays null when the source has no such tag.
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }
}
