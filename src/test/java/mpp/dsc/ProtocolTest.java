/*
 * Unit tests for the protocol layer, run under Robolectric. Raw text is parsed into Packet objects
 * and turned into typed Events or Commands, and commands are built and written back to text.
 * Status is then fed events and checked for the LED, zone, partition, message and label state it
 * keeps, and for the listener calls it makes. The first test also shows that a leading time stamp
 * on a packet sets the event's time. The last test covers how Status formats events with zone,
 * partition and user names.
 */
package mpp.dsc;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void framesChecksumAndTimePrefix() {
        // The expected values match the low byte of the sum of character codes. For "005" that is
        // 48+48+53 = 149 = 0x95. For the body "609005" of the packet below it is 308 = 0x134,
        // whose low byte gives the trailing "34".
        assertEquals("95", Packet.checksum("005"));
        // The packet splits into command 609, data "005" and checksum "34", and getCommand returns
        // the command as the int 609.
        Packet packet = new Packet("60900534");
        assertTrue(packet.isValid());
        assertEquals(609, packet.getCommand());
        assertEquals("005", packet.getData());
        Events.Event event = packet.getEventInstance();
        assertTrue(event instanceof Events.ZoneOpen);
        assertEquals("609: ZoneOpen Zone 5", event.toString());

        // This is the same body with the last checksum digit changed. It yields a BadChecksumEvent
        // instead of a ZoneOpen, and an InvalidCommand on the command side.
        Packet bad = new Packet("60900535");
        assertFalse(bad.isValid());
        assertFalse(new Packet("zz").isValid());
        assertTrue(bad.getEventInstance() instanceof Events.BadChecksumEvent);
        assertEquals("BadChecksumEvent : 60900535", bad.getEventInstance().toMessage());
        assertFalse(bad.getEventInstance().isValid());
        assertTrue(bad.getCommandInstance() instanceof Commands.InvalidCommand);

        // The packet splits as command "030", data "1" and checksum "C4", and the same sum holds:
        // 48+51+48+49 = 196 = 0xC4.
        Commands.Command command = new Packet("0301C4").getCommandInstance();
        assertTrue(command instanceof Commands.PartitionArmControlAway);
        assertEquals(1, ((Commands.PartitionArmControlAway) command).getPartition());

        // A 24-hour stamp must keep its hour even while the local clock shows PM.
        TimeZone zone = TimeZone.getDefault();
        // Picks a zone where the local hour is 18, so the clock shows PM. The offset is 18 minus
        // the GMT hour, e.g. GMT hour 22 gives -4. GMT hour 3 gives 15, which is above 14, so the
        // next line turns it into -9; this keeps the offset within -12..+14.
        int offset = 18 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        offset = offset > 14 ? offset - 24 : (offset < -12 ? offset + 24 : offset);
        try {
            // %+03d always writes a sign and two digits, e.g. "GMT-09:00" or "GMT+05:00".
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
            // The "13:00:00 " prefix is stripped before parsing, since the data still comes out as
            // "005".
            Packet stamped = new Packet("13:00:00 60900534");
            assertTrue(stamped.isValid());
            assertEquals("005", stamped.getData());
            Calendar calendar = Calendar.getInstance();
            // Today is read in the new default zone, so the stamp must land on this day at 13:00,
            // not at 01:00 or on another day.
            int today = calendar.get(Calendar.DAY_OF_YEAR);
            calendar.setTimeInMillis(stamped.getTime());
            assertEquals(13, calendar.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, calendar.get(Calendar.MINUTE));
            assertEquals(today, calendar.get(Calendar.DAY_OF_YEAR));
            assertEquals(stamped.getTime(), stamped.getEventInstance().getTime());
        } finally {
            // Restores the default zone so later tests do not run in the shifted zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void commandsToAndFromText() throws Exception {
        // A bare command code with no data part gives null data, not an empty string.
        assertNull(Commands.newCommandInstance("001").getData());

        // Unknown code 999 gives an invalid UnknownCommand that keeps the rest, "x", as its data.
        Commands.Command unknown = Commands.newCommandInstance("999x");
        assertFalse(unknown.isValid());
        assertEquals("999: UnknownCommand  with data 'x'", unknown.toString());

        // Round trip: the content of a CommandOutputControl parses back into the same type with
        // the same partition and output.
        Commands.CommandOutputControl output = (Commands.CommandOutputControl) Commands.newCommandInstance(new Commands.CommandOutputControl(2, 3).getContent());
        assertEquals(2, output.getPartition());
        assertEquals(3, output.getOutput());

        // Content is "071" + partition digit + keys cut to six characters: "071" + "3" + "123456".
        Commands.KeyStrokes keys = new Commands.KeyStrokes(3, "12345678");
        assertEquals("0713123456", keys.getContent());
        keys.setPartition(2);
        assertEquals("0712123456", keys.getContent());
        // Partition 12 is not kept; afterwards getPartition reports 1.
        keys.setPartition(12);
        assertEquals(1, keys.getPartition());

        // Codes longer than six characters are cut to six, so "1234567" becomes "123456". The
        // displayable content and toString show six asterisks in its place.
        Commands.PartitionDisarmControlWithCode disarm = new Commands.PartitionDisarmControlWithCode(1, "1234567");
        assertEquals("123456", disarm.getCode());
        assertEquals("0401123456", disarm.getContent());
        assertEquals("0401******", disarm.getDisplayableContent());
        assertEquals("040: PartitionDisarmControlWithCode  Partition 1 Code ******", disarm.toString());

        // The password is cut to ten characters, "secretpassword" → "secretpass", and is masked
        // with six asterisks whatever its length. CodeSend likewise keeps six digits.
        Commands.NetworkLogin login = new Commands.NetworkLogin("secretpassword");
        assertEquals("005secretpass", login.getContent());
        assertEquals("005******", login.getDisplayableContent());
        assertEquals("200123456", new Commands.CodeSend("12345678").getContent());
        assertEquals("200******", new Commands.CodeSend("12345678").getDisplayableContent());

        // formatCommand takes partition names by number minus one, so partition 2 → "Garage"; a
        // null third argument is accepted.
        assertEquals("PartitionArmControlStay:  Partition Garage",
                Status.formatCommand(new Commands.PartitionArmControlStay(2), new String[]{"Home", "Garage"}, null));

        Calendar calendar = Calendar.getInstance();
        // Sets 2021-03-04 21:05 local time. The content is "010" + "2105" (hhmm) + "03"
        // (Calendar.MARCH plus one) + "04" + "21" (two-digit year).
        calendar.set(2021, Calendar.MARCH, 4, 21, 5);
        assertEquals("0102105030421", new Commands.SetDateAndTime(calendar.getTimeInMillis()).getContent());
    }

    @Test
    public void eventsUpdateStatus() {
        // Zone names have an empty third entry; partition 1 is "Home" and partition 2 is "Shop".
        Status status = new Status("Front,Back,,Garage", "Home,Shop");
        final List<String> calls = new ArrayList<>();
        // The proxy answers hashCode and equals itself so Status can hold and compare it. It
        // records every other call as the method name plus the second argument when there is one,
        // e.g. "zoneChanged2".
        status.addListener((Status.StatusListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Status.StatusListener.class},
                (proxy, method, args) -> method.getName().equals("hashCode") ? 0 : method.getName().equals("equals") ? proxy == args[0]
                        : calls.add(method.getName() + (args.length > 1 ? args[1] : ""))));

        // Data 05 turns Rdy and Mem ON and Arm OFF; the AC LED is not set by this event and stays
        // UNKNOWN.
        status.processEvent(Events.newEventInstance("51005"));
        assertEquals(Status.LedState.ON, status.getLed(Status.Leds.Rdy.ordinal()).getState());
        assertEquals(Status.LedState.OFF, status.getLed(Status.Leds.Arm.ordinal()).getState());
        assertEquals(Status.LedState.ON, status.getLed(Status.Leds.Mem.ordinal()).getState());
        assertEquals(Status.LedState.UNKNOWN, status.getLed(Status.Leds.AC.ordinal()).getState());
        // The 511 event marks Arm FLASHING while Rdy keeps the ON from the 510 event. "51100" then
        // clears the flash and Arm reads OFF.
        status.processEvent(Events.newEventInstance("51102"));
        assertEquals(Status.LedState.FLASHING, status.getLed(Status.Leds.Arm.ordinal()).getState());
        assertEquals(Status.LedState.ON, status.getLed(Status.Leds.Rdy.ordinal()).getState());
        status.processEvent(Events.newEventInstance("51100"));
        assertEquals(Status.LedState.OFF, status.getLed(Status.Leds.Arm.ordinal()).getState());
        // Each of the three LED events fires one ledsChanged.
        assertEquals("[ledsChanged, ledsChanged, ledsChanged]", calls.toString());

        calls.clear();
        // Opening stamps a changed time and restoring stamps a restored time no earlier; zone 3
        // got no event and stays UNKNOWN.
        status.processEvent(Events.newEventInstance("609002"));
        assertEquals(Status.ZoneState.OPEN, status.getZone(2).getState());
        assertTrue(status.getZone(2).getChanged() > 0);
        status.processEvent(Events.newEventInstance("610002"));
        assertEquals(Status.ZoneState.OK, status.getZone(2).getState());
        assertTrue(status.getZone(2).getRestored() >= status.getZone(2).getChanged());
        assertEquals(Status.ZoneState.UNKNOWN, status.getZone(3).getState());
        // The 601 data puts the partition digit before the zone: "6011004" → partition 1, zone
        // 004. The alarm makes the zone flash but leaves the partition status UNKNOWN.
        status.processEvent(Events.newEventInstance("6011004"));
        assertEquals(Status.ZoneState.ALARM, status.getZone(4).getState());
        assertTrue(status.getZone(4).isFlashing());
        assertEquals("UNKNOWN", status.getPartition(1).getStatus());
        assertEquals("[zoneChanged2, zoneChanged2, zoneChanged4]", calls.toString());

        calls.clear();
        // "65212" is partition 1 with mode 2, shown as "Armed: Away, No Delay".
        status.processEvent(Events.newEventInstance("6501"));
        assertEquals("Ready", status.getPartition(1).getStatus());
        status.processEvent(Events.newEventInstance("65212"));
        assertEquals("Armed: Away, No Delay", status.getPartition(1).getStatus());
        assertTrue(status.getPartition(1).isArmed());
        // Alarm keeps the armed flag; only the disarm event clears both armed and alarm.
        status.processEvent(Events.newEventInstance("6541"));
        assertEquals("InAlarm", status.getPartition(1).getStatus());
        assertTrue(status.getPartition(1).isAlarm());
        assertTrue(status.getPartition(1).isArmed());
        status.processEvent(Events.newEventInstance("6551"));
        assertEquals("Disarmed", status.getPartition(1).getStatus());
        assertFalse(status.getPartition(1).isArmed());
        assertFalse(status.getPartition(1).isAlarm());
        status.processEvent(Events.newEventInstance("8402"));
        assertEquals(Status.TroubleState.ON, status.getPartition(2).getTrouble());
        status.processEvent(Events.newEventInstance("8412"));
        assertEquals(Status.TroubleState.OFF, status.getPartition(2).getTrouble());
        // Arming is followed by playBeeps with 1 and the alarm by playBeeps with 5; the 840/841
        // trouble events fire only partitionChanged for partition 2.
        assertEquals("[partitionChanged1, partitionChanged1, playBeeps1, partitionChanged1, playBeeps5, partitionChanged1,"
                + " partitionChanged2, partitionChanged2]", calls.toString());

        // "849" with data 03 turns the AC LED ON and fills message slot 0. Data 00 sets the LED
        // OFF and clears the slot to null.
        status.processEvent(Events.newEventInstance("84903"));
        assertEquals(Status.LedState.ON, status.getLed(Status.Leds.AC.ordinal()).getState());
        assertEquals("Service is Required, AC Power Lost", status.getMessage(0));
        status.processEvent(Events.newEventInstance("84900"));
        assertEquals(Status.LedState.OFF, status.getLed(Status.Leds.AC.ordinal()).getState());
        assertNull(status.getMessage(0));
        // From "90110005Hello world" only "Hello" ends up in message slot 1.
        status.processEvent(Events.newEventInstance("90110005Hello world"));
        assertEquals("Hello", status.getMessage(1));

        // The label is built with createInstance, written to text and parsed again. The next line
        // passes an instance directly, and 102 names partition 2, not a zone.
        status.processEvent(Events.newEventInstance(Events.BroadcastLabels.createInstance(3, "Kitchen").getContent()));
        status.processEvent(Events.BroadcastLabels.createInstance(102, "Shop floor"));
        assertEquals("Kitchen", status.getZone(3).getName());
        // Zone JSON from toJson builds a Zone with the same name.
        assertEquals("Kitchen", new Status.Zone(status.getZone(3).toJson()).getName());
        assertEquals("Shop floor", status.getPartition(2).getName());
        assertArrayEquals(new String[]{"Home", "Shop floor"}, status.getPartitionNames());

        long now = System.currentTimeMillis();
        // Each zone takes four hex characters after "615": 0 → "0000" and -1 → "ffff". Sixty
        // seconds ago gives "f3ff", which read low byte first is 0xfff3, 12 below 0xffff; 12 × 5 s
        // = 60 s. On processing, "0000" maps to now minus 0xffff × 5 s and "ffff" to now; the 2000
        // ms tolerance covers time passing between now and processing.
        Events.ZoneTimerDump timers = Events.ZoneTimerDump.createInstance(new long[]{now - 60000, 0, -1});
        assertEquals("615f3ff0000ffff", timers.getContent());
        assertEquals("ZoneTimerDump 60 - 0", Events.newEventInstance(timers.getContent()).toMessage());
        status.processEvent(Events.newEventInstance(timers.getContent()));
        assertEquals(now - 60000, status.getZoneRestored(1), 2000);
        assertEquals(now - 0xffff * 5 * 1000L, status.getZoneRestored(2), 2000);
        assertEquals(now, status.getZoneRestored(3), 2000);
    }

    @Test
    public void formatEventWithNames() {
        String[] partitions = {"Home", "Shop"};
        String[] zones = {"Front", "Back"};
        // The malformed "bad" entry is dropped, leaving two users.
        Status.UserMap users = Status.createUserMap("0040=Alice, bad, 0041=Bob");
        assertEquals(2, users.size());
        // Zone names are looked up by number minus one; zone 9 has no name, so "Zone 9" is shown.
        assertEquals("Back - ZoneOpen", Status.formatEvent(Events.newEventInstance("609002"), partitions, zones, users));
        assertEquals("Zone 9 - ZoneOpen", Status.formatEvent(Events.newEventInstance("609009"), partitions, zones, users));
        // Zone alarms are prefixed with the partition name, here partition 2 → "Shop/".
        assertEquals("Shop/Front - ZoneAlarm", Status.formatEvent(Events.newEventInstance("6012001"), partitions, zones, users));
        // User 0042 is not in the map, so its number is shown; a null map also shows the number.
        assertEquals("Shop/0042 - UserOpening", Status.formatEvent(Events.newEventInstance("75020042"), partitions, zones, users));
        assertEquals("Home/0040 - UserClosing", Status.formatEvent(Events.newEventInstance("70010040"), partitions, zones, null));
        assertEquals("Partition 3 - PartitionReady", Status.formatEvent(Events.newEventInstance("6503"), partitions, zones, users));
        // An event with no zone or partition shows its type and raw data.
        assertEquals("KeypadLedState 05", Status.formatEvent(Events.newEventInstance("51005"), partitions, zones, users));

        // Without a user string the map is empty; the three-argument constructor parses one, and
        // format then shows "Alice".
        assertEquals(0, new Status("Front,Back", "Home,Shop").getUserMap().length);
        Status status = new Status("Front,Back", "Home,Shop", "0040=Alice");
        assertEquals("Home/Alice - UserClosing", status.format(Events.newEventInstance("70010040")));
    }
}
