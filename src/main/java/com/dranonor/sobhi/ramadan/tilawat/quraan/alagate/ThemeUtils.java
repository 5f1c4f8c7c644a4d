package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours read from themes, for tinting the music controls after the toolbar theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the context's theme gives the attribute (e.g. a style), or 0. */
    public static int themeAttrValue(Context context, int attr) {
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** The context's theme with the style laid over it, as a ThemeOverlay is on a view. */
    public static Resources.Theme themeFor(Context context, int style) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(style, true);
        return theme;
    }

    /**
     * The theme's primary text colour (android:textColorPrimary), the colour drawn over its
     * colorPrimary; -1 (white) when the theme gives none.
     */
    public static int primaryColorOf(Resources.Theme theme) {
        return colorOf(theme, android.R.attr.textColorPrimary, -1);
    }

    /**
     * Half the theme's colorPrimary and half the colour: the colour dimmed toward the toolbar's
     * background, for the inactive shuffle and repeat icons. The colour itself when the theme has
     * no colorPrimary.
     */
    public static int mixColor(Resources.Theme theme, int color) {
        int background = colorOf(theme, R.attr.colorPrimary, color);
        return Color.argb(
                (Color.alpha(background) + Color.alpha(color)) / 2,
                (Color.red(background) + Color.red(color)) / 2,
                (Color.green(background) + Color.green(color)) / 2,
                (Color.blue(background) + Color.blue(color)) / 2);
    }

    /** The colour the context's theme gives the attribute, or 0. */
    public static int resolveColor(Context context, int attr) {
        return colorOf(context.getTheme(), attr, 0);
    }

    private static int colorOf(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
