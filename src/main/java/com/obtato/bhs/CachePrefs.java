package com.obtato.bhs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's audio cache settings, read from the app's default shared preferences.
 * Caching is on by default; downloading queued items is off by default.
 */
public final class CachePrefs {
    static final String PREFS_NAME = "CachePrefs";
    static final String KEY_CACHE_ENABLED = "cache_enabled";
    static final String KEY_AUTO_DOWNLOAD = "auto_download";

    /**
     * init keeps the application context, so this static field holds no screen.
     */
    static Context context;

    private CachePrefs() {
    }

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static boolean isCacheEnabled() {
        // Before init, caching counts as on and auto-download as off, as with the stored defaults.
        return prefs() == null || prefs().getBoolean(KEY_CACHE_ENABLED, true);
    }

    public static boolean isAutoDownloadEnabled() {
        return prefs() != null && prefs().getBoolean(KEY_AUTO_DOWNLOAD, false);
    }

    private static SharedPreferences prefs() {
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
