/*
 * Drives a shared one-second blink for every subclass instance. All state is static, so one
 * scheduled task toggles a single on/off flag and calls onFlash on each registered instance with
 * the context that instance last passed in. The cycle runs once and stops unless isFlashOn is
 * called again.
 */
package mpp.android;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class Flasher
{
    private static ConcurrentHashMap<Flasher, Context> flashers = new ConcurrentHashMap<>();
    private static volatile boolean flashOn;
    private static ScheduledExecutorService flasherExecutor;
    private static volatile Runnable flashHandler;

    static
    {
        flashOn = true;
        flasherExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Registers the caller and starts a cycle if idle: on now, off after 500 ms, then the task
     * clears itself after another 500 ms. A redraw at that point calls here again, finds no task
     * and restarts with on. This gives 500 ms on and 500 ms off for as long as callers keep
     * asking.
     */
    public boolean isFlashOn(Context context)
    {
        if (flashHandler == null)
        {
            flashOn = true;

            flashHandler = new Runnable()
            {
                @Override
                public void run()
                {
                    if (flashHandler == this)
                    {
                        if (flashOn)
                        {
                            flashOn = false;
                            flasherExecutor.schedule(flashHandler, 500L, TimeUnit.MILLISECONDS);
                        }
                        else
                        {
                            flashHandler = null;
                        }

                        Flasher[] instances = flashers.keySet().toArray(new Flasher[flashers.size()]);

                        for (Flasher flasher : instances)
                        {
                            flasher.onFlash(flashers.get(flasher));
                        }
                    }
                }
            };

            flasherExecutor.schedule(flashHandler, 500L, TimeUnit.MILLISECONDS);
        }

        flashers.put(this, context);

        return flashOn;
    }

    protected abstract void onFlash(Context context);
}
