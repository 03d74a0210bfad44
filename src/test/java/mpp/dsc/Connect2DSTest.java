/*
 * Exercises Connect2DS against PanelStandIn and, for the secured case, against a bare
 * ServerSocket. Link implements the callbacks as DscService does. It collects connects,
 * disconnects, events and sent commands in thread-safe collections filled on the connection's
 * threads, and applies each event to its own Status. Tests connect a Link, then read those
 * collections through timed polls or await, comparing them with what panel.received shows arrived
 * at the device.
 */
package mpp.dsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mpp.library.Secrets;
import stubs.PanelStandIn;

/** The panel link as DscService joins it, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Connect2DSTest {
    /**
     * Password user and code 1234; each test starts it, directly or through login, and stop closes
     * it afterwards.
     */
    private final PanelStandIn panel = new PanelStandIn("user", "1234");

    /** The callbacks of DscService's Connect2DS: connect asks for status and time broadcasts, events fill a Status. */
    static class Link extends Connect2DS {
        final Status status = new Status("Front,Back,Garage,Hall,Kitchen,Den,Porch,Attic", null);
        final BlockingQueue<String> connects = new LinkedBlockingQueue<>();
        final BlockingQueue<Exception> disconnects = new LinkedBlockingQueue<>();
        final BlockingQueue<Events.Event> events = new LinkedBlockingQueue<>();
        final List<String> sent = Collections.synchronizedList(new ArrayList<>());
        private final String password;

        Link(String password) {
            this(password, null);
        }

        Link(String password, Secrets.AesSecretKey key) {
            super("test", "client", key);
            this.password = password;
        }

        @Override public String handleSupplyPassword() { return password; }
        @Override public void handleSent(Commands.Command command) { sent.add(command.getContent()); }
        @Override public boolean handleKeyRelease(String remoteEndPoint) { return false; }
        @Override public boolean isAllowRestricted() { return true; }

        @Override
        public void handleEvent(Events.Event event) {
            status.processEvent(event);
            events.add(event);
        }

        @Override
        public void handleConnect(String remoteEndPoint) {
            connects.add(remoteEndPoint);
            send(new Commands.StatusRequest());
            send(new Commands.TimeBroadcastControl(true));
        }

        @Override
        public void handleDisconnect(Exception exception) {
            // A null exception marks a disconnect the caller asked for; it is queued as an
            // exception with the message requested, since a LinkedBlockingQueue rejects null.
            disconnects.add(exception == null ? new Exception("requested") : exception);
        }

        /** Waits for the event with this code (and data prefix), skipping the others. */
        Events.Event await(int code, String data) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                Events.Event event = events.poll(100, TimeUnit.MILLISECONDS);
                // Each poll waits at most 100 ms, and the loop gives up after 5000 ms in all.
                // Events that don't match are dropped, so a later await cannot find an event an
                // earlier one skipped past.
                if (event != null && event.getEvent() == code && (data == null || event.getData().startsWith(data))) return event;
            }
            throw new AssertionError("no event " + code + " " + data);
        }
    }

    private Link login(String password) throws Exception {
        panel.start(0, 0);
        Link link = new Link(password);
        link.connect("localhost", panel.getTpiPort());
        return link;
    }

    @After
    public void stop() {
        panel.stop();
    }

    @Test
    public void logsInFillsStatusSendsCommandsAndReceivesEvents() throws Exception {
        panel.event("609003");
        panel.event("6511");
        panel.event("51090");
        Link link = login("user");
        assertEquals("localhost:" + panel.getTpiPort(), link.connects.poll(5, TimeUnit.SECONDS));
        assertTrue(link.isConnected());
        link.await(500, "056"); // the status request's events came before this ack
        assertEquals(List.of("005user", "001", "0561"), panel.received);
        Status.LedStatus[] leds = link.status.getLeds();
        assertEquals(Status.LedState.OFF, leds[Status.Leds.Rdy.ordinal()].getState());
        assertEquals(Status.LedState.ON, leds[Status.Leds.Tbl.ordinal()].getState());
        assertEquals(Status.LedState.ON, leds[Status.Leds.Backlight.ordinal()].getState());
        assertEquals("NotReady", link.status.getPartition(1).getStatus());
        assertEquals(Status.ZoneState.OPEN, link.status.getZone(3).getState());
        assertEquals(Status.ZoneState.OK, link.status.getZone(1).getState());

        link.send(new Commands.PartitionArmControlAway(1));
        link.await(500, "030");
        link.await(652, "10");
        assertEquals("0301", panel.received.get(3));
        assertTrue(link.sent.contains("0301"));
        assertTrue(link.status.getPartition(1).isArmed());

        panel.event("6541"); // typed on the device
        link.await(654, "1");
        assertTrue(link.status.getPartition(1).isAlarm());

        link.disconnect();
        assertEquals("requested", link.disconnects.poll(5, TimeUnit.SECONDS).getMessage());
        assertFalse(link.isConnected());
    }

    @Test
    public void wrongPasswordAndMissingAcksEndInHandleDisconnect() throws Exception {
        Link wrong = login("other");
        Exception failed = wrong.disconnects.poll(5, TimeUnit.SECONDS);
        assertEquals("Login failed (invalid password)", failed.getMessage());
        assertNull(wrong.connects.poll());

        // The panel from the failed login is still listening, so this Link connects to it without
        // a new start.
        Link link = new Link("user");
        link.connect("localhost", panel.getTpiPort());
        link.await(500, "056");
        panel.acking = false;
        // Without acks, the command 07115 is sent three times in all, as both the panel's record
        // and the Link's sent list show, before the Link gives up with AckTimeoutException and
        // reports it once.
        link.send(new Commands.KeyStrokes(1, "5"));
        Exception timeout = link.disconnects.poll(15, TimeUnit.SECONDS);
        assertTrue(String.valueOf(timeout), timeout instanceof Connect2DS.AckTimeoutException);
        assertEquals(3, Collections.frequency(panel.received, "07115"));
        assertEquals(3, Collections.frequency(link.sent, "07115"));
        assertNull(link.disconnects.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void disconnectClosesAtOnceAndASecuredServersKeyStaysWithIt() throws Exception {
        panel.start(0, 0);
        // A Link built with an AES key, pointed first at a plain ServerSocket that plays the
        // secured server.
        Link link = new Link("user", Secrets.getAesSecretKey(Base64.getEncoder().encodeToString(new byte[16])));
        try (ServerSocket secured = new ServerSocket(0)) {
            link.connect("localhost", secured.getLocalPort());
            Socket socket = secured.accept();
            // The server opens with an identify login response carrying a fresh public key,
            // followed by its checksum and CR LF, as on the panel link.
            String identify = Events.LoginResponse.createInstance(Events.LoginResponse.State.identify,
                    Secrets.getKeyString(Secrets.generateKeyPair().getPublic())).getContent();
            socket.getOutputStream().write((identify + Packet.checksum(identify) + "\r\n").getBytes());
            // The 3000 ms read timeout bounds the waits; a timeout would throw rather than return
            // null.
            socket.setSoTimeout(3000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            assertTrue(in.readLine().length() > 0); // the Identity, encrypted with the server's key
            Thread.sleep(500); // the receive loop waits for the next line
            link.disconnect();
            // Null means the Link closed the socket, so the disconnect took effect before the read
            // timeout.
            assertNull(in.readLine());
        }
        assertEquals("requested", link.disconnects.poll(5, TimeUnit.SECONDS).getMessage());

        // The plain panel gets the login and, once logged in, the commands as plain text.
        link.connect("localhost", panel.getTpiPort());
        assertEquals("localhost:" + panel.getTpiPort(), link.connects.poll(5, TimeUnit.SECONDS));
        // The same keyed Link is not secure on the plain panel, which receives the same three
        // plain commands as in the first test.
        assertFalse(link.isRemoteSecure());
        link.await(500, "056");
        assertEquals(List.of("005user", "001", "0561"), panel.received);
    }
}
