/*
 * Runnable that opens dialog 2 for an item that has no fetched track info. It clears infoTask and
 * pendingTrackInfoItem, fills title and description from the item, and empties artist, album, year
 * and shoutcast.
 */
package com.obtato.bhs;

final class Audio359418_ItemInfoFallback implements Runnable {

    final Audio359418 activity;
    final AudioItem item;

    Audio359418_ItemInfoFallback(final Audio359418 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingTrackInfoItem = null;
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
