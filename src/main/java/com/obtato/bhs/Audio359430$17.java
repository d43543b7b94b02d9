package com.obtato.bhs;

final class Audio359430$17 implements TrackInfoListener
{
    Audio359430$17(Audio359430 audio359430, AudioItem audioitem)
    {
        this$0 = audio359430;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dismisses dialog 3 before dialog 2 is shown with the track details.
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.trackInfoTitle = item.title;
        // With no track info the artist, album and year fields are set to empty strings so the old
        // track's values are not shown.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast is always cleared; title and description always come from the item, not the
        // track info.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }

    final Audio359430 this$0;
    final AudioItem item;
}
