package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

/**
 * How the audio service plays tracks.
 */
public enum PlayerType
{
    STREAM
}
