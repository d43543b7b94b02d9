/*
 * Takes the track info result for one item, loads it into the activity's trackInfo fields, clears
 * currentTask and pendingItem, and swaps dialog 3 for dialog 2.
 */
package com.obtato.bhs;

final class Audio359430_TrackInfoListener implements TrackInfoListener
{
    Audio359430_TrackInfoListener(Audio359430 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.currentTask = null;
        // The item, not trackInfo, is the source of the title and description.
        activity.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year reset to empty strings
        // so an earlier track's values are not shown.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }

    final Audio359430 activity;
    final AudioItem item;
}
