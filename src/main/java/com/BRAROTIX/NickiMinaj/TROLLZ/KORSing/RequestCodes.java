package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call, so PendingIntents whose intents
 * differ only in extras stay distinct.
 */
public final class RequestCodes
{
    private static final AtomicInteger lastRequestCode = new AtomicInteger();

    public static int nextRequestCode()
    {
        return lastRequestCode.incrementAndGet();
    }
}
