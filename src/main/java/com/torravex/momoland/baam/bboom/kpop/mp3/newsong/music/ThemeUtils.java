package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Looks up colours and styles in the current theme or in a theme built from a style. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute (such as R.attr.colorPrimary) stands for; 0 when unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource id a theme attribute (such as R.attr.toolbar_theme) points at; 0 when unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** A theme built from the app's base theme with the given style applied on top. */
    public static Resources.Theme obtainTheme(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /** The theme's android:textColorPrimary. */
    public static int getPrimaryTextColor(Resources.Theme theme) {
        return themeColor(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The given colour with the transparency of the theme's android:textColorSecondary, as a
     * dimmed form of it: white over a dark toolbar with secondary text at 70% gives 70% white.
     */
    public static int getSecondaryTextColor(Resources.Theme theme, int color) {
        int alpha = Color.alpha(themeColor(theme, android.R.attr.textColorSecondary));
        return (color & 0x00ffffff) | (alpha << 24);
    }

    private static int themeColor(Resources.Theme theme, int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
