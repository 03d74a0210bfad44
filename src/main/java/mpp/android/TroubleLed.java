/*
 * Sets the LED drawable from an alarm flag, a trouble state or a status string. An alarm shows red
 * and no alarm shows off. A trouble state that is ON shows yellow, OFF shows off, and anything
 * else shows unknown.
 */
package mpp.android;

import android.content.Context;

import mpp.dsc.Status;
import mpp.library.AndroidLed;

public class TroubleLed extends AndroidLed {
    public TroubleLed(Context context) {
        super(context);
    }

    public void setAlarm(boolean alarm) {
        setDrawable(alarm? RedDrawable : OffDrawable);
    }

    public void setStateTrouble(Status.TroubleState troubleState) {
        setDrawable(troubleState == Status.TroubleState.OFF ? OffDrawable : troubleState == Status.TroubleState.ON ? YellowDrawable : UnknownDrawable);
    }

    public void setStatus(String status) {
        int drawable = UnknownDrawable;
        if (status != null) {
            status = status.toLowerCase();
            // Checked first, so any status containing "armed" shows red whatever else it says.
            if (status.toLowerCase().contains("armed")) {
                setAlarm(true);
                return;
            }
            // Needs both words, e.g. "Not Ready" shows off. Null shows unknown, and text with no
            // matching keyword shows green.
            if (status.toLowerCase().contains("ready") && status.contains("not"))
                drawable = OffDrawable;
            else if (status.toLowerCase().contains("unknown"))
                drawable = UnknownDrawable;
            else
                drawable = GreenDrawable;
        }
        setDrawable(drawable);
    }
}
