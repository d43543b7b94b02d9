package com.obtato.bhs;

final class Audio359430$18 implements Runnable
{
    Audio359430$18(Audio359430 audio359430, AudioItem audioitem)
    {
        this$0 = audio359430;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        // Fallback with no track info: only the item's own title and description are filled in,
        // all other fields cleared.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio359430 this$0;
    final AudioItem item;
}
