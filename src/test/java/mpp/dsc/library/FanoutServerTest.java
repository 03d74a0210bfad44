/*
 * Integration tests that start a PanelStandIn panel listener and link an ExampleServer.Fanout to
 * it. The server is then exercised through real ExampleServer.Client connections on its plain and
 * secure ports, and through LoopbackGcm, which feeds upstream JSON requests in and catches the
 * server's downstream JSON. setUp seeds a zone-open event on the panel before the server links, so
 * that state later reaches clients from the server's cache. It then waits until the panel has
 * received the server's last follow-up command. Clients are kept in a list so tearDown can
 * disconnect them before stopping the server and then the panel.
 */
package mpp.dsc.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mpp.dsc.Commands;
import mpp.dsc.Events;
import mpp.library.Secrets;
import stubs.PanelStandIn;

/** The fan-out server against the device stand-in, its plain and secure ports and GCM. */
@RunWith(RobolectricTestRunner.class)
public class FanoutServerTest {
    /**
     * The panel password "user" is the same one the Fanout is given, so the server's link can log
     * in.
     */
    private final PanelStandIn panel = new PanelStandIn("user", "1234");
    private final List<ExampleServer.Client> clients = new ArrayList<>();
    private ExampleServer.Fanout fanout;
    private KeyPair keyPair;
    private int port, securePort;

    /**
     * Port 0 makes the OS pick an ephemeral port; the socket is closed before returning so the
     * server can bind that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, then asserts once more so a timeout fails with
     * the given description.
     */
    private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(what, condition.getAsBoolean());
    }

    /** Takes the client's events until one starts with each expected content; returns all taken. */
    private static List<String> await(ExampleServer.Client client, String... expected) throws InterruptedException {
        // missing holds the prefixes still expected; seen collects every event's content in
        // arrival order, including events that matched nothing.
        List<String> missing = new ArrayList<>(Arrays.asList(expected)), seen = new ArrayList<>();
        while (!missing.isEmpty()) {
            // Fails after 10 s without an event, listing what is still missing and what came.
            Events.Event event = client.events.poll(10, TimeUnit.SECONDS);
            assertNotNull("missing " + missing + " after " + seen, event);
            seen.add(event.getContent());
            // The break means one event clears only one prefix, so a repeated prefix such as "618"
            // needs that many separate events.
            for (Iterator<String> i = missing.iterator(); i.hasNext(); )
                if (event.getContent().startsWith(i.next())) {
                    i.remove();
                    break;
                }
        }
        return seen;
    }

    /**
     * The client is listed before it connects, so tearDown disconnects it even if a later
     * assertion fails.
     */
    private ExampleServer.Client connect(String password, String identity, Secrets.AesSecretKey key, int port) {
        ExampleServer.Client client = new ExampleServer.Client(password, identity, key);
        clients.add(client);
        client.connect("127.0.0.1", port);
        return client;
    }

    @Before
    public void setUp() throws Exception {
        panel.start(0, 0);
        panel.event("609003"); // zone 3 open before the server links up
        port = freePort();
        securePort = freePort();
        keyPair = Secrets.generateKeyPair();
        fanout = new ExampleServer.Fanout(new ExampleServer.MemoryLog("4 6"), "user");
        // Links to the panel's TPI port and serves clients on the two free ports, using the test's
        // key pair for the secure port.
        fanout.serve("127.0.0.1", panel.getTpiPort(), port, securePort, keyPair);
        // The last of the server's follow-up commands comes after the panel's zone timer dump.
        waitFor("server linked", () -> panel.received.contains("0711*2#"));
    }

    @After
    public void tearDown() {
        for (ExampleServer.Client client : clients) client.disconnect();
        fanout.stopServing();
        panel.stop();
    }

    @Test
    public void plainPort() throws Exception {
        // With a wrong password the first item in links is the login exception rather than a
        // target string.
        ExampleServer.Client wrong = connect("bad", null, null, port);
        assertEquals("Login failed (invalid password)", ((Exception) wrong.links.poll(10, TimeUnit.SECONDS)).getMessage());

        ExampleServer.Client client = connect("user", null, null, port);
        ExampleServer.Client other = connect("user", null, null, port);
        assertTrue(client.links.poll(10, TimeUnit.SECONDS) instanceof String);
        // Status (asked for on connect) comes from the server's cache; the panel was asked once.
        await(client, "908DscServer", "609003", "610001", "6501", "51081");
        // Both clients sent a StatusRequest on connect, yet the panel saw "001" once, so neither
        // was passed on.
        assertEquals(1, panel.received.stream().filter("001"::equals).count());

        client.send(new Commands.LabelsRequest());
        // Labels arrive padded with spaces; 570101 is partition 1's name.
        List<String> labels = await(client, "570001Front door ", "570008Attic ", "570101House ");
        // Non-label events are dropped; what remains must already be in sorted order.
        labels.removeIf(e -> !e.startsWith("570"));
        assertEquals("labels in zone order", labels.stream().sorted().collect(Collectors.toList()), labels);
        // The panel's dump: zone 3 open (0 s), the others never restored.
        client.send(new Commands.DumpZoneTimers());
        // Eight zones at four hex characters each: zones 1–2 "0000", zone 3 "ffff", zones 4–8
        // "0000".
        await(client, "615" + "0000".repeat(2) + "ffff" + "0000".repeat(5));
        client.send(new Commands.RequestLog("5"));
        List<String> log = await(client, "618", "618", "618", "618", "618", "619");
        // The last taken event is the 619, so LogEnd came after the five 618 entries.
        assertTrue("log entries before LogEnd: " + log, log.get(log.size() - 1).startsWith("619"));
        // One log entry records the server's link to the panel's port.
        assertTrue(log.toString(), log.stream().anyMatch(e -> e.startsWith("618") && e.contains("Connected to 127.0.0.1:" + panel.getTpiPort())));

        // A client's command goes to the panel, and the panel's answer to every client.
        client.send(new Commands.PartitionArmControlAway(1));
        // The client's arm command reaches the panel unchanged as "0301".
        waitFor("command passed on", () -> panel.received.contains("0301"));
        await(client, "6521");
        // The second client's connect is checked only now; its events have been queued since it
        // connected.
        assertTrue(other.links.poll(10, TimeUnit.SECONDS) instanceof String);
        await(other, "6521");
    }

    @Test
    public void securePort() throws Exception {
        byte[] raw = new byte[16];
        new java.security.SecureRandom().nextBytes(raw);
        String keyString = Base64.getEncoder().encodeToString(raw);
        Secrets.AesSecretKey key = Secrets.getAesSecretKey(keyString);

        // Unknown identity: the server's key, then clientKeyNew; the client's key is registered.
        ExampleServer.Client client = connect("user", "phone", key, securePort);
        // On the secure port the first event is a LoginResponse in the identify state, carrying
        // the server's public key.
        Events.LoginResponse identify = (Events.LoginResponse) client.events.poll(10, TimeUnit.SECONDS);
        assertEquals(Events.LoginResponse.State.identify, identify.getLoginState());
        assertEquals(fanout.getPublicKey(), identify.getKey());
        await(client, "500333", "5057");
        // The server registers the client on its own thread, hence the wait; the stored key is the
        // Base64 string the client holds.
        waitFor("client registered", () -> fanout.getRegisteredClient("phone") != null);
        assertEquals(keyString, fanout.getRegisteredClient("phone").getKey());

        // Once its key is taken the client is told to log in (pending), and stays to do so.
        await(client, "5053", "5051", "609003");
        assertTrue(client.links.poll(10, TimeUnit.SECONDS) instanceof String);

        // A registered identity gets pending, logs in and is answered through the encrypted link.
        ExampleServer.Client known = connect("user", "phone", key, securePort);
        // A known identity skips identify and goes straight to pending and login.
        await(known, "5054", "5053", "5051");
        assertTrue(known.links.poll(10, TimeUnit.SECONDS) instanceof String);
        await(known, "609003", "610001", "6501", "51081");
    }

    /** The caller's transport, here a loopback: doSend hands downstream messages to the test. */
    static class LoopbackGcm extends GcmServer {
        /**
         * Downstream data with a RESPONSE field goes to responses; all other data, such as pushed
         * events, goes to pushes.
         */
        final BlockingQueue<JsonObject> responses = new LinkedBlockingQueue<>(), pushes = new LinkedBlockingQueue<>();

        LoopbackGcm(FanoutServer fanoutServer) {
            super(fanoutServer);
        }

        /**
         * These transport hooks do nothing and report a live, authenticated link, so GcmServer
         * handles requests at once.
         */
        @Override protected void doConnect(long projectNumber, String serverApiKey) {}
        @Override protected void doConfigure(int pingTimer) {}
        @Override protected void doDisconnect() {}
        @Override protected boolean doPingServer() { return true; }
        @Override public boolean isAuthenticated() { return true; }
        @Override public boolean isConnected() { return true; }

        @Override
        protected void doSend(String message) {
            JsonObject data = JsonParser.parseString(message).getAsJsonObject().getAsJsonObject("data");
            (data.has("RESPONSE") ? responses : pushes).add(data);
        }

        /** Sends an upstream request; returns the response's data, all packets' arrays joined under "joined". */
        JsonObject request(String request, String authentication, String command) throws InterruptedException {
            // Builds an upstream message: category, sender and message id, with the request,
            // authentication and command under "data".
            JsonObject data = new JsonObject(), message = new JsonObject();
            data.addProperty("REQUEST", request);
            data.addProperty("authentication", authentication);
            data.addProperty("command", command);
            message.addProperty("category", "mpp.example");
            message.addProperty("from", "gcm-phone");
            message.addProperty("message_id", "up-1");
            message.add("data", data);
            handleUpstreamMessage(message);
            JsonObject response = responses.poll(10, TimeUnit.SECONDS);
            JsonArray joined = new JsonArray();
            // A paged response names its array under "key" and carries count and total. Parts are
            // joined until count equals total, or after the first part when it has no total.
            for (JsonObject part = response; ; part = responses.poll(10, TimeUnit.SECONDS)) {
                if (part.has("key")) joined.addAll(part.getAsJsonArray(part.get("key").getAsString()));
                if (!part.has("total") || part.get("count").getAsInt() == part.get("total").getAsInt()) break;
            }
            // The joined array is attached to the first part, which is what the caller gets.
            response.add("joined", joined);
            return response;
        }
    }

    /**
     * Each array element is a string encrypted with the client's AES key.
     */
    private static List<String> decrypt(JsonArray array, Secrets.AesSecretKey key) throws Exception {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) result.add(Secrets.decrypt(array.get(i).getAsString(), key));
        return result;
    }

    @Test
    public void gcm() throws Exception {
        LoopbackGcm gcm = new LoopbackGcm(fanout);
        String keyString = Base64.getEncoder().encodeToString(new byte[16]);
        Secrets.AesSecretKey key = Secrets.getAesSecretKey(keyString);
        // getServerKey needs no authentication and returns the server's public key as a string.
        PublicKey serverKey = Secrets.getPublicKey(gcm.request("getServerKey", null, null).get("serverKey").getAsString());

        JsonObject auth = new JsonObject();
        auth.addProperty("clientName", "phone");
        auth.addProperty("clientKey", keyString);
        // Registration sends the client's name and AES key encrypted with the server's public key;
        // the server stores the key under that name.
        JsonObject register = gcm.request("register", Secrets.encrypt(auth.toString(), serverKey), null);
        assertEquals(Secrets.getKeyString(serverKey), register.get("serverKey").getAsString());
        assertEquals(keyString, fanout.getRegisteredClient("phone").getKey());

        // Later requests authenticate with the same fields plus the current time, again encrypted
        // with the server's public key.
        auth.addProperty("time", System.currentTimeMillis());
        String authentication = Secrets.encrypt(auth.toString(), serverKey);
        assertEquals("true", gcm.request("ping", authentication, null).get("connected").getAsString());
        // Status comes back paged and encrypted with the client's key; it includes the cached
        // zone, partition and LED events and the labels.
        List<String> status = decrypt(gcm.request("getStatus", authentication, null).getAsJsonArray("joined"), key);
        assertTrue(status.toString(), status.containsAll(List.of("609003", "610001", "6501", "51081")));
        assertTrue(status.toString(), status.stream().anyMatch(e -> e.startsWith("570001Front door ")));

        // The command itself is encrypted with the client's AES key, not the server's public key.
        gcm.request("sendCommand", authentication, Secrets.encrypt("0301", key));
        waitFor("command passed on", () -> panel.received.contains("0301"));
        // Each push carries one encrypted "event"; pushes are drained until the 6521 answer
        // arrives, failing after 10 s without one.
        for (List<String> pushed = new ArrayList<>(); pushed.stream().noneMatch(e -> e.startsWith("6521")); ) {
            JsonObject push = gcm.pushes.poll(10, TimeUnit.SECONDS);
            assertNotNull("no 6521 in " + pushed, push);
            pushed.add(Secrets.decrypt(push.get("event").getAsString(), key));
        }
        List<String> log = decrypt(gcm.request("fetchLog", authentication, null).getAsJsonArray("joined"), key);
        assertTrue(log.toString(), log.stream().anyMatch(e -> e.contains("Connected to 127.0.0.1:" + panel.getTpiPort())));

        // Authentication encrypted with another key.
        JsonObject refused = gcm.request("ping", Secrets.encrypt(auth.toString(), keyPair.getPublic()), null);
        // A refused request still comes back as a response, with the reason in its "exception"
        // field.
        assertEquals("Invalid registration", refused.get("exception").getAsString());
    }
}
