package com.obtato.bhs;

/**
 * Metadata callback bound to one audio item; forwards a successful result to the activity.
 */
final class Audio359362$16 implements MetadataLoadTask.DownloadListener {

   final Audio359362 audio359362; final AudioItem val$item;
   
   Audio359362$16(Audio359362 audio, AudioItem item) {
      audio359362 = audio; val$item = item;
   }
   
   @Override
   public final void onMetadataLoaded(AudioResult audioresult)
   {
      audio359362.showTrackInfo(val$item, audioresult);
   }

   @Override
   public final void onError(String s, int i)
   {
      switch(i)
      {
      // Codes -3 and -1 keep the returned text as the last bad HTML; other codes are ignored.
      case -3: 
      case -1: 
         audio359362.lastBadHtml = s;
         break;

      default:
         break;
      }
   }
}
