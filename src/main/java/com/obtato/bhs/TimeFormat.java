package com.obtato.bhs;

import java.util.Locale;

/**
 * Play times as the screens show them.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; "0:00" for 0 or less. */
    public static String format(int ms) {
        // Negative times clamp to 0 and milliseconds are truncated, e.g. 3,725,999 ms → 3725 s →
        // "1:02:05"; Locale.US keeps ASCII digits.
        int seconds = Math.max(ms, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
