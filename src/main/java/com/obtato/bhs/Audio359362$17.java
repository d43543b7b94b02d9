package com.obtato.bhs;

/**
 * Shows the track info dialog for one item once its track info arrives.
 */
final class Audio359362$17 implements TrackInfoListener {

   final Audio359362 audio359362; final AudioItem val$item;
   
   Audio359362$17(Audio359362 audio, AudioItem item) {
      audio359362 = audio; val$item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      // Dismisses dialog 3 before filling the track info fields and opening dialog 2.
      audio359362.removeDialog(3);
      audio359362.trackInfoTask = null;
      audio359362.trackInfoTitle = val$item.title;
      if(trackinfo != null)
      {
         audio359362.trackInfoArtist = trackinfo.artist;
         audio359362.trackInfoAlbum = trackinfo.album;
         audio359362.trackInfoYear = trackinfo.year;
      } else
      {
         // No track info leaves artist, album and year empty but still shows the dialog with title
         // and description.
         audio359362.trackInfoArtist = "";
         audio359362.trackInfoAlbum = "";
         audio359362.trackInfoYear = "";
      }
      audio359362.trackInfoShoutcast = "";
      audio359362.trackInfoDescription = val$item.description;
      audio359362.trackInfoScrollY = 0;
      audio359362.showingTrackInfo = true;
      audio359362.pendingTrackItem = null;
      audio359362.showDialog(2);
   }
}
