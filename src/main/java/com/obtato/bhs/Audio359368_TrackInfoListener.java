/*
 * Takes the track info result for one item and copies it into the activity's trackInfo fields. It
 * clears pendingTask and pendingTrackItem, then replaces dialog 3 with dialog 2.
 */
package com.obtato.bhs;

final class Audio359368_TrackInfoListener implements TrackInfoListener
{
    final Audio359368 activity;
    final AudioItem item;

    Audio359368_TrackInfoListener(Audio359368 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);

        activity.pendingTask = null;

        // The item supplies the title and description; trackInfo supplies only artist, album and
        // year.
        activity.trackInfoTitle = item.title;

        // With a null result, artist, album and year are set to empty strings, so dialog 2 still
        // opens and holds no leftovers from a previous track.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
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
