package com.obtato.bhs;

import android.widget.Toast;

final class Audio359418$19 implements Runnable {

    final Audio359418 this$0;

    Audio359418$19(final Audio359418 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
