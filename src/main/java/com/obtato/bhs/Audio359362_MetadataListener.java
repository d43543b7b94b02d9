package com.obtato.bhs;

/**
 * Metadata callback bound to one audio item; forwards a successful result to the activity.
 */
final class Audio359362_MetadataListener implements MetadataLoadTask.DownloadListener {

   final Audio359362 activity; final AudioItem item;
   
   Audio359362_MetadataListener(Audio359362 audio, AudioItem item) {
      activity = audio; this.item = item;
   }
   
   @Override
   public final void onMetadataLoaded(AudioResult metadata)
   {
      // The result is passed on unchanged, null included. The activity decides how to show it.
      activity.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(String url, int errorCode)
   {
      switch(errorCode)
      {
      // Codes -3 and -1 keep the stream URL as the last bad one; other codes are ignored.
      case -3: 
      case -1: 
         // Only the URL is kept. The error code itself is not stored.
         activity.lastBadHtml = url;
         break;

      default:
         break;
      }
   }
}
