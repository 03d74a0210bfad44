/*
 * Removes noise from a security log before it is shown. filterLog drops entries whose command or
 * event number is in a fixed list. filterZones then groups alternating restore/open entries of one
 * configured motion zone into runs, and filterRun shortens each run into a count line. Subclasses
 * supply the storage through getLog and the timestamped writeLog. The other writeLog overloads add
 * a type prefix and skip the alwaysFiltered numbers unless debug logging is on.
 */
package mpp.dsc.library;

import java.util.ArrayList;
import java.util.List;

import mpp.dsc.Commands;
import mpp.dsc.Events;
import mpp.library.Util;

public abstract class AbstractSecurityLog {
    /**
     * Numbers dropped when the log is read. Commands and events are checked against separate
     * lists.
     */
    private static final int[] commandFilters    = new int[] { 0, 8, 56 };
    private static final int[] eventFilters      = new int[] { 500, 510, 511, 550, 615, 616, 617, 650, 651, 653 };
    /**
     * Numbers never written at all unless Util.Log.debug is set. This list is checked for both
     * commands and events.
     */
    private static       int[] alwaysFiltered    = new int[] { 0, 500, 550 };

    /**
     * Matches on text, so an element "03" does not match the zone 3. A null list matches nothing.
     */
    private static boolean containsInt(String[] elementsList, int element) {
        if (elementsList == null) return false;

        for (String e : elementsList)
            if (String.valueOf(element).equals(e))
                return true;

        return false;
    }

    public static boolean containsZone(String zoneList, int zone) {
        if (zoneList == null) return false;

        // The regex splits on runs of spaces or on single commas. "3, 5" gives "3", "", "5", and
        // the empty piece never matches a number.
        String[] zones = zoneList.split(" +|,");
        return containsInt(zones, zone);
    }

    /**
     * Runs the number filter first, so a dropped entry can't break up a motion run. Zone grouping
     * happens only when zones is non-blank.
     */
    public static List<SecurityLogEntry> filterLog(String zones, List<SecurityLogEntry> entries) {
        List<SecurityLogEntry> filteredList = new ArrayList<>(entries.size());
        for (SecurityLogEntry sle : entries)
            if(! isFiltered(sle)) filteredList.add(sle);

        return filterZones(filteredList, zones);
    }

    /**
     * Example: a run of restore, open, restore, open, restore for zone 3 has its last open at idx
     * 3. The result keeps entry 0, adds "... 2 motion events", then keeps entries 3 and 4.
     */
    private static List<SecurityLogEntry> filterRun(List<SecurityLogEntry> run) {
        List<SecurityLogEntry> filtered = new ArrayList<>(run.size());

        // Find the last zone-open entry of the run.
        SecurityLogEntry foundZone = null;
        for (SecurityLogEntry item : run)
            if (isZoneOpen(item))
                foundZone = item;

        if (foundZone == null) {
            // Keep the run.
            filtered.addAll(run);
        } else {
            // Keep the first entry, replace the entries before the last zone open
            // with a motion count and keep the rest.
            int idx = run.indexOf(foundZone);
            filtered.add(run.get(0));
            // When idx is 1, nothing lies between the first entry and the last open, so no count
            // line is added.
            if (idx > 1) {
                filtered.add(
                        new SecurityLogEntry(
                                run.get(0).date, SecurityLogEntry.OCCURRED + "... " + (idx - 1) + " motion events"
                        )
                );
            }

            // Reuses idx as the loop start so the last open and everything after it are kept.
            for (; idx < run.size(); idx++)
                filtered.add(run.get(idx));
        }

        return filtered;
    }

    private static List<SecurityLogEntry> filterZones(List<SecurityLogEntry> entries, String zones) {
        if (zones == null || zones.trim().length() == 0) return entries;

        List<SecurityLogEntry> filtered = new ArrayList<SecurityLogEntry>();

        // Group consecutive open/restore entries of motion zones into runs. Then process each run individually.
        List<SecurityLogEntry> run = new ArrayList<SecurityLogEntry>();
        for (SecurityLogEntry entry : entries) {
            // A restored motion zone begins a run.
            if (run.size() == 0 && isMotionZoneRestored(entry, zones)) {
                run.add(entry);
                continue;
            }

            // A state change of the same motion zone keeps the run running.
            if (run.size() > 0 && isZoneStateChange(entry, run.get(run.size() - 1), zones)) {
                run.add(entry);
                continue;
            }

            // The run is broken -- process it.
            if (run.size() > 0) {
                filtered.addAll(filterRun(run));
                run.clear();
            }

            // A restored motion zone begins the next run; any other entry is kept.
            if (isMotionZoneRestored(entry, zones)) run.add(entry);
            else filtered.add(entry);
        }

        // Flushes the last run, which may still be open when the input ends. An empty run adds
        // nothing.
        filtered.addAll(filterRun(run));
        return filtered;
    }

    private static boolean isAlwaysFiltered(Commands.Command command) {
        return isFiltered(command.getCommand(), alwaysFiltered);
    }

    private static boolean isAlwaysFiltered(Events.Event event) {
        return isFiltered(event.getEvent(), alwaysFiltered);
    }

    private static boolean isFiltered(int dscNumber, int[] filterList) {
        for (int filter : filterList)
            if (dscNumber == filter)
                return true;

        return false;
    }

    private static boolean isFiltered(Commands.Command command) {
        return isFiltered(command.getCommand(), commandFilters);
    }

    private static boolean isFiltered(Events.Event event) {
        return isFiltered(event.getEvent(), eventFilters);
    }

    /**
     * Entries that are neither a command nor an event are never filtered.
     */
    public static boolean isFiltered(SecurityLogEntry entry) {
        if (entry.isDscCommand())
            return isFiltered(entry.getAsCommand());
        else if (entry.isDscEvent())
            return isFiltered(entry.getAsEvent());
        else
            return false;
    }

    /**
     * Relies on instanceof, so an entry whose getAsEvent is not a ZoneRestored just returns false.
     */
    private static boolean isMotionZoneRestored(SecurityLogEntry entry, String motionZones) {
        Events.Event event = entry.getAsEvent();
        return (event instanceof Events.ZoneRestored && containsZone(motionZones, ((Events.ZoneRestored) event).getZone()));
    }

    private static boolean isSameZone(SecurityLogEntry entry1, SecurityLogEntry entry2) {
        Events.Event event1 = entry1.getAsEvent();
        Events.Event event2 = entry2.getAsEvent();

        return (event1 instanceof Events.ZoneEvent && event2 instanceof Events.ZoneEvent &&
                (((Events.ZoneEvent) event1).getZone() == ((Events.ZoneEvent) event2).getZone()));
    }

    private static boolean isZoneOpen(SecurityLogEntry entry) {
        return (entry.getAsEvent() instanceof Events.ZoneOpen);
    }

    /**
     * entry2 is the run's last entry. The run continues only if the pair alternates: a restored
     * motion zone followed by an open of the same zone, or an open followed by a restore of a
     * motion zone with the same number.
     */
    private static boolean isZoneStateChange(SecurityLogEntry entry1, SecurityLogEntry entry2, String motionZones) {
        if (isMotionZoneRestored(entry2, motionZones)) {
            return (isZoneOpen(entry1) && isSameZone(entry1, entry2));
        }

        return (isZoneOpen(entry2) && isMotionZoneRestored(entry1, motionZones) && isSameZone(entry1, entry2));
    }

    public abstract List<SecurityLogEntry> getLog();

    /**
     * zones is a space- or comma-separated list of zone numbers. Blank or null skips run
     * collapsing but still applies the number filters.
     */
    public List<SecurityLogEntry> getLog(String zones) {
        return filterLog(zones, getLog());
    }

    public abstract int getMaxEntries();

    public abstract String getMotionZones();

    public abstract void writeLog(long timestamp, String message);

    /**
     * Timestamps with the current time. The OCCURRED prefix is the same one filterRun uses for its
     * count lines.
     */
    public void writeLog(String occurredMessage) {
        writeLog(System.currentTimeMillis(), SecurityLogEntry.OCCURRED + occurredMessage);
    }

    /**
     * Logs getDisplayableContent rather than the raw content. When debug is off, numbers in
     * alwaysFiltered are not written at all.
     */
    public void writeLog(Commands.Command command) {
        if (Util.Log.debug || ! isAlwaysFiltered(command))
            writeLog(System.currentTimeMillis(), SecurityLogEntry.COMMAND + command.getDisplayableContent());
    }

    public void writeLog(Events.Event event) {
        if (Util.Log.debug || ! isAlwaysFiltered(event))
            writeLog(System.currentTimeMillis(), SecurityLogEntry.EVENT + event.getContent());
    }
}
