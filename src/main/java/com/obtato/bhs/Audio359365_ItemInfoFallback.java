/*
 * Runnable that opens dialog 2 for an item that has no fetched track info. It clears infoTask and
 * gettingTrackInfoItem, takes title and description from the item, and empties artist, album, year
 * and shoutcast.
 */
package com.obtato.bhs;

final class Audio359365_ItemInfoFallback implements Runnable {
    final Audio359365 activity;
    final AudioItem item;

    Audio359365_ItemInfoFallback(Audio359365 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.gettingTrackInfoItem = null;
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
}
