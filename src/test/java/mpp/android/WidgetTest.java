package mpp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.PanelStandIn;

/** The home-screen widget, placed as a launcher places it, over the service and the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.WidgetHost.class)
public class WidgetTest {
    /**
     * Reads an LED's state name through Host.led, such as green, off or unknown.
     */
    private static String led(View widget, int id) {
        return Host.led((ImageView) widget.findViewById(id));
    }

    /** The zone rows: each one's visible LEDs. */
    private static String zones(View widget) {
        ViewGroup rows = widget.findViewById(mpp.dsc.R.id.zonesLayout);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            // Rows are joined by a bar, and each visible LED adds the first letter of its state,
            // so eight green zones then three unknown give gggggggg|uuu; hidden LEDs add nothing.
            s.append(i == 0 ? "" : "|");
            for (int j = 0; j < row.getChildCount(); j++)
                if (row.getChildAt(j).getVisibility() == View.VISIBLE) s.append(Host.led((ImageView) row.getChildAt(j)).charAt(0));
        }
        return s.toString();
    }

    @Test
    public void widgetShowsTheLedsOpensTheKeypadAndItsWakeupConnects() throws Exception {
        PanelStandIn panel = new PanelStandIn("user", "1234");
        panel.start(0, 0);
        Host host = new Host(panel.getTpiPort());
        try {
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("zoneNames", "A,B,C,D,E,F,G,H,I,J,K")
                    .putBoolean("connectAnytime", true).commit();
            AppWidgetManager manager = AppWidgetManager.getInstance(host.app);
            int id = shadowOf(manager).createWidget(DscWidget.class, mpp.dsc.R.layout.widget);
            // the stand-in's panel: Ready on, zones 1-8 closed; 9-11 never reported
            assertTrue(host.until(() -> zones(shadowOf(manager).getViewFor(id)).equals("gggggggg|uuu"), 5000));
            View widget = shadowOf(manager).getViewFor(id);
            assertEquals("green", led(widget, mpp.dsc.R.id.ready));
            assertEquals("off", led(widget, mpp.dsc.R.id.armed));
            assertEquals("off", led(widget, mpp.dsc.R.id.trouble));
            assertEquals(View.VISIBLE, widget.findViewById(mpp.dsc.R.id.security).getVisibility());
            panel.event("609002");
            assertTrue(host.until(() -> zones(shadowOf(manager).getViewFor(id)).equals("grgggggg|uuu"), 5000));

            widget.findViewById(mpp.dsc.R.id.widgetRoot).performClick();
            assertEquals(DscActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

            DscService.forceDisconnect();
            assertTrue(host.until(() -> led(shadowOf(manager).getViewFor(id), mpp.dsc.R.id.ready).equals("unknown"), 5000));
            ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
            ShadowAlarmManager.ScheduledAlarm wakeup = alarms.peekNextScheduledAlarm();
            // The wake-up repeats every 300000 ms, five minutes.
            assertEquals(300000, wakeup.getIntervalMs());
            alarms.fireAlarm(wakeup);
            // Firing it must log in again, giving a second 005user after the one from the widget's
            // first connect, and bring Ready back to green.
            assertTrue(host.until(() -> Collections.frequency(panel.received, "005user") == 2
                    && led(shadowOf(manager).getViewFor(id), mpp.dsc.R.id.ready).equals("green"), 5000));

            // a network coming up connects (the manifest's connectivity receiver)
            DscService.forceDisconnect();
            assertTrue(host.until(() -> led(shadowOf(manager).getViewFor(id), mpp.dsc.R.id.ready).equals("unknown"), 5000));
            host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertTrue(host.until(() -> Collections.frequency(panel.received, "005user") == 3, 5000));

            // the last widget removed: disconnected, wake-up alarm cancelled
            ((Host.WidgetHost) shadowOf(manager)).remove(id);
            assertTrue(host.until(() -> !DscService.getService().isConnected(), 5000));
            assertNull(alarms.peekNextScheduledAlarm());
        } finally {
            host.stop();
            panel.stop();
        }
    }
}
