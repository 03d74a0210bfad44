/*
 * Plays alarms, beeps, buzzes and tones through one shared ToneGenerator on the DTMF stream. Each
 * play call stops and replaces the previous generator. Calls given a Context set the volume from
 * the system stream, and the alarm always uses 100. Repeating beeps are posted on a Handler, and
 * the handler field acts as a token: a new sequence or stopPlaying replaces or clears it, so
 * runnables still pending from an older sequence find a mismatch and end. The no-argument Handler
 * binds to the calling thread, which needs a Looper.
 */
package mpp.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;

import mpp.library.UserLog;

public class TonePlayer {
    /**
     * Token for the running beep sequence; null means no sequence should continue.
     */
    private Handler handler = null;
    private ToneGenerator toneGenerator = null;

    /**
     * Stops and releases the previous generator before making a new one. If construction fails,
     * the error is logged, null is returned and the field is left null.
     */
    private synchronized ToneGenerator allocateToneGenerator(int percent) {
        try {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
        toneGenerator = (new ToneGenerator(AudioManager.STREAM_DTMF, percent));
        return toneGenerator;
        } catch (Throwable t) {
            UserLog.writeLog("Could not allocate ToneGenerator", t);
        }
        return null;
    }

    private ToneGenerator allocateToneGenerator(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Converts the system volume to a percentage with integer division, e.g. 5 of 7 gives 500
        // / 7 = 71.
        return allocateToneGenerator(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
    }

    private void playBeeps(final int beeps, final int interval, final Handler handler) {
        // A runnable from a stopped or replaced sequence ends here without beeping.
        if (handler == null || handler != this.handler)
            return;
        if (toneGenerator != null)
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
        // A count of 3 beeps, posts 2, beeps, posts 1, beeps and stops. -1 never reaches 1, so it
        // repeats until the token changes.
        if (beeps == 1)
            return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playBeeps(beeps != -1 ? beeps - 1 : beeps, interval, handler);
            }
        }, interval);
    }

    public void playAlarm(boolean play) {
        if (play) {
            // The alarm ignores the system volume.
            allocateToneGenerator(100);
            if (toneGenerator != null)
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_HIGH_SS);
        } else {
            stopPlaying();
        }
    }

    public synchronized void playBeeps(Context context, int count) {
        // Zero does nothing and leaves any running sequence untouched.
        if (count == 0)
            return;
        handler = new Handler();
        allocateToneGenerator(context);
        // Counted beeps are spaced 250 ms apart.
        playBeeps(count, 250, handler);
    }

    public void playBuzz(Context context, int duration) {
        allocateToneGenerator(context);
        if (toneGenerator != null)
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_DIAL_TONE_LITE, duration * 1000);
    }

    public void playTone(Context context, int interval) {
        handler = new Handler();
        allocateToneGenerator(context);
        // The repeat interval is in seconds. Beeps repeat until stopPlaying.
        playBeeps(-1, interval*1000, handler);
    }


    public void playTone(Context context, boolean play) {
        if (play) {
            allocateToneGenerator(context);
            if (toneGenerator != null)
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_D);
        } else {
            stopPlaying();
        }
    }

    public void playTones(Context context, int count, int interval) {
        handler = new Handler();
        allocateToneGenerator(context);
        playBeeps(count, interval * 1000, handler);
    }

    public void stopPlaying() {
        // Stops the current tone, and pending beeps end at their next run. The generator is kept
        // until the next allocation.
        handler = null;
        if (toneGenerator != null)
            toneGenerator.stopTone();
    }

}
