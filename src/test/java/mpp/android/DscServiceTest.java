/*
 * Drives DscService through its static intent helpers with no screen bound, against a PanelStandIn
 * and Host as in DscActivityTest. One test sends requests, collects a remote log, sees an alarm
 * event bring DscActivity forward and checks that a disconnect is held off while a connection is
 * bound. The others cover an event request before any connect and the foreground notification.
 */
package mpp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mpp.dsc.Commands;
import stubs.PanelStandIn;

/** DscService's requests with no screen bound and its notification. */
@RunWith(RobolectricTestRunner.class)
public class DscServiceTest {
    private PanelStandIn panel;
    private Host host;

    @Before
    public void setUp() throws Exception {
        panel = new PanelStandIn("user", "1234");
        panel.start(0, 0);
        host = new Host(panel.getTpiPort());
    }

    @After
    public void tearDown() {
        host.stop();
        panel.stop();
    }

    private void sent(String... commands) {
        // Unlike the ordered check in DscActivityTest, containsAll ignores order and repeats.
        assertTrue(panel.received.toString(), host.until(() -> panel.received.containsAll(Arrays.asList(commands)), 5000));
    }

    @Test
    public void requestsReachPanelAlarmBringsAppForwardLogIsCollected() {
        DscService.sendConnectIntent(host.app);
        assertTrue(host.until(DscService::isAnyConnected, 10000));
        DscService.sendCommandIntent(host.app, new Commands.KeyStrokes(1, "5"));
        DscService.sendStringIntent(host.app, "*9");
        DscService.requestLog(host.app);
        // KeyStrokes(1, "5") goes out as 07115, the string *9 as 070* then 0709, and the log
        // request as 0060.
        sent("07115", "070*", "0709", "0060");
        panel.event("618first record");
        panel.event("618second record");
        panel.event("619");
        // Events 618 carry one record each and 619 follows them; the service keeps the two texts
        // in arrival order.
        assertTrue(host.until(() -> DscService.getRemoteLog().size() == 2, 5000));
        assertEquals("first record", DscService.getRemoteLog().get(0));

        panel.event("6541");
        // peek leaves the intent queued so the next call can take and inspect it.
        assertTrue(host.until(() -> shadowOf(host.app).peekNextStartedActivity() != null, 5000));
        Intent launch = shadowOf(host.app).getNextStartedActivity();
        assertEquals(DscActivity.class.getName(), launch.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from the application
        // context.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ServiceConnection screen = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {}
            public void onServiceDisconnected(ComponentName name) {}
        };
        // With a connection bound, the disconnect request is ignored for 300 ms; unbinding through
        // the app lets Host's next deliver see zero connections.
        DscService.bindService(host.app, screen);
        DscService.sendDisconnectIntent(host.app);
        host.run(300);
        assertTrue("ignored while in use", DscService.isAnyConnected());
        host.app.unbindService(screen); // the host's onUnbind asks for the disconnect
        assertTrue(host.until(() -> !DscService.isAnyConnected(), 5000));
    }

    @Test
    public void eventRequestBeforeAnyConnectBringsAppForward() {
        DscService.sendEventIntent(host.app, "6541");
        host.deliver();
        // An event request needs no connection first: one delivery is enough to start DscActivity.
        assertEquals(DscActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void foregroundNotificationWhileRunning() {
        DscService.sendStatusIntent(host.app);
        host.deliver();
        Notification n = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("DscKeypad", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("DscKeypad Service", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(mpp.dsc.R.drawable.security, n.getSmallIcon().getResId());
        assertEquals(DscActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The status request alone starts foreground with this notification but opens no panel
        // connection.
        assertFalse(DscService.isAnyConnected());
    }
}
