/*
 * A Runnable that fills the activity's track-info fields from the item's title and description
 * alone, blanks the other fields, then swaps dialog 3 for dialog 2.
 */
package com.obtato.bhs;

final class Audio359364_ItemInfoFallback
        implements Runnable {
    final Audio359364 activity;
    final AudioItem item;

    Audio359364_ItemInfoFallback(Audio359364 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Both references are cleared so no earlier task or pending item stays attached.
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll resets to zero for the newly shown text.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
