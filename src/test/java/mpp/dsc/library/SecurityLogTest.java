/*
 * Exercises an in-memory security log: commands, panel events and plain text go in through
 * writeLog, and getLog reads them back as event strings, with and without motion zones. The
 * expected lists show which entries are dropped at write time, which are dropped only when read,
 * and how a run of motion events collapses into one count line. The other two tests round-trip a
 * client registry and a notification event through JSON.
 */
package mpp.dsc.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mpp.dsc.Commands;
import mpp.dsc.Events;
import mpp.dsc.server.NotificationEvent;

/** Security log filtering and compaction, client registry JSON, NotificationEvent JSON. */
@RunWith(RobolectricTestRunner.class)
public class SecurityLogTest {
    /**
     * Reduces entries to their event strings in order, so a whole log can be compared with one
     * list equality.
     */
    private static List<String> events(List<SecurityLogEntry> entries) {
        List<String> result = new ArrayList<>();
        for (SecurityLogEntry entry : entries) result.add(entry.event);
        return result;
    }

    @Test
    public void writesFiltersAndCompactsTheLog() {
        ExampleServer.MemoryLog log = new ExampleServer.MemoryLog("3 5");
        log.writeLog(new Commands.Poll());                                  // always filtered
        log.writeLog(new Commands.KeyStrokes(1, "*2#"));
        log.writeLog(new Commands.DumpZoneTimers());                        // filtered when read
        log.writeLog(Events.newEventInstance("500001"));                    // always filtered
        log.writeLog(Events.newEventInstance("6501"));                    // filtered when read
        log.writeLog("Connected");
        // Alternating events make a long run, so the compacted read has something to collapse.
        for (String e : new String[] {"610003", "609003", "610003", "609003", "610003", "609003", "610003", "609004", "610005", "609005"})
            log.writeLog(Events.newEventInstance(e));

        // The plain read keeps the read-time filtered entries and the whole motion run: 16 writes
        // less the 2 always filtered gives these 14.
        assertEquals(List.of(">0711*2#", ">008", "<6501", "#Connected", "<610003", "<609003", "<610003", "<609003",
                "<610003", "<609003", "<610003", "<609004", "<610005", "<609005"), events(log.getLog()));
        // Here the two read-time filtered entries also go, and of the seven-entry 610003/609003
        // run the first and the last two stay while the four between become one count line,
        // leaving 9.
        assertEquals(List.of(">0711*2#", "#Connected", "<610003", "#... 4 motion events", "<609003", "<610003", "<609004",
                "<610005", "<609005"), events(log.getLog(log.getMotionZones())));
        // Without motion zones only the number filters apply.
        assertEquals(12, log.getLog("").size());
        // A zone listed as "03" is not zone 3.
        assertEquals(12, log.getLog("03").size());
    }

    @Test
    public void clientDefinitionsRoundTripAndReplaceById() {
        // A third add with the existing id a replaces that client, and the copy shows the
        // replacement ends up behind b.
        ClientDefinition.Definitions clients = new ClientDefinition.Definitions();
        clients.addClient(new ClientDefinition("a", "keyA", "Phone", 1000L));
        clients.addClient(new ClientDefinition("b", "keyB", "Tablet", 2000L));
        clients.addClient(new ClientDefinition("a", "keyA2", "Phone 2", 3000L));

        // Serializing and parsing back must keep both the count and the order.
        ClientDefinition.Definitions copy = ClientDefinition.Definitions.fromJson(clients.toJson().toString());
        assertEquals(2, copy.size());
        assertEquals("b", copy.getClient(0).getId());
        ClientDefinition a = copy.getClient(1);
        assertEquals(List.of("a", "keyA2", "Phone 2", 3000L), List.of(a.getId(), a.getKey(), a.getName(), a.getRegistered()));
        assertTrue(copy.removeClient("b"));
        assertNull(copy.getClient("b"));
        // A null JSON string yields an empty registry rather than an error.
        assertEquals(0, ClientDefinition.Definitions.fromJson(null).size());
    }

    @Test
    public void notificationEventRoundTrip() throws Exception {
        NotificationEvent event = new NotificationEvent.NullEvent();
        NotificationEvent copy = NotificationEvent.fromJson(event.toJson().toString());
        assertTrue(copy instanceof NotificationEvent.NullEvent);
        // fromJson is overloaded for String and JsonElement; the cast selects the element form.
        assertTrue(NotificationEvent.fromJson((com.google.gson.JsonElement) event.toJson()).isAn(event));
        // A NullEvent is never triggered, not even by an event equal to itself.
        assertFalse(copy.isTriggered(event));
        // The String cast selects the string overload for null.
        assertNull(NotificationEvent.fromJson((String) null));
    }
}
