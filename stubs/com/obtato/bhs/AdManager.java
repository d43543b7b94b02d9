package com.obtato.bhs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app fronts its banner ads with this class. This plain stand-in
 * loads nothing and shows nothing; the screens' ad container stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load the banner into container (R.id.contentAdLayout). */
    static void load(Activity a, LinearLayout container) {
    }

    /** Would resume the ads when a screen comes back. */
    static void resume() {
    }
}
