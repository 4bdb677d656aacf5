package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

/**
 * What a playlist manager last did with its playlist. The managers store the name in their
 * preferences and send it in their broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
