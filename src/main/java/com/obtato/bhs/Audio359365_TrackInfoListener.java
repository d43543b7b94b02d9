/*
 * Takes the track info result for one item, loads it into the activity's trackInfo fields, clears
 * infoTask and gettingTrackInfoItem, and swaps dialog 3 for dialog 2.
 */
package com.obtato.bhs;

final class Audio359365_TrackInfoListener implements TrackInfoListener {
    final Audio359365 activity;
    final AudioItem item;

    Audio359365_TrackInfoListener(Audio359365 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.infoTask = null;
        // Title and description are taken from the item whether or not a result arrived.
        activity.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year reset to empty strings
        // so values from an earlier track do not remain.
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
        activity.gettingTrackInfoItem = null;
        activity.showDialog(2);
    }

}
