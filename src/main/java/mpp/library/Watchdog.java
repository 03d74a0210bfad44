package mpp.library;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Ends the activity when the given time passes without a restart, to limit how long it stays
 * connected.
 */
public class Watchdog {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout;
    private final int ms;

    public Watchdog(final Activity activity, int ms) {
        this.ms = ms;
        timeout = new Runnable() {
            @Override
            public void run() {
                UserLog.writeLog("Watchdog: no activity for " + Watchdog.this.ms + " ms, finishing " + activity.getClass().getSimpleName());
                activity.finish();
            }
        };
    }

    public void cancel() {
        handler.removeCallbacks(timeout);
    }

    public void restart() {
        cancel();
        handler.postDelayed(timeout, ms);
    }
}
