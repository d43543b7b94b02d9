/*
 * Closes the activity's dialog with ID 3 and shows a long toast saying track info is unavailable;
 * post it to the UI thread.
 */
package com.obtato.bhs;

import android.widget.Toast;

final class Audio359368_TrackInfoError implements Runnable
{
    final Audio359368 activity;

    Audio359368_TrackInfoError(Audio359368 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);

        Toast.makeText(activity,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
