/*
 * Takes the track info result for one item, loads it into the activity's trackInfo fields, clears
 * trackInfoTask and pendingTrackItem, and swaps dialog 3 for dialog 2.
 */
package com.obtato.bhs;

final class Audio359364_TrackInfoListener
        implements TrackInfoListener {
    final Audio359364 activity;
    final AudioItem item;

    Audio359364_TrackInfoListener(Audio359364 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // Title and description always come from the item, never from trackInfo.
        activity.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings so
        // no values from an earlier track remain.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
