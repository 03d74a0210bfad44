package mpp.dsc.library;

import java.net.InetAddress;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mpp.dsc.Commands;
import mpp.dsc.Connect2DS;
import mpp.dsc.Events;
import mpp.dsc.Status;
import mpp.library.Secrets;

/**
 * The library's caller, as one short example: a FanoutServer with an in-memory security log and a
 * client registry links to the panel and serves a plain and a secure port; a Connect2DS client logs
 * in on the plain port. Everything that happens is printed. Runs under Robolectric (README
 * "Starting"); the tests use the same classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleServer {
    @Test
    public void serve() throws Exception {
        int port = Integer.getInteger("example.port", 4026);
        String password = System.getProperty("panel.password", "user");
        Fanout fanout = new Fanout(new MemoryLog("4 6"), password);
        fanout.serve(System.getProperty("panel.host", "127.0.0.1"), Integer.getInteger("panel.port", 4025), port,
                Integer.getInteger("example.securePort", 4027), Secrets.generateKeyPair());
        Thread.sleep(2000);
        Client client = new Client(password, null, null);
        client.connect("127.0.0.1", port);
        Thread.sleep(Integer.getInteger("example.seconds", 60) * 1000L);
        client.disconnect();
        fanout.stopServing();
    }

    /** Security log kept in memory, the newest 100 entries. */
    public static class MemoryLog extends AbstractSecurityLog {
        private final List<SecurityLogEntry> entries = new ArrayList<>();
        private final String motionZones;

        public MemoryLog(String motionZones) {
            this.motionZones = motionZones;
        }

        @Override
        public synchronized List<SecurityLogEntry> getLog() {
            return new ArrayList<>(entries);
        }

        @Override
        public int getMaxEntries() {
            return 100;
        }

        @Override
        public String getMotionZones() {
            return motionZones;
        }

        @Override
        public synchronized void writeLog(long timestamp, String message) {
            entries.add(new SecurityLogEntry(timestamp, message));
            if (entries.size() > getMaxEntries()) entries.remove(0);
        }
    }

    /** The fan-out server: one password for the panel and the clients, a registry of secure clients. */
    public static class Fanout extends FanoutServer {
        public final ClientDefinition.Definitions clients = new ClientDefinition.Definitions();
        private final String password;
        private String operatingProperties = "";

        public Fanout(AbstractSecurityLog log, String password) {
            super("example", log);
            this.password = password;
        }

        /** Links to the panel and serves clients on the loopback address (a port of -1 serves none). */
        public void serve(String host, int port, int servicePort, int securePort, KeyPair keyPair) {
            startServing(host, port, servicePort, securePort, InetAddress.getLoopbackAddress(), keyPair, new String[] {"House"},
                    new String[] {"Front door", "Back door", "Garage", "Hall motion", "Kitchen", "Den motion", "Porch", "Attic"},
                    new Status.UserMap(), "DscServer Java example");
        }

        @Override public void onEvent(Events.Event event) {}
        @Override public void onOperatingProperties(String properties) { operatingProperties = properties; }
        @Override public String onOperatingPropertiesRequest() { return operatingProperties; }
        @Override public void onClientsChanged(int count) { System.out.println("Clients: " + count + " " + Arrays.toString(getClientList())); }
        @Override public void onBroadcastEvent(Events.Event event) { System.out.println("Event: " + event); }
        @Override public void onConnected(String target) { System.out.println("Connected to " + target); }
        @Override public void onDisconnected(Exception ex) { System.out.println("Disconnected " + (ex == null ? "" : ex)); }
        @Override public String supplyPassword() { return password; }
        @Override protected boolean isActive() { return true; }

        @Override
        public synchronized boolean acceptClient(FanoutClient client, String accessId, String key, String name) {
            System.out.println("Registering client " + accessId + " (" + name + ")");
            clients.addClient(new ClientDefinition(accessId, key, name));
            return true;
        }

        @Override
        public synchronized ClientDefinition getRegisteredClient(String clientId) {
            return clients.getClient(clientId);
        }
    }

    /** A client as DscService builds it: on connect it asks for the status and time broadcasts. */
    public static class Client extends Connect2DS {
        public final BlockingQueue<Events.Event> events = new LinkedBlockingQueue<>();
        /** The target on connect, the exception (or "disconnected") on disconnect. */
        public final BlockingQueue<Object> links = new LinkedBlockingQueue<>();
        private final String password;

        public Client(String password, String identity, Secrets.AesSecretKey key) {
            super("example", identity, key);
            this.password = password;
        }

        @Override public String handleSupplyPassword() { return password; }
        @Override public void handleSent(Commands.Command command) {}
        @Override public boolean handleKeyRelease(String server) { return true; }
        @Override public boolean isAllowRestricted() { return true; }

        @Override
        public void handleEvent(Events.Event event) {
            System.out.println("Client event: " + event);
            events.add(event);
        }

        @Override
        public void handleConnect(String server) {
            System.out.println("Client connected to " + server);
            links.add(server);
            send(new Commands.StatusRequest());
            send(new Commands.TimeBroadcastControl(true));
        }

        @Override
        public void handleDisconnect(Exception ex) {
            System.out.println("Client disconnected " + (ex == null ? "" : ex));
            links.add(ex == null ? "disconnected" : ex);
        }
    }
}
