package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the theme and derives the music controls' colours from a toolbar theme.
 */
public final class ThemeAttributes
{
    // 87% opaque, as the screens' default control colour 0xdfffffff
    private static final int ACTIVE_ALPHA = 0xdf;

    /**
     * Returns the colour the theme gives attr, or -1 if it gives none.
     */
    public static int getAttributeColor(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    /**
     * Returns the resource (e.g. a theme) the theme gives attr, or 0 if it gives none.
     */
    public static int getAttributeResourceId(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * Returns the text colour of the theme themeId laid over the context's theme: the colour a
     * toolbar of that theme draws on.
     */
    public static int getThemeColor(Context context, int themeId)
    {
        return getAttributeColor(new ContextThemeWrapper(context, themeId), android.R.attr.textColorPrimary);
    }

    /**
     * Returns the colour of active controls drawn on a background whose text colour is base.
     */
    public static int getActiveColor(int base)
    {
        return (base & 0xffffff) | (ACTIVE_ALPHA << 24);
    }

    /**
     * Returns the colour of inactive controls: base at half the opacity of the active colour.
     */
    public static int getInactiveColor(int base, int active)
    {
        return (base & 0xffffff) | ((Color.alpha(active) / 2) << 24);
    }

    /**
     * Returns true if the theme sets adaptive_columns, letting grids add columns on wide screens.
     */
    public static boolean hasAdaptiveColumns(Context context)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] {R.attr.adaptive_columns});
        boolean adaptive = values.getBoolean(0, false);
        values.recycle();
        return adaptive;
    }

    /**
     * Returns the theme's column_reference_width in px: the width a grid's column count was
     * chosen for.
     */
    public static int getReferenceWidth(Context context)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] {R.attr.column_reference_width});
        int width = values.getDimensionPixelSize(0, 0);
        values.recycle();
        return width;
    }
}
