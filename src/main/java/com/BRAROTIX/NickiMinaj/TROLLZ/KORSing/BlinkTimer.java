package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(), e.g. to blink the
 * time display while playback is paused.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * Starts ticking, or restarts if already ticking.
     */
    public void start()
    {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
