package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player settings, kept in the default shared preferences.
 */
public final class PodcastPreferences
{
    /**
     * Returns the player type set under "PLAYER_TYPE" (a PlayerType name), STREAM if none.
     */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
