package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.content.Context;

/**
 * Colours of the app theme.
 */
public final class ThemeColors
{
    /**
     * Returns the theme's accent colour, or -1 if it has none.
     */
    public static int getAccentColor(Context context)
    {
        return ThemeAttributes.getAttributeColor(context, R.attr.colorAccent);
    }

    /**
     * Returns the name a share uses when there is no track to describe: the colour as #RRGGBB.
     */
    public static String getShareName(Context context, int color)
    {
        return String.format("#%06X", color & 0xffffff);
    }
}
