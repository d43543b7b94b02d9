package com.obtato.bhs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a packaged asset, a remote file, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        FILE, STREAM, FEED;

        /**
         * Only STREAM is live; FILE and FEED items have a fixed length.
         */
        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * Shared placeholder returned by empty(); isSameAs refuses it on either side, so a placeholder
     * never matches a real track.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String url;
    public TrackType type = TrackType.FILE;

    public AudioItem() {
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.isSameAs(b);
    }

    boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && type == other.type
                && url != null && url.equals(other.url);
    }

    boolean isDownloadable() {
        return hasUrl();
    }

    boolean hasUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    boolean isAsset() {
        return url != null && url.length() > 0 && !url.contains("://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            // The type is read back by name with valueOf, so the read order must match
            // writeToParcel exactly; a name that is not a TrackType constant throws
            // IllegalArgumentException.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
