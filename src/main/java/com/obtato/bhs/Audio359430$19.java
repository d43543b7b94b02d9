package com.obtato.bhs;

import android.widget.Toast;

final class Audio359430$19 implements Runnable
{
    Audio359430$19(Audio359430 audio359430)
    {
        this$0 = audio359430;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio359430 this$0;
}
