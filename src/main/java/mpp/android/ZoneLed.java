/*
 * Picks a zone LED drawable from the zone state and its last restore time, and keeps the zone
 * state and flashing flag for callers. A zone that is OK but was restored less than LastOpenRange
 * minutes ago shows yellow, otherwise green. Open, fault, tamper and alarm zones show red, and
 * unknown or unlisted states show the unknown drawable.
 */
package mpp.android;

import android.content.Context;

import mpp.dsc.Status;
import mpp.library.AndroidLed;

public class ZoneLed extends AndroidLed {
    /**
     * Minutes; static and public, so one change applies to every zone LED.
     */
    public static int LastOpenRange = 15;

    public static int getDrawable(Status.Zone zone) {
        return getDrawable(zone.getState(), zone.getRestored());
    }

    public static int getDrawable(Status.ZoneState zoneState, long restored) {
        switch(zoneState) {
            case OK:
                return isActive(restored) ? mpp.common.R.drawable.yellow : mpp.common.R.drawable.green;
            case OPEN:
                return mpp.common.R.drawable.red;
            case FAULT:
            case TAMPER:
            case ALARM:
                return mpp.common.R.drawable.red;
            case UNKNOWN:
            default:
                return AndroidLed.UnknownDrawable;
        }
    }

    public static boolean isActive(long restored) {
        // A zone restored 10 minutes ago gives 10.0 < 15, so it is active. A zero or negative time
        // is never active.
        return restored > 0 ? (System.currentTimeMillis() - restored) / 60000.0f < LastOpenRange : false;
    }

    private boolean flashing = false;
    private Status.ZoneState zoneState = Status.ZoneState.UNKNOWN;

    public ZoneLed(Context context) {
        super(context);
    }

    public Status.ZoneState getZoneState() {
        return zoneState;
    }

    public boolean isFlashing() {
        return flashing;
    }

    /**
     * Resets the cached state so the getters agree with the unknown drawable.
     */
    public void setStateUnknown() {
        flashing = false;
        zoneState= Status.ZoneState.UNKNOWN;
        super.setStateUnknown();
    }

    /**
     * The zone must be non-null; the state and flashing flag are stored before the drawable
     * changes.
     */
    public void setZoneState(Status.Zone zone) {
        zoneState = zone.getState();
        flashing = zone.isFlashing();

        setDrawable(getDrawable(zone));
    }
}
