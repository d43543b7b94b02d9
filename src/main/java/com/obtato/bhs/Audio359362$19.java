package com.obtato.bhs;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio359362$19 implements Runnable {

   final Audio359362 audio359362;
   
   Audio359362$19(Audio359362 audio) {
      audio359362 = audio;
   }
   
   @Override
   public final void run()
   {
      audio359362.removeDialog(3);
      Toast.makeText(audio359362, R.string.unable_to_get_track_info, 1).show();
   }
}
