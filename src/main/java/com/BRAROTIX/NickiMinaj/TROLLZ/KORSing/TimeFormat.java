package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormat
{
    /**
     * Returns millis as m:ss, or 0:00 for none (-1).
     */
    public static String formatTime(int millis)
    {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
