package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection, read from its ConnectivityManager. init must run first
 * (AndromoActivity and AudioCacheService call it when created).
 */
public final class ConnectionState
{
    private static ConnectivityManager connectivityManager;

    public static void init(Context context)
    {
        connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns true if a network is connected.
     */
    public static boolean isConnected()
    {
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return (network != null) && network.isConnected();
    }

    /**
     * Returns true if the connected network is Wi-Fi.
     */
    public static boolean isWifi()
    {
        return isConnected() && (connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI);
    }
}
