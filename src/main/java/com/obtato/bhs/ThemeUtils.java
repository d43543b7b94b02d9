package com.obtato.bhs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours and styles read from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Colour value of a theme attribute, 0 if unset. */
    static int resolveColor(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        // Read the value before recycle(); the array goes back to a shared pool and must not be
        // read afterwards.
        a.recycle();
        return color;
    }

    /** Style resource a theme attribute points at, 0 if unset. */
    static int resolveThemeRes(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[]{attr});
        int res = a.getResourceId(0, 0);
        a.recycle();
        return res;
    }

    /** A new theme: the context's theme with the style themeRes applied on top. */
    static Resources.Theme themeFromRes(Context c, int themeRes) {
        Resources.Theme theme = c.getResources().newTheme();
        // Work on a copy of the context's theme, so applyStyle changes only the returned theme and
        // never c's own.
        theme.setTo(c.getTheme());
        // force=true lets themeRes override attributes the copied theme already sets.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour. */
    static int getPrimaryTextColor(Resources.Theme t) {
        // Black when the theme leaves textColorPrimary unset.
        return getColor(t, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or fallback. */
    static int getSecondaryTextColor(Resources.Theme t, int fallback) {
        return getColor(t, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme t, int attr, int fallback) {
        TypedArray a = t.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
