package com.obtato.bhs;

import android.content.Context;

/**
 * Facts about the app that the screens show.
 */
public final class AppInfo {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private AppInfo() {
    }

    /**
     * The app's name. appNameRes is the value getAppNameRes returned; the name does not need it.
     */
    static String getAppName(Context c, int appNameRes) {
        // The label is read through the package manager, so a resource label and a literal label
        // both work.
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }

    /**
     * What the screens cache and hand back to getAppName: the string resource of the app's name.
     */
    static int getAppNameRes(Context c) {
        return c.getApplicationInfo().labelRes;
    }
}
