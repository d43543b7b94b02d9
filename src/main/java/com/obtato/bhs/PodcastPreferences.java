package com.obtato.bhs;

import android.content.Context;

/**
 * The user's player choice; streaming through MediaPlayer is the only one.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The Context is not read; every caller gets STREAM.
     */
    static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
