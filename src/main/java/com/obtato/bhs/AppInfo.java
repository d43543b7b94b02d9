package com.obtato.bhs;

import android.content.Context;

/**
 * Facts about the app that the screens show.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The app's name. key is the value getDefaultTitleTextColor returned; the name does not need it.
     */
    static String getAppName(Context c, int key) {
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }

    /**
     * The key the screens cache and hand back to getAppName: the string resource of the app's name.
     */
    static int getDefaultTitleTextColor(Context c) {
        return c.getApplicationInfo().labelRes;
    }
}
