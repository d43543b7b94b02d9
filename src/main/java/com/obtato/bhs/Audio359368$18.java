package com.obtato.bhs;

/**
 * Same result as the listener in $17, but with only the item's title and description and the other
 * fields left empty. It is used when no track info is available.
 */
final class Audio359368$18 implements Runnable
{
    final Audio359368 this$0;
    final AudioItem val$item;

    Audio359368$18(Audio359368 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, as on every result path.
        this$0.removeDialog(3);

        this$0.pendingTask = null;

        this$0.pendingTrackItem = null;

        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        this$0.trackInfoScrollY = 0;

        this$0.showingTrackInfo = true;

        // The flag and fields are all set before the dialog is shown.
        this$0.showDialog(2);
    }
}
