/*
 * Receives the result of a tag lookup for one item and hands it to the activity's track info
 * dialog. It closes the progress dialog (id 3), drops the finished task and the pending item,
 * copies the item's title and description along with any artist, album and year that were read,
 * then opens dialog 2.
 */
package com.obtato.bhs;

final class Audio359362_TrackInfoListener implements TrackInfoListener {

   final Audio359362 activity; final AudioItem item;
   
   Audio359362_TrackInfoListener(Audio359362 audio, AudioItem item) {
      activity = audio; this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      activity.removeDialog(3);
      activity.trackInfoTask = null;
      activity.trackInfoTitle = item.title;
      // A null result, which is what a failed read gives, still opens the dialog, with artist,
      // album and year set to empty strings instead of null.
      if(trackInfo != null)
      {
         activity.trackInfoArtist = trackInfo.artist;
         activity.trackInfoAlbum = trackInfo.album;
         activity.trackInfoYear = trackInfo.year;
      } else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.pendingTrackItem = null;
      activity.showDialog(2);
   }
}
