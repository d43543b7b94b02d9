/*
 * Takes the track info result for one item, loads it into the activity's trackInfo fields, clears
 * infoTask and pendingTrackInfoItem, and swaps dialog 3 for dialog 2.
 */
package com.obtato.bhs;

final class Audio359418_TrackInfoListener implements TrackInfoListener {

    final Audio359418 activity;
    final AudioItem item;

    Audio359418_TrackInfoListener(final Audio359418 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.infoTask = null;
        // Title and description come from the item in both branches.
        activity.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year emptied so nothing
        // carries over from a previously shown track.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
