/*
 * Runnable that opens dialog 2 for an item that has no fetched track info. It clears currentTask
 * and pendingItem, takes title and description from the item, and empties artist, album, year and
 * shoutcast.
 */
package com.obtato.bhs;

final class Audio359430_ItemInfoFallback implements Runnable
{
    Audio359430_ItemInfoFallback(Audio359430 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio359430 activity;
    final AudioItem item;
}
