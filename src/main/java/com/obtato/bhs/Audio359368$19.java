package com.obtato.bhs;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audio359368$19 implements Runnable
{
    final Audio359368 this$0;

    Audio359368$19(Audio359368 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);

        Toast.makeText(this$0,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
