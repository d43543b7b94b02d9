/*
 * Runnable that removes dialog 3 from its activity, then shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.obtato.bhs;

import android.widget.Toast;

final class Audio359430_TrackInfoError implements Runnable
{
    Audio359430_TrackInfoError(Audio359430 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio359430 activity;
}
