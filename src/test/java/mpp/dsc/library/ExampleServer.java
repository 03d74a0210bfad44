package mpp.dsc.library;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mpp.dsc.Events;
import mpp.dsc.Status;

/**
 * The library's caller, as one short example: a FanoutServer with an in-memory security log and a
 * client registry. Started through Robolectric (see README "Starting").
 */
public class ExampleServer {
    /** Security log kept in memory. */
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

    /** The fan-out server: registered clients, password, and prints what happens. */
    public static class Fanout extends FanoutServer {
        public final ClientDefinition.Definitions clients = new ClientDefinition.Definitions();
        private final String password;
        private String operatingProperties = "";

        public Fanout(AbstractSecurityLog log, String password) {
            super("example", log);
            this.password = password;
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
}
