package mpp.dsc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mpp.library.UserLog;
import mpp.library.Util;

/**
 * This class represents the various states that can be active for a given connection and logic controller
 */
public class Status {

	/**
	 * This enum holds the names of the panel LEDs. Index 0 is unused; the panel LEDs start at index 1.
	 */
	public enum Leds {
		/**
		 * Ordinal order is load-bearing: the ordinal is the array index in createLeds, and
		 * ordinals 1..8 match bits 0..7 in setLedStates and setLedsFlashing. Reordering or
		 * inserting constants shifts which LED a panel bit drives.
		 */
		unknown,
		Rdy,
		Arm,
		Mem,
		Byp,
		Tbl,
		Pgm,
		Fire,
		Backlight,
		AC,
		Ch
	}

	/**
	 * The current state of an LED, LEDs can be off, on, flashing or unknown.
	 */
	public enum LedState {
		OFF,
		ON,
		FLASHING,
		UNKNOWN
	}
	
	/**
	 * Listener used to track changes to partitions, zones and LEDs
	 */
	public interface StatusListener {
		/**
		 * Called when an indexed LED changes state
		 * 
		 * @param status The new status instance whose LED has changed
		 * @param index is the index in the LED array
		 */
		void ledChanged(Status status, int index);

		/**
		 * Called when a sequence of LEDs change state
		 * 
		 * @param status The new status instance whose LEDs have changed
		 */
		void ledsChanged(Status status);

		/**
		 * Called when one of the LCD messages changes
		 *
		 * @param status The new status instance whose message has changed
		 * @param index is the index of the message line
		 */
		void messageChanged(Status status, int index);
		
		/**
		 * Called when partition status changes
		 * 
		 * @param status The new status instance that contains a partition that has changed
		 * @param index is the number of the partition, starting at 1
		 */
		void partitionChanged(Status status, int index);

		/**
		 * Called to play a series of beeps
		 * 
		 * @param status The new status instance whose beeps are playing
		 * @param beeps value passed on from the panel
		 */
		void playBeeps(Status status, int beeps);
		
		/**
		 * Called to play a buzz
		 * 
		 * @param status The new status instance whose buzz is playing
		 * @param duration value passed on from the panel
		 */
		void playBuzz(Status status, int duration);
		
		/**
		 * Called to switch a solid tone on or off
		 * 
		 * @param status The new status instance whose tone is playing
		 * @param on whether the tone is on
		 */
		void playTone(Status status, boolean on);
		
		/**
		 * Called to play two tones
		 * 
		 * @param status The new status instance whose tones are playing
		 * @param beeps first value
		 * @param interval second value
		 */
		void playTones(Status status, int beeps, int interval);

		/**
		 * Called when zone status changes
		 * 
		 * @param status The new status instance that contains a zone that has changed
		 * @param index is the number of the zone, starting at 1
		 */
		void zoneChanged(Status status, int index);
	}

	/**
	 * The current state of a partition trouble condition, partitions can be normal (or in other words not in trouble),
	 * in trouble or their state is unknown.
	 */
	public enum TroubleState {
		ON,
		OFF,
		UNKNOWN
	}

	/**
	 * The current state of a zone, which can be alarmed, faulted, in tamper, open, or ok
	 */
	public enum ZoneState {
		ALARM,
		FAULT,
		OK,
		OPEN,
		TAMPER,
		UNKNOWN
	}

	/**
	 * This class represents the status of a single panel LED.
	 */
	public static class LedStatus implements Serializable {

		private static final long serialVersionUID = 1L;
		private boolean flashing = false;
		private LedState state = LedState.UNKNOWN;

		private final Leds name;

		/**
		 * Construct a new LED status for the given LED
		 * 
		 * @param name of the LED
		 */
		public LedStatus(Leds name) {
			this.name = name;
		}

		/**
		 * Construct a new LED status object from its JSON representation
		 * 
		 * @param node JSON object of the LED
		 */
		public LedStatus(JsonObject node) {
			// Missing keys fall back to defaults. A value that is not an enum constant name makes
			// valueOf throw IllegalArgumentException.
			flashing = Util.get(node, Json.Flashing.toString(), false);
			name = Leds.valueOf(Util.get(node, Json.Name.toString(), Leds.unknown.toString()));
			state = LedState.valueOf(Util.get(node, Json.Status.toString(), state.toString()));
		}

		/**
		 * Get the name of this LED
		 * 
		 * @return the LED name
		 */
		public Leds getName() {
			return name;
		}

		/**
		 * Get the state of this LED, If it is flashing we just report the flashing state
		 * 
		 * @return state
		 */
		public LedState getState() {
			// Flashing takes precedence over the stored steady state.
			return flashing ? LedState.FLASHING : state;
		}

		/**
		 * Returns true if this is the backlight
		 * 
		 * @return true if this is the back light
		 */
		public boolean isBacklight() {
			return name == Leds.Backlight;
		}

		public final boolean isFlashing() {
			return flashing;
		}

		/**
		 * Set the state of an LED, based on the passed in value
		 * 
		 * @param state will be set for the LED
		 */
		public final void setState(LedState state) {
			// FLASHING only raises the flag and keeps the previous steady state. When flashing is
			// later cleared, getState falls back to that ON, OFF or UNKNOWN value.
			flashing = (state == LedState.FLASHING);
			if (state != LedState.FLASHING) {
				this.state = state;
			}
		}

		/**
		 * Convert this state information into a JSON object
		 * 
		 * @return json object
		 */
		public JsonObject toJson() {
			JsonObject node = new JsonObject();

			node.addProperty(Json.Flashing.toString(), flashing);
			node.addProperty(Json.Name.toString(), name.toString());
			node.addProperty(Json.Status.toString(), state.toString());

			return node;
		}

		@Override
		public String toString() {
			return name + " " + (flashing ? LedState.FLASHING : state);
		}
	}

/**
	 * This class represents the state of an individual partition
	 */
	public static class Partition implements Serializable {
		private static final long serialVersionUID = 1L;

		private boolean alarm;

		private boolean armed;
		private String name;
		private final int number;
		private String status = UNKNOWN;
		private boolean used = false;
		private TroubleState trouble = TroubleState.UNKNOWN;

		/**
		 * Used to deserialize a partition
		 *
		 * @param node is the JSON subtree that represents the partition JSON
		 */
		public Partition(JsonObject node) {
			// Only name, status, number and trouble are read. Armed and alarm start false, and a
			// partition loaded from JSON always counts as used.
			name = Util.get(node, Json.Name.toString());
			status = Util.get(node, Json.Status.toString(), UNKNOWN);
			number = Util.get(node, Json.Number.toString(), 0);
			trouble = TroubleState.valueOf(Util.get(node, Json.Trouble.toString(), trouble.toString()));
			used = true;
		}

		private Partition(String name, int number) {
			this.number = number;
			this.name = (name == null ? "Partition " + number : name);
		}

		public final String getName() {
			return name;
		}

		/**
		 * Returns which partition number this data represents, starting at 1
		 *
		 * @return number if the partition number
		 */
		public int getNumber() {
			return number;
		}

		/**
		 * Get the latest status message for this partition.
		 *
		 * @return the latest message
		 */
		public String getStatus() {
			return status;
		}
		
		/**
		 * Return the trouble state of this partition.
		 * 
		 * @return trouble state
		 */
		public TroubleState getTrouble() {
			return trouble;
		}

		/**
		 * Return whether the partition is in alarm.
		 *
		 * @return if partition is in alarm
		 */
		public boolean isAlarm() {
			return alarm;
		}

		/**
		 * Return whether the partition is armed
		 *
		 * @return true if armed 
		 */
		public boolean isArmed() {
			return armed;
		}

		/**
		 * Returns whether this partition is used.
		 *
		 * @return Returns true if this is a configured partition.
		 */
		public boolean isUsed() {
			return used;
		}

		/**
		 * Return this object as JSON.
		 *
		 * @return JSON node
		 */
		public JsonObject toJson() {
			JsonObject node = new JsonObject();

			node.addProperty(Json.Name.toString(), name);
			node.addProperty(Json.Status.toString(), status);
			node.addProperty(Json.Number.toString(), number);
			node.addProperty(Json.Trouble.toString(), trouble.toString());

			return node;
		}
	
		/**
		 * Return a pretty formatted string.
		 *
		 * @return output string
		 */
		@Override
		public String toString() {
			return getName() + " " + getStatus() + " " + getTrouble();
		}
	}
	
	/**
	 * This class contains all the relevant data about a zone.
	 */
	public static class Zone implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * -1 means "not set since creation or the last setUnknown"; both are wall-clock
		 * milliseconds otherwise.
		 */
		private long restored = -1L;
		private long changed = -1L;

		private String name;
		private final int number;
		private boolean open;
		private boolean alarm;
		private boolean tamper;
		private boolean fault;
		private boolean motion;
		private boolean used;

		/**
		 * Used to read a zone from JSON
		 *
		 * @param node The JSON node for a particular zone
		 */
		public Zone(JsonObject node) {
			name = Util.get(node, Json.Name.toString());
			number = Util.get(node, Json.Number.toString(), 0);
			open = Util.get(node, Json.Open.toString(), false);
			alarm = Util.get(node, Json.Alarm.toString(), false);
			tamper = Util.get(node, Json.Tamper.toString(), false);
			fault = Util.get(node, Json.Fault.toString(), false);
			motion = Util.get(node, Json.Motion.toString(), false);

			// Missing timestamps stay -1, which keeps getState at UNKNOWN until a flag or time
			// arrives.
			restored = Util.get(node, Json.Restored.toString(), -1L);
			changed = Util.get(node, Json.Changed.toString(), -1L);
			used = true;
		}

		public Zone(String name, int number) {
			this.number = number;
			setName(name);
		}

		/**
		 * Record the time the zone became ok again, or the time it first left the ok state.
		 */
		private void checkRestored() {
			// Stamps only the edges between ok and not-ok, so repeated updates on one side keep
			// the first time. restored moves only when it is unset or not newer than changed.
			// changed moves only when it is unset or not newer than restored. Example: with
			// changed=100 and restored=200, opening at 300 sets changed=300. A fault at 350 leaves
			// it at 300 because 300 > 200. Clearing everything at 400 sets restored=400.
			if (!alarm && !open && !tamper && !fault) {
				if (restored == -1 || restored <= changed) {
					restored = System.currentTimeMillis();
				}
			}
			else {
				if (changed == -1 || changed <= restored) {
					changed = System.currentTimeMillis();
				}
			}
		}

		public static boolean isHidden(String name) {
			// A leading '*' after trimming marks the zone hidden; getState then always reports
			// UNKNOWN.
			return name != null && name.trim().startsWith("*");
		}

		/**
		 * Get the time this zone last changed if it is not ok
		 * 
		 * @return time last it became non-ok
		 */
		public long getChanged() {
			return changed;
		}

		/**
		 * Get the name of the zone
		 * 
		 * @return the zone name
		 */
		public String getName() {
			return name;
		}

		/**
		 * Returns which zone number this data represents, starting at 1
		 * 
		 * @return the zone number
		 */
		public int getNumber() {
			return number;
		}

		public long getRestored() {
			return restored;
		}

		/**
		 * Get the current zone state which is the first to be true
		 * 
		 * @return State of the zone
		 */
		public ZoneState getState() {
			// Priority order matters when several flags are set: hidden, then alarm, open, tamper,
			// fault. UNKNOWN is also returned when neither timestamp has been set since
			// construction or setUnknown, which is how a never-reported zone differs from OK.
			if (isHidden()) {
				return ZoneState.UNKNOWN;
			}
			else if (alarm) {
				return ZoneState.ALARM;
			}
			else if (open) {
				return ZoneState.OPEN;
			}
			else if (tamper) {
				return ZoneState.TAMPER;
			}
			else if (fault) {
				return ZoneState.FAULT;
			}
			else if (changed == -1 && restored == -1) {
				return ZoneState.UNKNOWN;
			}
			else {
				return ZoneState.OK; 
			}
		}

		public boolean isFlashing() {
			// Open alone does not flash; only alarm, fault or tamper do.
			return alarm || fault || tamper;
		}

		public boolean isHidden() {
			return isHidden(name);
		}

		public boolean isMotion() {
			return motion;
		}

		/**
		 * Return whether this zone is in an OK state or not. This is when there are no
		 * open, alarm, tamper, fault and has recently been reported at least once
		 * 
		 * @return true if OK
		 */
		public boolean isOk() {
			return getState() == ZoneState.OK;
		}

		/**
		 * Returns whether this zone is used.
		 *
		 * @return Returns true if this is a configured zone.
		 */
		public boolean isUsed() {
			return used;
		}

		/**
		 * Set the name of the zone, or a default name if none is given
		 * 
		 * @param value name of the zone
		 */
		public void setName(String value) {
			// A null name gives "Zone n" using this zone's 1-based number. Other names are
			// trimmed.
			name = value == null ? "Zone " + number : value.trim();
		}

		/**
		 * Clear any fields indicating the status of the zone.
		 */
		void setUnknown() {
			// Name, motion and used are kept; only the status fields and timestamps reset, so
			// getState returns UNKNOWN afterwards.
			changed = -1;
			restored = -1;
			alarm = false;
			open = false;
			tamper = false;
			fault = false;
		}

		/**
		 * Write this object as JSON.
		 *
		 * @return JSON node
		 */
		public JsonObject toJson() {
			JsonObject node = new JsonObject();

			node.addProperty(Json.Name.toString(), name);
			node.addProperty(Json.Number.toString(), number);
			node.addProperty(Json.Open.toString(), open);
			node.addProperty(Json.Alarm.toString(), alarm);
			node.addProperty(Json.Tamper.toString(), tamper);
			node.addProperty(Json.Fault.toString(), fault);
			node.addProperty(Json.Motion.toString(), motion);

			node.addProperty(Json.Restored.toString(), restored);
			node.addProperty(Json.Changed.toString(), changed);
			return node;
		}

		/**
		 * Return a pretty formatted string.
		 *
		 * @return output string
		 */
		@Override
		public String toString() {
			return "Zone " + name + " State " + getState().toString() + " Restored: "
					+ Status.formatDateTime(restored);
		}
	}

	private static final int MaxPartitions = 8;
	private static final int MaxZones = 64;
	private static final String UNKNOWN = "UNKNOWN";
	private static SimpleDateFormat dateFormat = null;
	private static SimpleDateFormat timeFormat = null;
	private final String[] messages = new String[2];
	/**
	 * A HashSet ignores duplicate registrations and gives no notification order.
	 */
	private Set<StatusListener> listeners = new HashSet<StatusListener>();
	private boolean connected = false;
	private String reason = null;
	private String softwareVersion = "?";
	private LedStatus[] leds = createLeds();
	private Partition[] partitions;
	private Zone[] zones;
	private UserMap userMap = new UserMap();

	public Status() {
		// The defaults are 8 partitions and 64 zones, all left unused, so toString lists none of
		// them until names arrive.
		partitions = new Partition[MaxPartitions];
		for (int index = 0; index < partitions.length; index++) {
			partitions[index] = new Partition(null, index + 1);
		}
		
		zones = new Zone[MaxZones];
		for (int index = 0; index < zones.length; index++) {
			zones[index] = new Zone(null, index + 1);
		}
	}
	
	/**
	 * Create the status with the given zone and partition names.
	 * @param zoneNames comma delimited zone names
	 * @param partitionNames comma delimited partition names
	 */
	public Status(String zoneNames, String partitionNames) {
		// Every created partition and zone is marked used. userMap stays empty here.
		createPartitions(partitionNames);
		createZones(zoneNames);
	}

	/**
	 * Create the status with the given zone, partition and user names.
	 * @param zoneNames comma delimited zone names
	 * @param partitionNames comma delimited partition names
	 * @param userNames comma delimited user definitions
	 */
	public Status(String zoneNames, String partitionNames, String userNames) {
		// Names are set up first, and the user map is added afterwards.
		this(zoneNames, partitionNames);
		userMap = createUserMap(userNames);
	}

	/**
	 * Create a set of default LEDS
	 * 
	 * @return array of LEDs
	 */
	public static LedStatus[] createLeds() {
		// LEDs are offset by one!
		LedStatus[] leds = new LedStatus[Leds.values().length];
		// Slot 0 stays null so callers can index by ordinal. Every loop over the array must skip
		// the null entry.
		leds[0] = null;
		for (int index = 1; index < Leds.values().length; index++) {
			leds[index] = new LedStatus(Leds.values()[index]);
		}
		return leds;
	}

	/**
	 * Create the partitions from the passed in comma delimited names
	 * 
	 * @param names comma delimited partition names
	 */
	private void createPartitions(String names) {
		createPartitions(getPartitionNames(names));
	}

	public static UserMap createUserMap(String userNames) {
		UserMap userMap = new UserMap();
		if (userNames != null && userNames.trim().length() > 0) {
			String[] names = userNames.trim().split(",");
			for (String name : names) {
				name = name.trim();
				// Each entry must be a four-character code, '=' at position 4, then a name, e.g.
				// "0042=Night Shift". Shorter entries or a misplaced '=' are logged and skipped. A
				// repeated code keeps the later name, and "0042=" maps to an empty name.
				if (name.indexOf('=') != 4 || name.length() <= 4) {
					UserLog.writeWarning("User definition " + name + " is not valid, use nnnn=User Name");
				} else {
					userMap.put(name.substring(0, 4), name.substring(5).trim());
				}
			}
		}
		return userMap;
	}

	/**
	 * Create the zones from the passed in comma delimited names
	 * 
	 * @param names comma delimited zone names
	 */
	private void createZones(String names) {
		createZones(getZoneNames(names));
	}

	/**
	 * Return formatted string for a command
	 *
	 * @param command is the command enumeration value
	 * @param partitionNames command arguments
	 * @param zoneNames unused
	 * @return formatted string description of command
	 */
	public static String formatCommand(Commands.Command command, String[] partitionNames, String[] zoneNames) {
		// Zone names are accepted but not passed to the command.
		return command.toString(partitionNames);
	}

	/**
	 * Return a formatted date string
	 * 
	 * @param time value in milliseconds to format
	 * @return formatted string
	 */
	private static String formatDate(long time) {
		Date date = new Date(time);
		// The formatter is created on first use and then shared by all instances. It uses the
		// default time zone, so formatDateTime gives "HH:mm:ss on yyyy.MM.dd".
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy.MM.dd");
		}
		return dateFormat.format(date);
	}

	/**
	 * Return a formatted date and time string
	 * 
	 * @param time value to format in milliseconds
	 * @return formatted string
	 */
	public static String formatDateTime(long time) {
		return formatTime(time) + " on " + formatDate(time);
	}

	/**
	 * Return a formatted string for an event.
	 *
	 * @param event Event to process.
	 * @param partitionNames Names of partitions.
	 * @param zoneNames Names of zones.
	 * @return formatted string
	 */
	public static String formatEvent(Events.Event event, String[] partitionNames, String[] zoneNames, UserMap userMap) {
		String message;
		// The combined event types are tested before ZoneEvent and PartitionEvent, so the richer
		// message wins when one type also matches a broader check.
		if (event instanceof Events.PartitionAndZoneEvent) {
			Events.PartitionAndZoneEvent partitionAndZoneEvent = (Events.PartitionAndZoneEvent) event;
			message = getValue(partitionAndZoneEvent.getPartition(), partitionNames, "Partition") + "/"
					+ getValue(partitionAndZoneEvent.getZone(), zoneNames, "Zone") + " - " + event.getName();
		} else if (event instanceof Events.PartitionAndUserEvent) {
			Events.PartitionAndUserEvent partitionAndUserEvent = (Events.PartitionAndUserEvent) event;
			String userCode = partitionAndUserEvent.getUserCode();
			// A null map or an unmapped code prints the raw user code instead of a name.
			String userName = userMap == null ? null : userMap.get(userCode);
			message = getValue(partitionAndUserEvent.getPartition(), partitionNames, "Partition") + "/"
					+ (userName != null ? userName : userCode)
					+ " - " + event.getName();
		} else if (event instanceof Events.ZoneEvent) {
			message = getValue(((Events.ZoneEvent) event).getZone(), zoneNames, "Zone") + " - " + event.getName();
		} else if (event instanceof Events.PartitionEvent) {
			message = getValue(((Events.PartitionEvent) event).getPartition(), partitionNames, "Partition") + " - "
					+ event.getName();
			if (event instanceof Events.PartitionAndUserEvent) {
				Events.PartitionAndUserEvent partitionAndUserEvent = (Events.PartitionAndUserEvent) event;
				message += " UserCode " + partitionAndUserEvent.getUserCode();
			}
		} else {
			message = event.toMessage();
		}
		
		return message;
	}

	/**
	 * Return a formatted string for a time
	 * 
	 * @param time value in milliseconds to format
	 * @return formatted string
	 */
	private static String formatTime(long time) {
		Date date = new Date(time);
		if (timeFormat == null) {
			timeFormat = new SimpleDateFormat("HH:mm:ss");
		}
		return timeFormat.format(date);
	}

	/**
	 * Parse a set of comma delimited names and return them in an array preserving the order.
	 * 
	 * @param names comma delimited names
	 * @return array of names, empty entries are null
	 */
	private static String[] getNames(String names) {
		if (names == null || names.trim().length() == 0) {
			return null;
		} else {
			// The limit of -1 keeps trailing empty fields, so positions stay aligned with numbers.
			// Example: "A,,B," gives ["A", null, "B", null].
			String[] values = names.trim().split(",", -1);
			for (int index = 0; index < values.length; index++) {
				String value = values[index].trim();
				values[index] = value.length() == 0 ? null : value;
			}
			return values;
		}
	}

	/**
	 * Return the array of partitions name from the passed in comma delimited names
	 * 
	 * @param names String of partition names
	 * @return array of partition names
	 */
	public static String[] getPartitionNames(String names) {
		String[] partitions = getNames(names);
		// A blank or null list yields one default partition, and any empty position gets
		// "Partition n". Example: "A,,B" becomes ["A", "Partition 2", "B"].
		if (partitions == null || partitions.length == 0) {
			partitions = new String[1];
		}
		for (int index = 0; index < partitions.length; index++) {
			if (partitions[index] == null) {
				partitions[index] = "Partition " + (index + 1);
			}
		}
		return partitions;
	}

	/**
	 * Return the named value or Partition 1, etc if no custom name was defined.
	 * 
	 * @param number starting at 1
	 * @param names custom names
	 * @param prefix used when there is no custom name
	 * @return the name
	 */
	private static String getValue(int number, String[] names, String prefix) {
		// Numbers past the end of the names array fall back to prefix plus number, e.g. partition
		// 3 with two names gives "Partition 3".
		return names == null || number - 1 >= names.length ? prefix + " " + number : names[number - 1];
	}
	
	/**
	 * Return the array of zones name from the passed in comma delimited names
	 * 
	 * @param names String of zone names
	 * @return array of zone names
	 */
	public static String[] getZoneNames(String names) {
		String[] zones = getNames(names);
		// A blank or null list yields eight default zones named "Zone 1".."Zone 8". Empty
		// positions inside a list get "Zone n" by their 1-based position.
		if (zones == null || zones.length == 0) {
			zones = new String[8];
		}
		for (int index = 0; index < zones.length; index++) {
			if (zones[index] == null) {
				zones[index] = "Zone " + (index + 1);
			}
		}
		return zones;
	}

	/**
	 * Notify any listeners that this LED has changed
	 */
	private void notifyLedChanged(int index) {
		for (StatusListener listener : listeners) {
			listener.ledChanged(this, index);
		}
	}

	/**
	 * Notify any listeners that the list of LEDs has changed
	 */
	private void notifyLedsChanged() {
		for (StatusListener listener : listeners) {
			listener.ledsChanged(this);
		}
	}

	/**
	 * Notify any listeners that this message has changed
	 */
	private void notifyMessageChanged(int index) {
		for (StatusListener listener : listeners) {
			listener.messageChanged(this, index);
		}
	}

	/**
	 * Notify any listeners that this partition has changed
	 * 
	 * @param index is the partition number which changed
	 */
	private void notifyPartitionChanged(int index) {
		for (StatusListener listener : listeners) {
			listener.partitionChanged(this, index);
		}
	}

	void notifyPlayBeeps(int beeps) {
		for (StatusListener listener : listeners) {
			listener.playBeeps(this, beeps);
		}
	}

	void notifyPlayBuzz(int duration) {
		for (StatusListener listener : listeners) {
			listener.playBuzz(this, duration);
		}
	}
	
	void notifyPlayTone(boolean on) {
		for (StatusListener listener : listeners) {
			listener.playTone(this, on);
		}
	}

	void notifyPlayTones(int beeps, int interval) {
		for (StatusListener listener : listeners) {
			listener.playTones(this, beeps, interval);
		}
	}

	/**
	 * Notify any listeners that this zone has changed
	 * 
	 * @param index is the zone number which changed
	 */
	private void notifyZoneChanged(int index) {
		for (StatusListener listener : listeners) {
			listener.zoneChanged(this, index);
		}
	}

	/**
	 * Set the state of an LED, based on the passed in value
	 *
	 * @param leds is the list of leds to update
	 * @param index is the LED being set
	 * @param state will be set for the LED
	 */
	public static void setLedFlashing(LedStatus[] leds, int index, boolean state) {
		// Only the flag changes and the steady state is kept. index is 1-based, the same as
		// getLed.
		leds[index].flashing = state;
	}

	/**
	 * Set the state of an LED, based on the passed in value
	 *
	 * @param leds is the list of leds to update
	 * @param index is the LED being set
	 * @param state will be set for the LED
	 */
	public static void setLedState(LedStatus[] leds, int index, boolean state) {
		leds[index].state = state ? LedState.ON : LedState.OFF;
	}

	/**
	 * Set the individual states of the LEDs based on the passed in value, the lowest bit is the first LED
	 *
	 * @param leds is the set of LEDs to modify
	 * @param value holds the value from the server
	 */
	public static void setLedStates(LedStatus[] leds, int value) {
		// Only eight bits are read, and bit 0 lands in index 1, because index 0 is the unused
		// slot. So bits 0..7 map to Rdy..Backlight, and AC and Ch are never touched. Example:
		// value 0x05 turns Rdy and Mem ON and the other six OFF.
		int bits = 8;
		for (int index = 0; index < bits; index++) {
			leds[index + 1].state = ((value & 1) == 1 ? LedState.ON : LedState.OFF);
			value = value >> 1;
		}
	}

	/**
	 * Set the individual flashing states of the LEDs based on the passed in value, the lowest bit is the first LED
	 *
	 * @param leds is the set to update
	 * @param value holds the bits of the LeDs to be set
	 */
	public static void setLedsFlashing(LedStatus[] leds, int value) {
		// Same bit layout as setLedStates: bit 0 is index 1 and only indices 1..8 change. Example:
		// 0x02 makes Arm flash and clears flashing on the other seven.
		int bits = 8;
		for (int index = 0; index < bits; index++) {
			leds[index + 1].flashing = (value & 1) == 1;
			value = value >> 1;
		}
	}

	/**
	 * Add a state listener to the list.
	 * 
	 * @param listener
	 */
	public void addListener(StatusListener listener) {
		listeners.add(listener);
	}

	/**
	 * Clear all listeners
	 */
	public void clearListeners() {
		listeners.clear();
	}
	
	/**
	 * Setup the partitions with the names passed in
	 *
	 * @param partitionNames of the partitions.
	 */
	public void createPartitions(String[] partitionNames) {
		// A null array yields zero partitions, and the previous array is replaced, not merged.
		partitions = new Partition[partitionNames == null ? 0 : partitionNames.length];
		for (int index = 0; index < partitions.length; index++) {
			partitions[index] = new Partition(partitionNames[index], index + 1);
			partitions[index].used = true;
		}
	}

	/**
	 * Setup the zones with the names passed in
	 *
	 * @param zoneNames of the zones
	 */
	public void createZones(String[] zoneNames) {
		// A null array yields zero zones. Zone n gets zoneNames[n-1], and a null entry becomes
		// "Zone n".
		zones = new Zone[zoneNames == null ? 0 : zoneNames.length];
		for (int index = 0; index < zones.length; index++) {
			zones[index] = new Zone(zoneNames[index], index + 1);
			zones[index].used = true;
		}
	}

	/**
	 * This method is used to convert an event into human readable descriptive test
	 *
	 * @param event is the event to be formatted
	 * @return the formatted event description
	 */
	public String format(Events.Event event) {
		return formatEvent(event, getPartitionNames(), getZoneNames(), userMap);
	}

	/**
	 * Return the LED. The array index starts at 1 instead of 0.
	 * 
	 * @param index of the LED
	 * @return status of the LED
	 */
	public LedStatus getLed(int index) {
		// Index 0 is the null placeholder, so valid panel indices start at 1.
		return leds[index];
	}
	
	/**
	 * Return the array of LEDs
	 *
	 * @return array od LEDs
	 */
	public LedStatus[] getLeds() {
		// The live array is returned, so changes by the caller affect this status without
		// notifying anyone.
		return leds;
	}

	/**
	 * Return the LCD message
	 * 
	 * @param index is 0-based (top line 0, bottom line 1)
	 * @return chars of the LCD
	 */
	public String getMessage(int index) {
		return messages[index];
	}

	public String[] getMessages() {
		return messages;
	}

	/**
	 * Get the status of a partition
	 * @param number starting at 1
	 * @return status of the partition
	 */
	public Partition getPartition(int number) {
		// A number above the configured count returns null. The setters below rely on this and
		// return early.
		return number - 1 < partitions.length ? partitions[number - 1] : null;
	}
	
	/**
	 * Return the array of partition names
	 *
	 * @return array of partition names
	 */
	public String[] getPartitionNames() {
		List<String> names = new ArrayList<String>();
		for (Partition partition : partitions) {
			names.add(partition.getName());
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Return the set of partition status
	 * 
	 * @return set of partition status
	 */
	public Partition[] getPartitions() {
		return partitions;
	}

	public String getReason() {
		return reason;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	/**
	 * Return the user definitions
	 *
	 * @return array of code=name entries
	 */
	public String[] getUserMap() {
		List<String> names = new ArrayList<String>();
		// Entries come out in HashMap order, not input order.
		for (String key : userMap.keySet()) {
			names.add(key + "=" + userMap.get(key));
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Return the zone status
	 * 
	 * @param number starting at 1
	 * @return status of the zone
	 */
	public Zone getZone(int number) {
		return (number - 1 < zones.length ? zones[number - 1] : null);
	}

	/**
	 * Return the array of zone names
	 *
	 * @return array of zone names
	 */
	public String[] getZoneNames() {
		List<String> names = new ArrayList<String>();
		for (Zone zone : zones) {
			names.add(zone.getName());
		}
		return names.toArray(new String[names.size()]);
	}

	public long getZoneRestored(int number) {
		// The zone number is 1-based. A number past the end gives -1, the same value as "never
		// restored".
		return (getZone(number) == null ? -1 : getZone(number).restored);
	}
	
	/**
	 * Return the state of the zones
	 * 
	 * @return state of all zones
	 */
	public Zone[] getZones() {
		return zones;
	}

	/**
	 * Is this client still connected to the server.
	 *
	 * @return true if connected
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Process the passed in event to change state based on it.
	 * 
	 * @param event Event to process
	 */
	public void processEvent(Events.Event event) {
		event.updateStatus(this);
	}

	/**
	 * Remove a state listener to the list.
	 * 
	 * @param listener
	 */
	public void removeListener(StatusListener listener) {
		listeners.remove(listener);
	}

	public void setConnected(boolean state) {
		connected = state;
		// Only a disconnect resets state, and no listener is told. LEDs lose flashing and go
		// UNKNOWN. Zones clear their flags and timestamps but keep name and motion. Partitions
		// reset trouble and status, while armed and alarm keep their last values.
		if (!connected) {
			// Clear LED state
			for (LedStatus led : leds) {
				if (led != null) {
					led.setState(LedState.UNKNOWN);
				}
			}

			// Clear zone states
			for (Zone zone : zones) {
				if (zone != null) {
					zone.setUnknown();
				}
			}
			
			// Clear partition states
			for (Partition partition : partitions) {
				if (partition != null) {
					partition.trouble = TroubleState.UNKNOWN;
					partition.status = UNKNOWN;
				}
			}
		}
	}

	/**
	 * Set the LCD message
	 * 
	 * @param index is 0-based (top line 0, bottom line 1)
	 * @param value changed on the LCD
	 */
	public void setMessage(int index, String value) {
		// An index outside the two lines is not stored, but listeners are still notified with that
		// index.
		if (index < messages.length) {
			messages[index] = value;
		}
		notifyMessageChanged(index);
	}

	/**
	 * Set the flashing state of an LED, based on the passed in value
	 * 
	 * @param index - Which led light
	 * @param state - Whether the led light is flashing
	 */
	void setPanelLedFlashing(int index, boolean state) {
		leds[index].flashing = state;
		notifyLedChanged(index);
	}

	/**
	 * Set the state of an LED, based on the passed in value
	 * 
	 * @param index - Which led light
	 * @param state - Whether the led light is on or off
	 */
	void setPanelLedState(int index, boolean state) {
		leds[index].state = state ? LedState.ON : LedState.OFF;
		notifyLedChanged(index);
	}
	
	/**
	 * Set the individual states of the LEDs based on the passed in value.
	 *
	 * @param value holds the value from the server
	 */
	void setPanelLedStates(int value) {
		// The bulk setters notify ledsChanged once, while the single-LED setters below notify
		// ledChanged with the 1-based index.
		setLedStates(leds, value);
		notifyLedsChanged();
	}
	
	/**
	 * Set the individual flashing states of the LEDs based on the passed in value
	 *
	 * @param value holds the bits of the LeDs to be set
	 */
	void setPanelLedsFlashing(int value) {
		setLedsFlashing(leds, value);
		notifyLedsChanged();
	}
	
	/**
	 * Set the partition's name.
	 *
	 * @param partition number of the partition, starting at 1
	 */
	void setPartitionName(int partition, String name) {
		if (getPartition(partition) == null) {
			return;
		}
		// Naming a partition also marks it used, so it then appears in toString.
		getPartition(partition).name = name.trim();
		getPartition(partition).used = true;
		notifyPartitionChanged(partition);
	}
	
	/**
	 * Set the partition's status plus the armed and alarm state. The armed and alarm
	 * parameters are nullable to indicate when these values are not known.
	 *
	 * @param partition number of the partition, starting at 1
	 * @param status is the state of the partition
	 * @param armed is the armed state of the partition, or null
	 * @param alarm is the alarm state of the partition, or null
	 */
	void setPartitionStatus(int partition, String status, Boolean armed, Boolean alarm) {
		if (getPartition(partition) == null) {
			return;
		}
		
		getPartition(partition).status = status;
		// A null armed or alarm leaves the previous value unchanged, while status is always
		// overwritten.
		if (armed != null) {
			getPartition(partition).armed = armed;
		}
		if (alarm != null) {
			getPartition(partition).alarm = alarm;
		}
		notifyPartitionChanged(partition);
	}
	
	/**
	 * Set the partition's trouble indicator.
	 *
	 * @param partition number of the partition, starting at 1
	 * @param trouble is the trouble status
	 */
	void setPartitionTrouble(int partition, boolean trouble) {
		if (getPartition(partition) == null) {
			return;
		}
		getPartition(partition).trouble = (trouble ? TroubleState.ON : TroubleState.OFF);
		notifyPartitionChanged(partition);
	}

	/**
	 * Save the reason for the last error
	 *
	 * @param value reason for the last error
	 */
	public void setReason(String value) {
		reason = value;
	}

	/**
	 * Save the current software version
	 *
	 * @param version of software from server
	 */
	void setSoftwareVersion(String version) {
		softwareVersion = version;
	}

	/**
	 * Set that the zone alarmed.
	 *
	 * @param state of the alarm
	 */
	void setZoneAlarm(int zone, boolean state) {
		if (getZone(zone) == null) {
			return;
		}
		getZone(zone).alarm = state;
		getZone(zone).checkRestored();
		notifyZoneChanged(zone);
	}

	/**
	 * Set that the zone is faulted.
	 *
	 * @param zone which index
	 * @param state is the fault state to set
	 */
	void setZoneFault(int zone, boolean state) {
		if (getZone(zone) == null) {
			return;
		}
		getZone(zone).fault = state;
		getZone(zone).checkRestored();
		notifyZoneChanged(zone);
	}

	/**
	 * Unlike the other zone setters, this does not call checkRestored and notifies no listener.
	 */
	public void setZoneMotion(int zone, boolean motion) {
		if (getZone(zone) == null) {
			return;
		}
		getZone(zone).motion = motion;
	}

	/**
	 * Set the zone's name.
	 *
	 * @param zone Zone, which this callback is dealing with
	 */
	void setZoneName(int zone, String name) {
		if (getZone(zone) == null) {
			return;
		}
		getZone(zone).setName(name.trim());
		// Naming a zone marks it used, so it then appears in toString.
		getZone(zone).used = true;
		notifyZoneChanged(zone);
	}

	/**
	 * Set that the zone is open.
	 * 
	 * @param zone which index
	 * @param state is the open state to set
	 */
	void setZoneOpen(int zone, boolean state) {
		if (getZone(zone) == null) {
			return;
		}
		getZone(zone).open = state;
		getZone(zone).checkRestored();
		notifyZoneChanged(zone);
	}

	/**
	 * Set the time the zone was restored.
	 * 
	 * @param zone which index
	 * @param value is the restored time to set
	 */
	void setZoneRestored(int zone, long value) {
		if (getZone(zone) == null) {
			return;
		}
		// Overwrites the timestamp directly without checkRestored, so the changed/restored
		// ordering is whatever the caller supplies.
		getZone(zone).restored = value;
		notifyZoneChanged(zone);
	}

	/**
	 * Set that the zone is in tamper.
	 *
	 * @param state of the tamper to set
	 */
	void setZoneTamper(int zone, boolean state) {
		if (getZone(zone) == null) {
			return;
		}
		getZone(zone).tamper = state;
		getZone(zone).checkRestored();
		notifyZoneChanged(zone);
	}

	/**
	 * Convert the current status to JSON.
	 * 
	 * @return JSON status
	 */
	public JsonObject toJson() {
		JsonObject node = new JsonObject();

		JsonArray array = new JsonArray();
		for (LedStatus led : getLeds()) {
			if (led != null) {
				array.add(led.toJson());
			}
		}
		node.add(Json.PanelLeds.toString(), array);

		array = new JsonArray();
		for (Partition partition : getPartitions()) {
			if (partition != null) {
				array.add(partition.toJson());
			}
		}
		node.add(Json.Partitions.toString(), array);

		array = new JsonArray();
		for (Zone zone : getZones()) {
			if (zone != null) {
				array.add(zone.toJson());
			}
		}
		node.add(Json.Zones.toString(), array);

		array = new JsonArray();
		// Both LCD lines are always written, even when null.
		array.add(getMessage(0));
		array.add(getMessage(1));
		node.add(Json.Messages.toString(), array);

		node.addProperty(Json.Connected.toString(), connected);
		node.addProperty(Json.Version.toString(), softwareVersion);
		return node;
	}

	/**
	 * Dump out anything interesting about our current state so it can be traced.
	 *
	 * @return string representing the current state of various objects
	 */
	@Override
	public String toString() {
		StringBuilder data = new StringBuilder();

		data.append("Connected(");
		data.append(isConnected());
		data.append(")");

		data.append("\nLEDs: ");
		for (LedStatus led : getLeds()) {
			if (led != null) {
				data.append(" ");
				data.append(led.getName());
				data.append("=");
				data.append(led.getState());
			}
		}
		data.append("\nPartitions:");
		for (Partition partition : getPartitions()) {
			if (partition.isUsed()) {
				data.append(" ");
				data.append(partition.getName());
				data.append("/");
				data.append(partition.getStatus());
				data.append("/");
				data.append(partition.getTrouble());
			}
		}
		data.append("\nZones:");
		for (Zone zone : getZones()) {
			if (zone.isUsed()) {
				data.append(" ");
				data.append(zone.getName());
				data.append("/");
				data.append(zone.getState());
			}
		}

		return data.toString();
	}
	
	/**
	 * Constant names are the JSON keys, so renaming one changes the stored format and breaks
	 * reading older data.
	 */
	private enum Json {
		PanelLeds,
		Partitions,
		Zones,
		Messages,
		Flashing,
		Name,
		Status,
		Number,
		Trouble,
		Open,
		Tamper,
		Alarm,
		Motion,
		Fault,
		Changed,
		Restored,
		Connected,
		Version
	}
public static class UserMap extends HashMap<String, String> {}
}
