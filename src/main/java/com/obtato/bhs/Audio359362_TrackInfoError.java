/*
 * Runnable that closes the activity's progress dialog (id 3) and shows a long toast saying that
 * the track info could not be fetched.
 */
package com.obtato.bhs;

import android.widget.Toast;

final class Audio359362_TrackInfoError implements Runnable {

   final Audio359362 activity;
   
   Audio359362_TrackInfoError(Audio359362 audio) {
      activity = audio;
   }
   
   @Override
   public final void run()
   {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
