/*
 * Runnable that, when run, closes the progress dialog (id 3), clears the activity's pending lookup
 * and opens the track info dialog (id 2). That dialog holds only the item's title and description,
 * with every other field blank.
 */
package com.obtato.bhs;

final class Audio359362_ItemInfoFallback implements Runnable {

   final Audio359362 activity; final AudioItem item;
   
   Audio359362_ItemInfoFallback(Audio359362 audio, AudioItem item) {
      activity = audio; this.item = item;
   }
   
   @Override
   public final void run()
   {
      activity.removeDialog(3);
      activity.trackInfoTask = null;
      activity.pendingTrackItem = null;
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
