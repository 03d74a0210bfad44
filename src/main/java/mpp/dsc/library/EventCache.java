/*
 * Keeps the most recent panel event for each zone, partition, keypad LED, trouble, chime and AC
 * state, so the current picture can be replayed or printed on demand. cacheEvent routes each
 * incoming event by its type into fixed slots sized from the partition and zone label arrays given
 * at construction. getStatusEvents turns those slots back into an event list, while
 * getStatusString renders LEDs, partitions and zones as text. Labels are delegated to a
 * LabelCache, and zone restore times live in a parallel array of milliseconds.
 */
package mpp.dsc.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mpp.dsc.Events;
import mpp.dsc.Status;
import mpp.library.Util;

class EventCache {
  /**
   * Shared placeholder added to status events in place of a trouble status that was never received
   * or has expired.
   */
  private static Events.TroubleStatus noTrouble =
      (Events.TroubleStatus) Events.newEventInstance(Events.TroubleStatus.class, "00");

  private Events.KeypadLedFlash keypadLedFlash;
  /**
   * Starts with a default instance and is only ever replaced by a non-null event, so
   * getStatusEvents always includes a keypad LED state.
   */
  private Events.KeypadLedState keypadLedState = new Events.KeypadLedState();
  /**
   * Slot i holds the LEDStatus event whose 1-based LED number is i + 1.
   */
  private Events.LEDStatus[] keypadLedStates = new Events.LEDStatus[Status.Leds.values().length];
  private LabelCache labelCache;
  private Events.PartitionEvent chimes = null; // Null means 'Unknown'
  private Events.PanelEvent acTrouble = null; // Null means 'Unknown'

  private Events.PartitionStatusEvent[] partitionStatus;
  private Events.PartitionEvent[] partitionTroubles;
  private Events.TroubleStatus troubles = null;
  private Events.Event[] zones;
  /**
   * Per zone, 0 means open and any other value is the time it was restored in epoch milliseconds;
   * a ZoneTimerDump replaces the whole array.
   */
  private long[] zoneRestores;
  private Events.Event version;

  /**
   * Array sizes come from the label arrays, so partition and zone counts are fixed for the cache's
   * lifetime; the version event is only built when a version string is given.
   */
  EventCache(final String[] partitions, final String[] zones, final Status.UserMap userMap, final String version) {

    this.labelCache = new LabelCache(partitions, zones, userMap);
    this.zones = new Events.Event[zones.length];
    this.zoneRestores = new long[zones.length];
    this.partitionStatus = new Events.PartitionStatusEvent[partitions.length];
    this.partitionTroubles = new Events.PartitionEvent[partitions.length];
    if (version != null) {
      this.version = Events.SoftwareVersion.createInstance(version);
    }
  }

  /**
   * Each entry is the partition label, plus ": " and the status display name once a status is
   * cached, plus " - " and the trouble name unless the stored trouble is absent or a restore.
   * Indexes follow the label array, so it is assumed no longer than the status arrays.
   */
  private String[] getPartitionStatus() {
    String[] labels = labelCache.getPartitionLabels();
    String[] result = new String[labels.length];

    for (int index = 0; index < result.length; index++) {
      result[index] = labels[index];

      if (partitionStatus[index] != null) {
        result[index] =
            result[index] + ": "
                + partitionStatus[index].getDisplayName()
                + (partitionTroubles[index] == null || partitionTroubles[index] instanceof Events.PartitionTroubleRestore
                    ? "" : " - " + partitionTroubles[index].getName());
      }
    }
    return result;
  }

  /**
   * Zone numbers are 1-based, so index 2 reads the label of zone 3; zones whose label marks them
   * hidden are left out entirely.
   */
  private String[] getZoneStatus() {
    ArrayList<String> result = new ArrayList<String>();

    for (int index = 0; index < zones.length; index++) {
      String label = labelCache.getZoneLabel(index + 1);
      if (!Status.Zone.isHidden(label)) {
        if (zones[index] != null) {
          label = label + ": "
              + (zones[index] instanceof Events.ZoneOpen || zones[index] instanceof Events.ZoneRestored
              ? "" : zones[index].getName() + " ")
              + (zoneRestores[index] == 0 ? "Open" : "Closed since " + Util.formatDateTime(zoneRestores[index]));
        }
        result.add(label);
      }
    }
    return result.toArray(new String[]{});
  }

  /**
   * Returns true when the event was stored or is a type this cache ignores, and false when its
   * zone or partition number is beyond the configured count, or for a ZoneTimerDump.
   */
  boolean cacheEvent(final Events.Event event) {
    if (event instanceof Events.BroadcastLabels) {
      return labelCache.cacheLabel((Events.BroadcastLabels) event);
    }

    if (event instanceof Events.ZoneOpen || event instanceof Events.ZoneRestored) {
      Events.ZoneEvent zoneEvent = (Events.ZoneEvent) event;
      // Event numbers are 1-based; only the upper bound is checked against the array length.
      int index = zoneEvent.getZone() - 1;

      if (index < zones.length) {
        zones[index] = event;
        // An open clears the restore time to 0, and a restore stamps the current time.
        zoneRestores[index] = event instanceof Events.ZoneOpen ? 0 : System.currentTimeMillis();
        return true;
      }
    } else if (event instanceof Events.PartitionStatusEvent) {
      Events.PartitionStatusEvent partitionEvent = (Events.PartitionStatusEvent) event;
      int index = partitionEvent.getPartition() - 1;

      if (index < partitionStatus.length) {
        partitionStatus[index] = partitionEvent;
        return true;
      }
    } else if (event instanceof Events.PartitionTrouble) {
      Events.PartitionEvent partitionEvent = (Events.PartitionEvent) event;
      int index = partitionEvent.getPartition() - 1;

      if (index < partitionStatus.length) {
        partitionTroubles[index] = partitionEvent;
        return true;
      }
    } else if (event instanceof Events.PartitionTroubleRestore) {
      Events.PartitionEvent partitionEvent = (Events.PartitionEvent) event;
      int index = partitionEvent.getPartition() - 1;

      if (index < partitionStatus.length) {
        partitionTroubles[index] = partitionEvent;
        return true;
      }
    } else if (event instanceof Events.KeypadLedState) {
      keypadLedState = (Events.KeypadLedState) event;
      return true;
    } else if (event instanceof Events.KeypadLedFlash) {
      keypadLedFlash = (Events.KeypadLedFlash) event;
      return true;
    } else if (event instanceof Events.TroubleStatus) {
      troubles = (Events.TroubleStatus) event;
      return true;
    } else if (event instanceof Events.ChimeDisabled || event instanceof Events.ChimeEnabled) {
      Events.PartitionEvent chimeState = (Events.PartitionEvent) event;

      // Only partition 1 chime state is kept, yet every chime event reports as handled.
      if (chimeState.getPartition() == 1) {
        chimes = chimeState;
      }
      return true;
    } else if (event instanceof Events.PanelACTrouble) {
      acTrouble = (Events.PanelACTrouble) event;
      return true;
    } else if (event instanceof Events.PanelACRestore) {
      acTrouble = (Events.PanelACRestore) event;
      return true;
    } else if (event instanceof Events.LEDStatus) {
      Events.LEDStatus status = (Events.LEDStatus) event;
      int index = status.getNumber();

      // LED numbers are 1-based, so LED 1 fills slot 0.
      keypadLedStates[index - 1] = status;
      return true;
    } else if (event instanceof Events.ZoneTimerDump) {
      Events.ZoneTimerDump dump = (Events.ZoneTimerDump) event;
      // Adopts the dump's array as is, so its length becomes the restore array length and the
      // method falls through to return false.
      zoneRestores = dump.getRestoredTimes();
    } else {
      // Unrecognised event types are accepted without being stored.
      return true;
    }
    return false;
  }

  Events.Event[] getLabelEvents() {
    return labelCache.getLabelEvents();
  }

  int getNumberOfPartitions() {
    return partitionStatus == null ? 0 : partitionStatus.length;
  }

  int getNumberOfZones() {
    return zones == null ? 0 : zones.length;
  }

  /**
   * Layers LED state in order, per-LED status first, then the state bitmask, then flashing, then
   * the chime and AC overrides; each later step overwrites the earlier ones.
   */
  Status.LedStatus[] getPanelLeds() {
    Status.LedStatus[] states = Status.createLeds();

    for (int index = 0; index < keypadLedStates.length; index++) {
      if (states[index] != null) {
        states[index].setState(keypadLedStates[index] == null ? Status.LedState.OFF : keypadLedStates[index].getState());
      }
    }
    if (keypadLedState != null) {
      Status.setLedStates(states, keypadLedState.getLedStates());
    }
    if (keypadLedFlash != null) {
      Status.setLedsFlashing(states, keypadLedFlash.getLedStates());
    }

    // Override the chimes state if it's ever received
    if (chimes != null) {
      states[Status.Leds.Ch.ordinal()].setState(
          chimes instanceof Events.ChimeDisabled
              ? Status.LedState.OFF : Status.LedState.ON);
    }
    // Override the AC trouble state if it's ever received
    if (acTrouble != null) {
      states[Status.Leds.AC.ordinal()].setState(
          acTrouble instanceof Events.PanelACTrouble
              ? Status.LedState.ON : Status.LedState.OFF);
    }
    return states;
  }

  String[] getPartitionLabels() {
    return labelCache.getPartitionLabels();
  }

  /**
   * Order is version first, then zones, partitions, partition troubles, LED statuses, trouble,
   * chime, AC, keypad state and flash, and a restore dump last. Slots never filled stay null in
   * the result; FanoutClient.send(Event[]) skips null entries.
   */
  Events.Event[] getStatusEvents() {
    final List<Events.Event> events = new ArrayList<Events.Event>();

    if (version != null) {
      events.add(version);
    }
    Collections.addAll(events, zones);
    Collections.addAll(events, partitionStatus);
    Collections.addAll(events, partitionTroubles);
    Collections.addAll(events, keypadLedStates);
    if (troubles != null && !troubles.isExpired()) {
      events.add(troubles);
    } else {
      events.add(noTrouble);
    }
    if (chimes != null) {
      events.add(chimes);
    }
    if (acTrouble != null) {
      events.add((Events.Event) acTrouble);
    }
    if (keypadLedState != null) {
      events.add(keypadLedState);
    }
    if (keypadLedFlash != null) {
      events.add(keypadLedFlash);
    }
    // The restore times travel as one ZoneTimerDump built from the current array.
    events.add(getZoneRestores());
    return events.toArray(new Events.Event[]{});
  }

  /**
   * Lit LEDs are listed by name and flashing ones are wrapped in asterisks, such as "*AC* Ready ";
   * backlight LEDs are skipped, and the whole LED line is omitted when nothing is lit.
   */
  String getStatusString() {
    StringBuilder status = new StringBuilder();
    Status.LedStatus[] leds = getPanelLeds();
    StringBuilder list = new StringBuilder();

    for (Status.LedStatus led : leds) {
      if (led != null && !led.isBacklight()) {
        if (led.isFlashing()) {
          list.append("*").append(led.getName()).append("* ");
        } else if (led.getState() == Status.LedState.ON) {
          list.append(led.getName()).append(" ");
        }
      }
    }
    if (list.length() > 0) {
      status.append("\nPanel LEDs: ")
          .append(list.toString())
          .append("\n");
    }
    status.append("\nPartitions\n");
    for (String partition : getPartitionStatus()) {
      status.append("    ")
          .append(partition)
          .append("\n");
    }
    status.append("\nZones\n");
    for (String zone : getZoneStatus()) {
      status.append("    ")
          .append(zone)
          .append("\n");
    }
    return status.toString();
  }

  Status.UserMap getUserMap() {
    return labelCache.getUserMap();
  }

  String[] getZoneLabels() {
    return labelCache.getZoneLabels();
  }

  /**
   * Wraps the current restore array, so the dump reflects the latest opens, restores or adopted
   * dump.
   */
  Events.ZoneTimerDump getZoneRestores() {
    return Events.ZoneTimerDump.createInstance(zoneRestores);
  }

  boolean hasChimeState() {
    return chimes != null;
  }
}
