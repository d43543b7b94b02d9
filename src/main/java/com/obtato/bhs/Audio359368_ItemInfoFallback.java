package com.obtato.bhs;

/**
 * Same result as Audio359368_TrackInfoListener, but with only the item's title and description and the other
 * fields left empty. It is used when no track info is available.
 */
final class Audio359368_ItemInfoFallback implements Runnable
{
    final Audio359368 activity;
    final AudioItem item;

    Audio359368_ItemInfoFallback(Audio359368 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, as on every result path.
        activity.removeDialog(3);

        // The pending task and the pending item are both cleared before the fields are filled, so
        // neither outlives this result.
        activity.pendingTask = null;

        activity.pendingTrackItem = null;

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // The scroll position is reset to 0, so none carries over from an earlier item.
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;

        // The flag and fields are all set before the dialog is shown.
        activity.showDialog(2);
    }
}
