/*
 * Checks that TestActivity feeds typed events to the running DscService in order, spaced by the
 * entered delay. A PanelStandIn is started and DscService is connected to it through Host, and a
 * local receiver collects the state carried by each zone 3 broadcast. The screen must refuse a
 * click with no delay and finish on a click with a 1000 ms delay. After that, zone 3 must report
 * OPEN then OK, with at least 2000 ms passed since that click.
 */
package mpp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mpp.dsc.Status;
import stubs.PanelStandIn;

/** The test events screen, started by the host, feeding events to the running service. */
@RunWith(RobolectricTestRunner.class)
public class TestEventsTest {
    @Test
    public void eventsReachTheServiceInOrderOneDelayApart() throws Exception {
        PanelStandIn panel = new PanelStandIn("user", "1234");
        panel.start(0, 0);
        Host host = new Host(panel.getTpiPort());
        try {
            DscService.sendConnectIntent(host.app);
            // connected, status and zone timers (sent 2 s after the login) in
            assertTrue(host.until(() -> panel.received.contains("008"), 5000));
            host.run(200);
            // The third zone starts OK before the screen sends anything, so the OPEN collected
            // later comes from the test events.
            assertEquals(Status.ZoneState.OK, DscService.getService().getZones()[2].getState());
            // Copy-on-write, because the receiver adds to it while the until conditions read it
            // from another thread.
            List<String> zone3 = new CopyOnWriteArrayList<>();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // An intent without a number extra reads as 0 and is skipped; only zone 3
                    // broadcasts are kept.
                    if (intent.getIntExtra(DscService.IntentData.number.name(), 0) == 3)
                        zone3.add(((Status.Zone) intent.getSerializableExtra(DscService.IntentData.zone.name())).getState().name());
                }
            };
            LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, new IntentFilter(DscService.IntentAction.zone.name()));

            TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
            ((EditText) screen.findViewById(mpp.dsc.R.id.eventString)).setText(" 609003,610003 ");
            EditText delay = screen.findViewById(mpp.dsc.R.id.delayString);
            screen.findViewById(mpp.dsc.R.id.sendTestEventButton).performClick(); // no delay entered
            // With no delay, the screen stays open and marks the delay field with an error.
            assertFalse(screen.isFinishing());
            assertNotNull(delay.getError());
            delay.setText("1000");
            long start = System.nanoTime();
            screen.findViewById(mpp.dsc.R.id.sendTestEventButton).performClick();
            assertTrue(screen.isFinishing());
            host.deliver();
            assertTrue(host.until(() -> zone3.size() >= 2, 5000));
            // Elapsed nanoseconds divided by 1000000 gives milliseconds; the second zone 3
            // broadcast must come at least 2000 ms after the click.
            assertTrue((System.nanoTime() - start) / 1000000 >= 2000);
            assertEquals(List.of("OPEN", "OK"), zone3);
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        } finally {
            // Stopped in finally, so a failed assertion still closes the service and the panel's
            // sockets.
            host.stop();
            panel.stop();
        }
    }
}
