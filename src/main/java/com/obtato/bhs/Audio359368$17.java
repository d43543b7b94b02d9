package com.obtato.bhs;

/**
 * Fills in the track info fields for the item and then shows dialog 2. A null trackInfo leaves
 * artist, album and year empty rather than null.
 */
final class Audio359368$17 implements TrackInfoListener
{
    final Audio359368 this$0;
    final AudioItem val$item;

    Audio359368$17(Audio359368 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this$0.removeDialog(3);

        this$0.pendingTask = null;

        this$0.trackInfoTitle = val$item.title;

        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        // The fields are set before this call and before showDialog, so both read the new values.
        this$0.trackInfoScrollY = 0;

        this$0.showingTrackInfo = true;

        this$0.pendingTrackItem = null;

        this$0.showDialog(2);
    }
}
