/*
 * Maps panel LED states to drawables. Off and unknown get their own images, while on and flashing
 * both get the LED's colour, so blinking is left to callers. The static form serves status objects
 * directly, and an instance keeps its LED and a flashing flag set by setState.
 */
package mpp.android;

import android.content.Context;

import mpp.dsc.Status;
import mpp.library.AndroidLed;

public class PanelLed extends AndroidLed
{
    private Status.Leds led;
    private boolean flashing = false;

    public PanelLed(Context context, Status.Leds led)
    {
        super(context);

        this.led = led;
    }

    private int getDrawable(Status.LedState state)
    {
        switch (state)
        {
            case OFF:
                return OffDrawable;
            case ON:
            case FLASHING:
                return getPanelLedColor(led);
        }

        // Reached for UNKNOWN or any state not matched above.
        return UnknownDrawable;
    }

    public static int getDrawable(Status.LedStatus led)
    {
        if (led.getState() == Status.LedState.OFF)
        {
            return OffDrawable;
        }
        else if (led.getState() == Status.LedState.UNKNOWN)
        {
            return UnknownDrawable;
        }

        return getPanelLedColor(led.getName());
    }

    /**
     * Ready and Ch are green, Byp and AC yellow, and every other LED red.
     */
    private static int getPanelLedColor(Status.Leds led)
    {
        if ((led == Status.Leds.Rdy) || (led == Status.Leds.Ch))
        {
            return GreenDrawable;
        }
        else if ((led == Status.Leds.Byp) || (led == Status.Leds.AC))
        {
            return YellowDrawable;
        }
        else
        {
            return RedDrawable;
        }
    }

    public Status.Leds getLed()
    {
        return led;
    }

    public int getOnDrawable()
    {
        return getPanelLedColor(led);
    }

    public boolean isFlashing()
    {
        return flashing;
    }

    public void setState(Status.LedState state)
    {
        flashing = (state == Status.LedState.FLASHING);

        setDrawable(getDrawable(state));
    }

    @Override
    public void setStateUnknown()
    {
        // An unknown LED is not flagged as flashing.
        flashing = false;

        super.setStateUnknown();
    }
}
