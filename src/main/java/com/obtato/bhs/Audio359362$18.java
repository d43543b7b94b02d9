package com.obtato.bhs;

/**
 * Fallback that shows the track info dialog with only the item's title and description.
 */
final class Audio359362$18 implements Runnable {

   final Audio359362 audio359362; final AudioItem val$item;
   
   Audio359362$18(Audio359362 audio, AudioItem item) {
      audio359362 = audio; val$item = item;
   }
   
   @Override
   public final void run()
   {
      audio359362.removeDialog(3);
      audio359362.trackInfoTask = null;
      audio359362.pendingTrackItem = null;
      audio359362.trackInfoTitle = val$item.title;
      audio359362.trackInfoArtist = "";
      audio359362.trackInfoAlbum = "";
      audio359362.trackInfoYear = "";
      audio359362.trackInfoShoutcast = "";
      audio359362.trackInfoDescription = val$item.description;
      audio359362.trackInfoScrollY = 0;
      audio359362.showingTrackInfo = true;
      audio359362.showDialog(2);
   }
}
