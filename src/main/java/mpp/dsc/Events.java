package mpp.dsc;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;

import mpp.library.SparseArray;
import mpp.library.UserLog;
import mpp.library.Util;

/**
 * DSC Event Messages
 * 
 *
 */
@SuppressWarnings("WeakerAccess")
public abstract class Events
{
	/**
	 * Every event class is nested here, which keeps the private constructors of Event,
	 * PartitionEvent and PartitionStatusEvent reachable from the subclasses.
	 */
	public static final String Copyright = "Copyright (c) 2021. Copyright for Example Systems, all rights reserved.";

	private static NumberFormat eventFormat = null;
	/**
	 * Static initialisers run in textual order, so this "= null" runs before the static block
	 * below. Moving the block above this declaration would leave the table null.
	 */
	private static SparseArray<Class<?>> events = null;

	/**
	 * This table maps each three-digit id to its class. Event's no-argument constructor looks up
	 * its own class here to get its id, and getEvent(int) creates instances from it by reflection.
	 * Each class must therefore appear at most once and needs a public no-argument constructor,
	 * explicit or implicit.
	 */
	static
	{
		events = new SparseArray<>();
		events.put(500, CommandAcknowledge.class);
		events.put(501, CommandError.class);
		events.put(502, SystemError.class);
		events.put(505, LoginResponse.class);
		events.put(510, KeypadLedState.class);
		events.put(511, KeypadLedFlash.class);
		events.put(533, OperatingPropertiesResponse.class);
		events.put(550, TimeBroadcast.class);
		events.put(560, RingDetected.class);
		events.put(561, IndoorTemperatureBroadcast.class);
		events.put(562, OutdoorTemperatureBroadcast.class);
		events.put(563, TemperatureSetPoints.class);
		events.put(570, BroadcastLabels.class);
		events.put(580, BaudRateSet.class);
		events.put(601, ZoneAlarm.class);
		events.put(602, ZoneAlarmRestore.class);
		events.put(603, ZoneTamper.class);
		events.put(604, ZoneTamperRestore.class);
		events.put(605, ZoneFault.class);
		events.put(606, ZoneFaultRestore.class);
		events.put(609, ZoneOpen.class);
		events.put(610, ZoneRestored.class);
		events.put(615, ZoneTimerDump.class);
		events.put(616, BypassedZonesBitfieldDump.class);
		events.put(618, LogEvent.class);
		events.put(619, LogEnd.class);
		events.put(620, DuressAlarm.class);
		events.put(621, FireKeyAlarm.class);
		events.put(622, FireKeyRestore.class);
		events.put(623, AuxKeyAlarm.class);
		events.put(624, AuxKeyRestore.class);
		events.put(625, PanicKeyAlarm.class);
		events.put(626, PanicKeyRestore.class);
		events.put(631, AuxInputAlarm.class);
		events.put(632, AuxInputRestore.class);
		events.put(650, PartitionReady.class);
		events.put(651, PartitionNotReady.class);
		events.put(652, PartitionArmed.class);
		events.put(653, PartitionReadyToForceArm.class);
		events.put(654, PartitionInAlarm.class);
		events.put(655, PartitionDisarmed.class);
		events.put(656, ExitDelayInProgress.class);
		events.put(657, EntryDelayInProgress.class);
		events.put(658, PartitionFailedToArm.class);
		events.put(659, KeypadBlanking.class);
		events.put(660, CommandOutputInProgress.class);
		events.put(663, ChimeEnabled.class);
		events.put(664, ChimeDisabled.class);
		events.put(670, InvalidAccessCode.class);
		events.put(671, FunctionNotAvailable.class);
		events.put(672, FailToArm.class);
		events.put(673, PartitionBusy.class);
		events.put(674, SystemArming.class);
		events.put(680, InstallersMode.class);
		events.put(700, UserClosing.class);
		events.put(701, SpecialClosing.class);
		events.put(702, PartialClosing.class);
		events.put(750, UserOpening.class);
		events.put(751, SpecialOpening.class);
		events.put(800, PanelBatteryTrouble.class);
		events.put(801, PanelBatteryRestore.class);
		events.put(802, PanelACTrouble.class);
		events.put(803, PanelACRestore.class);
		events.put(806, SystemBellTrouble.class);
		events.put(807, SystemBellRestore.class);
		events.put(810, TLMLine1Trouble.class);
		events.put(811, TLMLine1Restore.class);
		events.put(812, TLMLine2Trouble.class);
		events.put(813, TLMLine2Restore.class);
		events.put(814, FTCTrouble.class);
		events.put(816, BufferNearFull.class);
		events.put(821, GeneralDeviceLowBatteryTrouble.class);
		events.put(822, GeneralDeviceLowBatteryRestore.class);
		events.put(825, WirelessKeyLowBatteryTrouble.class);
		events.put(826, WirelessKeyLowBatteryRestore.class);
		events.put(827, HandheldKeypadLowBatteryTrouble.class);
		events.put(828, HandheldKeypadLowBatteryRestore.class);
		events.put(829, GeneralSystemTamper.class);
		events.put(830, GeneralSystemTamperRestore.class);
		events.put(831, HomeAutomationTrouble.class);
		events.put(832, HomeAutomationRestore.class);
		events.put(840, PartitionTrouble.class);
		events.put(841, PartitionTroubleRestore.class);
		events.put(842, FireTroubleAlarm.class);
		events.put(843, FireTroubleAlarmRestore.class);
		events.put(849, TroubleStatus.class);
		events.put(900, CodeRequired.class);
		events.put(901, LCDUpdate.class);
		events.put(902, LCDCursor.class);
		events.put(903, LEDStatus.class);
		events.put(904, BeepStatus.class);
		events.put(905, ToneStatus.class);
		events.put(906, BuzzerStatus.class);
		events.put(907, DoorChimeStatus.class);
		events.put(908, SoftwareVersion.class);
		events.put(912, CommandOutputPressed.class);
		events.put(921, MasterCodeRequired.class);
		events.put(922, InstallersCodeRequired.class);
	}

	/**
	 * Create formatted event id
	 * 
	 * @param event The event id
	 * @return The formatted event id
	 */
	public static String formatEvent(int event)
	{
		// The formatter is built on first use and then shared by every later call.
		if (eventFormat == null)
		{
			eventFormat = NumberFormat.getInstance();
			// A minimum and maximum of three integer digits always yields three digits. 5 becomes
			// "005", -1 becomes "-001", and 1234 loses its high digit and becomes "234". With
			// three digits the locale grouping separator never appears.
			eventFormat.setMinimumIntegerDigits(3);
			eventFormat.setMaximumIntegerDigits(3);
			eventFormat.setMaximumFractionDigits(0);
		}
		return eventFormat.format(event);
	}

	/**
	 * Get the event id
	 * 
	 * @param clazz The event class
	 * @return The event id
	 */
	public static int getEvent(Class<?> clazz)
	{
		// This is a reverse lookup by class. UnknownEvent, KeypadLockout and BadChecksumEvent are
		// not in the table.
		return events.keyAt(events.indexOfValue(clazz));
	}

	/**
	 * Create the event instance
	 * 
	 * @param event The event id
	 * @return The event instance
	 */
	protected static Event getEvent(int event) throws IllegalAccessException, InstantiationException
	{
		Class<?> clazz = events.get(event);
		// Ids missing from the table give an UnknownEvent rather than null.
		return (clazz == null ? new UnknownEvent() : (Event)clazz.newInstance());
	}

	/**
	 * Create a new instance of the event
	 * 
	 * @param event The event id
	 * @param data The optional data
	 * @return The event instance
	 */
	public static Event newEventInstance(int event, String data)
	{
		return newEventInstance(event, data, System.currentTimeMillis());
	}

	/**
	 * Create a new instance of the event
	 * 
	 * @param event The event id
	 * @param data The optional data
	 * @param time The time of the event
	 * @return The event instance
	 */
	public static Event newEventInstance(int event, String data, long time)
	{
		Event instance = null;

		try
		{
			// If the class cannot be instantiated, the exception is logged and null is returned,
			// so callers must handle null.
			instance = getEvent(event);
			// setData replaces any default data a constructor put in place, such as "00" in
			// KeypadLedState or the partition "1" in PartitionEvent, even when the new data is
			// null.
			instance.setData(data);
			// The id is set explicitly because UnknownEvent has no entry in the table, so its id
			// comes only from here.
			instance.setEvent(event);
			instance.setTime(time);
		}
		catch (Exception e)
		{
			UserLog.writeDebug("newEventInstance e=" + event + " d=" + data + " t=" + time, e);
		}
		return instance;
	}

	/**
	 * Create a new instance of the event
	 * 
	 * @param clazz The event class
	 * @return The event class instance
	 */
	public static Event newEventInstance(Class<?> clazz)
	{
		// The id is taken from the table by class, so clazz must be registered there.
		return newEventInstance(getEvent(clazz), null, System.currentTimeMillis());
	}

	/**
	 * Create a new instance of the event
	 * 
	 * @param clazz The event class
	 * @param data the optional data
	 * @return The event class instance
	 */
	public static Event newEventInstance(Class<?> clazz, String data)
	{
		return newEventInstance(getEvent(clazz), data, System.currentTimeMillis());
	}

	/**
	 * Create a new instance of the event
	 * 
	 * @param content The event and data
	 * @return The event class instance
	 */
	public static Event newEventInstance(String content)
	{
		// The first three characters are the id and the rest is the data. "609005" gives id 609
		// and data "005", and "609" gives data null. Anything shorter than three characters gives
		// id -1, which has no class and becomes an UnknownEvent. A non-numeric id throws
		// NumberFormatException here, outside the catch of the method called.
		return newEventInstance(content.length() > 2 ? Integer.valueOf(content.substring(0, 3)) : -1, content.length() <= 3 ? null : content.substring(3),
				System.currentTimeMillis());
	}

	/**
	 * Event with an id that is not known
	 * 
	 *
	 */
	public static class UnknownEvent extends Event implements InvalidEvent
	{
		/**
		 * Default Constructor
		 */
		public UnknownEvent()
		{
			super();
		}

		@Override
		public String toMessage()
		{
			return formatEvent(getEvent()) + " " + (data == null ? super.toMessage() : super.toMessage() + " with data '" + data + "'");
		}
	}

	/**
	 * Base Event class
	 * 
	 *
	 */
	public abstract static class Event
	{
		/**
		 * This holds everything after the three-digit id in the content. Subclasses read fixed
		 * positions of it, and most of their getters throw when it is null or too short.
		 */
		protected String data = null;
		private int event;
		/**
		 * Defaults to the creation time; newEventInstance replaces it with the time it is given.
		 */
		private long time = System.currentTimeMillis();

		/**
		 * Default Constructor
		 */
		private Event()
		{
			// Being private, this constructor is usable only by classes nested in Events. The id
			// is looked up by runtime class, and newEventInstance sets it again afterwards with
			// setEvent.
			event = Events.getEvent(this.getClass());
		}

		/**
		 * Constructor for an event
		 * 
		 * @param event The event id
		 */
		public Event(int event)
		{
			this.event = event;
		}

		/**
		 * Constructor for an event
		 * 
		 * @param event The event id
		 * @param data The optional event data
		 */
		public Event(int event, String data)
		{
			this(event);
			this.data = data;
		}

		/**
		 * Get the event content which is the event and data
		 * 
		 * @return The event content
		 */
		public String getContent()
		{
			// Rebuilds the form that newEventInstance(String) parses: the three-digit id followed
			// by the data. Id 609 with data "005" gives "609005".
			String content = formatEvent(getEvent());
			if (this.data != null)
				content += this.data;
			return content;
		}

		/**
		 * Get the event data
		 * 
		 * @return The event data
		 */
		public String getData()
		{
			return data;
		}

		/**
		 * The event id
		 * 
		 * @return The event id
		 */
		public int getEvent()
		{
			return event;
		}

		/**
		 * Get the short name of the event
		 * 
		 * @return The short event name
		 */
		public String getName()
		{
			String name = this.getClass().getSimpleName();
			// getSimpleName already drops the enclosing class, so a nested event yields
			// "ZoneAlarm". Only a name containing '$' is cut after its last '$'.
			return (name.contains("$") ? name.substring(name.lastIndexOf('$') + 1) : name);
		}

		/**
		 * The Event time
		 * 
		 * @return The event time
		 */
		public long getTime()
		{
			return time;
		}

		/**
		 * Is the event an alarm event
		 * 
		 * @return true if the event an alarm event - false otherwise
		 */
		public boolean isAlarm()
		{
			// The alarm, restore, arm and zone checks go by marker interfaces and base classes,
			// not by id ranges.
			return (this instanceof AlarmEvent);
		}

		/**
		 * Is the event an alarm or tamper restore event
		 * 
		 * @return true event is an alarm or tamper restore - false if not
		 */
		public boolean isAlarmRestore()
		{
			return (this instanceof AlarmRestoreEvent);
		}

		/**
		 * Is the event an arm / disarm event
		 * 
		 * @return true if the event is an arm / disarm event - false otherwise
		 */
		public boolean isArmEvent()
		{
			return (this instanceof ArmDisarmEvent);
		}

		/**
		 * Is this a valid event
		 * 
		 * @return true if the event is valid - false if not
		 */
		public final boolean isValid()
		{
			// An event is valid unless its class carries the InvalidEvent marker, as UnknownEvent,
			// the UnsupportedEvent subclasses and BadChecksumEvent do.
			return !(this instanceof InvalidEvent);
		}

		/**
		 * Is this a zone event
		 * 
		 * @return true if the event is a zone event - false if not
		 */
		public boolean isZoneEvent()
		{
			return (this instanceof ZoneEvent);
		}

		/**
		 * Set the Event data
		 * 
		 * @param data The event data
		 */
		public void setData(String data)
		{
			this.data = data;
		}

		/**
		 * Set the event
		 * 
		 * @param event The event id
		 */
		public void setEvent(int event)
		{
			this.event = event;
		}

		/**
		 * Set the event time
		 * 
		 * @param time The event time
		 */
		public void setTime(long time)
		{
			this.time = time;
		}

		/**
		 * Create an event message
		 * 
		 * @return The event message
		 */
		public String toMessage()
		{
			return getName();
		}

		/**
		 * String of the event
		 * 
		 * @return String of the event
		 */
		@Override
		public final String toString()
		{
			// Final so that every event prints as id then message, for example "609: ZoneOpen Zone
			// 5".
			return formatEvent(getEvent()) + ": " + toMessage();
		}

		/**
		 * Update the status with this event
		 * 
		 * @param status The status information being updated
		 */
		public void updateStatus(Status status)
		{
		}
	}

	/**
	 * 500 Command Acknowledge
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class CommandAcknowledge extends Event
	{
		/**
		 * Default Constructor
		 */
		public CommandAcknowledge()
		{
			super();
		}

		/**
		 * Create a new instance of the event
		 * 
		 * @param command The Command acknowledged
		 * @return The event instance
		 */
		public static CommandAcknowledge createInstance(int command)
		{
			// The data is the acknowledged command as formatted by Commands.formatCommand.
			// getAcknowledgedCommand parses the whole data back as a decimal number.
			return (CommandAcknowledge)newEventInstance(CommandAcknowledge.class, Commands.formatCommand(command));
		}

		/**
		 * Get the command acknowledged
		 * 
		 * @return The command id acknowledged
		 */
		public int getAcknowledgedCommand()
		{
			return Integer.parseInt(getData());
		}

		/**
		 * Create an event message
		 * 
		 * @return The event message
		 */
		@Override
		public String toMessage()
		{
			// The command number is printed in the three-digit event style.
			return super.toMessage() + " - " + formatEvent(getAcknowledgedCommand());
		}
	}

	/**
	 * 501 Command Error
	 * 
	 *
	 */
	public static class CommandError extends Event
	{
		/**
		 * Default Constructor
		 */
		public CommandError()
		{
			super();
		}
	}

	/**
	 * 502 System Error
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class SystemError extends Event
	{
		// Keys are the numeric codes read by getSystemErrorNumber.
		private static SparseArray<String> systemErrors = new SparseArray<>();

		static
		{
			systemErrors.put(0, "No Error");
			systemErrors.put(1, "Receive Buffer Overrun (a command was received while another was still being processed)");
			systemErrors.put(2, "Receive Buffer Overflow");
			systemErrors.put(3, "Transmit Buffer Overflow");
			systemErrors.put(10, "Keybus Transmit Buffer Overrun");
			systemErrors.put(11, "Keybus Transmit Time Timeout");
			systemErrors.put(12, "Keybus Transmit Mode Timeout");
			systemErrors.put(13, "Keybus Transmit Keystring Timeout");
			systemErrors.put(14, "Keybus Interface Not Functioning (the TPI cannot communicate with the security system)");
			systemErrors.put(15, "Keybus Busy (Attempting to Disarm or Arm with user code)");
			systemErrors.put(16, "Keybus Busy Lockout (The panel is currently in Keypad Lockout too many disarm attempts)");
			systemErrors.put(17, "Keybus Busy Installers Mode (Panel is in installers mode, most functions are unavailable)");
			systemErrors.put(18, "Keybus Busy General Busy (The requested partition is busy)");
			systemErrors.put(20, "API Command Syntax Error");
			systemErrors.put(21, "API Command Partition Error (Requested Partition is out of bounds)");
			systemErrors.put(22, "API Command Not Supported");
			systemErrors.put(23, "API System Not Armed (sent in response to a disarm command)");
			systemErrors.put(24, "API System Not Ready to Arm (system is either not-secure, in exit-delay, or already armed)");
			systemErrors.put(25, "API Command Invalid Length");
			systemErrors.put(26, "User Code Not Required");
			systemErrors.put(27, "API Invalid Characters in Command (no alpha characters are allowed except for checksum");
			systemErrors.put(28, "Virtual Keypad is Disabled");
			systemErrors.put(29, "Not Valid Parameter");
			systemErrors.put(30, "Keypad Does Not Come Out of Blank Mode");
			systemErrors.put(31, "IT-100 is already in Thermostat menu");
			systemErrors.put(32, "IT-100 is Not in Thermostat menu");
			systemErrors.put(33, "No Response from Thermostat (or Escort Module)");
		}

		/**
		 * Default Constructor
		 */
		public SystemError()
		{
			super();
		}

		/**
		 * Get system error as text
		 * 
		 * @return The system error string
		 */
		public String getSystemError()
		{
			// Numbers not in the table give null.
			return systemErrors.get(getSystemErrorNumber());
		}

		/**
		 * Get the system error number
		 * 
		 * @return The system error number
		 */
		public int getSystemErrorNumber()
		{
			// Only the first three characters are the error number; any later characters are
			// ignored.
			return Integer.parseInt(getData().substring(0, 3));
		}

		/**
		 * Get the event message
		 * 
		 * @return The event message
		 */
		@Override
		public String toMessage()
		{
			return super.toMessage() + " " + getSystemErrorNumber() + " - " + getSystemError();
		}

		@Override
		public void updateStatus(Status status)
		{
			status.setMessage(0, (getSystemErrorNumber() == 0 ? null : getSystemError()));
		}
	}

	/**
	 * 505 Login Response
	 * 
	 *
	 */
	@SuppressWarnings({ "unused", "WeakerAccess" })
	public static class LoginResponse extends Event
	{
		/**
		 * Default Constructor
		 */
		public LoginResponse()
		{
			super();
		}

		/**
		 * Create a new instance of the event
		 * 
		 * @param state The login State to create
		 * @return The event instance
		 */
		public static LoginResponse createInstance(State state)
		{
			// The ordinal is written in decimal, and getResponse reads back only the first
			// character. The two stay aligned only while State has at most ten values; it has nine
			// now.
			return (LoginResponse)(newEventInstance(LoginResponse.class, String.valueOf(state.ordinal())));
		}

		/**
		 * Create a new instance of the event
		 * 
		 * @param state The login State to create
		 * @param key The key appended after the state
		 * @return The event instance
		 */
		public static LoginResponse createInstance(State state, String key)
		{
			String data = String.valueOf(state.ordinal());
			return (LoginResponse)(newEventInstance(LoginResponse.class, data + key));
		}

		/**
		 * Get the key
		 * 
		 * @return The key or null if none
		 */
		public String getKey()
		{
			// Everything after the one-character state is the key. Data of one character gives
			// null.
			return (data.length() <= 1 ? null : data.substring(1));
		}

		/**
		 * Get the login response
		 * 
		 * @return The login response state
		 */
		public State getLoginState()
		{
			int response = getResponse();
			// Ordinals past the end map to unknown. Since unknown has ordinal 8, a response of 8
			// also maps to unknown.
			return (response < State.values().length ? State.values()[response] : State.unknown);
		}

		/**
		 * Get the login response as an int
		 * 
		 * @return The login response code
		 */
		public int getResponse()
		{
			return Integer.parseInt(getData().substring(0, 1));
		}

		/**
		 * Get the login response message
		 * 
		 * @return The login response message
		 */
		@Override
		public String toMessage()
		{
			return super.toMessage() + " " + getResponse() + " - " + getLoginState().toString();
		}

		/**
		 * Login response states
		 * 
		 *
		 */
		public enum State
		{
			/** failed login attempt */
			fail,
			/** successful login */
			success,
			/** login timed out */
			timeout,
			/** login pending */
			pending,
			/** client identified */
			identify,
			/** client key */
			clientKey,
			/** logged in but restricted */
			restricted,
			/** new client key */
			clientKeyNew,
			/** unknown state, used when the response is out of range */
			unknown
		}
	}

	/**
	 * 510 Keypad LED State
	 * 
	 *
	 */
	@SuppressWarnings({ "unused", "WeakerAccess" })
	public static class KeypadLedState extends Event
	{
		/**
		 * Default Constructor
		 */
		public KeypadLedState()
		{
			super();
			// Gives getLedStates and toMessage two hex digits to read when the event is built
			// directly. newEventInstance replaces this value.
			data = "00";
		}

		/**
		 * Get the bit flags of LED states
		 * 
		 * @return The event LED states
		 */
		public int getLedStates()
		{
			// Two hex digits give a bitfield from 0 to 255; for example "8F" gives 143.
			return (data != null ? Integer.parseInt(getData().substring(0, 2), 16) : 0);
		}

		/**
		 * Get the event message
		 * 
		 * @return the event message
		 */
		@Override
		public String toMessage()
		{
			return super.toMessage() + " " + getData().substring(0, 2);
		}

		@Override
		public void updateStatus(Status status)
		{
			status.setPanelLedStates(getLedStates());
		}
	}

	/**
	 * 511 Keypad LED Flash State
	 * 
	 *
	 */
	@SuppressWarnings({ "unused", "WeakerAccess" })
	public static class KeypadLedFlash extends Event
	{
		/**
		 * Default Constructor
		 */
		public KeypadLedFlash()
		{
			super();
		}

		/**
		 * Get the bit flags of LED states
		 * 
		 * @return The event LED states flashing
		 */
		public int getLedStates()
		{
			return Integer.parseInt(getData().substring(0, 2), 16);
		}

		/**
		 * Get the event message
		 * 
		 * @return The event message
		 */
		@Override
		public String toMessage()
		{
			// Printed in hex without leading zeros, so "0A" shows as "a".
			return super.toMessage() + " " + Integer.toString(getLedStates(), 16);
		}

		@Override
		public void updateStatus(Status status)
		{
			status.setPanelLedsFlashing(getLedStates());
		}
	}

	/**
	 * 533 Operating Properties Response
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class OperatingPropertiesResponse extends Event
	{
		/**
		 * Default Constructor
		 */
		public OperatingPropertiesResponse()
		{
			super();
		}
	}

	/**
	 * 550 Time Broadcast
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class TimeBroadcast extends Event
	{
		/**
		 * Default Constructor
		 */
		public TimeBroadcast()
		{
			super();
		}

		/**
		 * time of the message
		 * 
		 * @return the time of the message
		 */
		@Override
		public long getTime()
		{
			// This ignores the time set by setTime and rebuilds it from the data on every call.
			// The layout is hhmmMMDDYY in the local time zone. The two-digit year is added to
			// 2000, and the month is made zero-based for Calendar.
			String time = getData();
			int hour = Integer.parseInt(time.substring(0, 2));
			int min = Integer.parseInt(time.substring(2, 4));
			int month = Integer.parseInt(time.substring(4, 6));
			int day = Integer.parseInt(time.substring(6, 8));
			int year = Integer.parseInt(time.substring(8, 10));
			Calendar calendar = Calendar.getInstance();
			// Seconds are set to 0, but the milliseconds field keeps whatever
			// Calendar.getInstance() put there.
			calendar.set(year + 2000, month - 1, day, hour, min, 0);
			return calendar.getTimeInMillis();
		}

		/**
		 * get the event message
		 * 
		 * @return the event message string
		 */
		@Override
		public String toMessage()
		{
			return super.toMessage() + " - " + new Date(getTime());
		}

		@Override
		public void updateStatus(Status status)
		{
			status.setMessage(0, "Last System Time: " + Util.formatDateTime(getTime()));
		}
	}

	/**
	 * 560 Ring Detected
	 * 
	 *
	 */
	public static class RingDetected extends Event
	{
		/**
		 * Default Constructor
		 */
		public RingDetected()
		{
			super();
		}
	}

	/**
	 * 561 Indoor Temperature Broadcast
	 * 
	 *
	 */
	public static class IndoorTemperatureBroadcast extends UnsupportedEvent
	{
	}

	/**
	 * 562 Outdoor Temperature Broadcast
	 * 
	 *
	 */
	public static class OutdoorTemperatureBroadcast extends UnsupportedEvent
	{
	}

	/**
	 * 563 Thermostat Set Points Broadcast
	 * 
	 *
	 */
	public static class TemperatureSetPoints extends UnsupportedEvent
	{
	}

	/**
	 * 570 Broadcast Labels
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class BroadcastLabels extends Event
	{
		/**
		 * Default Constructor
		 */
		public BroadcastLabels()
		{
			super();
		}

		/**
		 * Create a new instance of the event
		 * 
		 * @param number The label number
		 * @param label The event label
		 * @return The event instance
		 */
		public static BroadcastLabels createInstance(int number, String label)
		{
			// Padding before the cut makes every label exactly 32 characters, and longer labels
			// are truncated. The data is therefore always 3 + 32 = 35 characters, the span
			// getBroadcastLabel reads.
			label += "                                ";
			String format = Events.formatEvent(number);
			label = label.substring(0, 32);
			return (BroadcastLabels)(newEventInstance(BroadcastLabels.class, format + label));
		}

		/**
		 * Get the broadcast label
		 * 
		 * @return The broadcast label
		 */
		public String getBroadcastLabel()
		{
			// Characters 3 to 35 are the padded label, and the padding is trimmed off.
			return getData().substring(3, 35).trim();
		}

		/**
		 * Get the Name of the broadcast label
		 * 
		 * @return The broadcast label name
		 */
		public String getBroadcastLabelName()
		{
			// Label numbers run as follows: 1-64 are zones, 65-67 are special labels, 101-108 are
			// partitions 1-8 and 109-151 are command outputs. 0 and all other numbers are unused.
			int number = getBroadcastLabelNumber();
			String name = null;
			if (number == 0)
				name = "0 - not used";
			else if (number >= 65)
			{
				if (number == 65)
					name = "65 Fire Alarm";
				else if (number == 66)
					name = "66 Failed to Arm";
				else if (number == 67)
					name = "67 Alarm when Armed";
				else if (number < 101)
					name = number + " - not used";
				else if (number < 109)
					name = "Partition " + (number - 100);
				else if (number < 152)
					name = "Command output " + number;
				else
					name = number + " - not used";
			}
			else
				name = "Zone " + number;
			return name;
		}

		/**
		 * Get the broadcast label number
		 * 
		 * @return The broadcast label number
		 */
		public int getBroadcastLabelNumber()
		{
			return Integer.parseInt(getData().substring(0, 3));
		}

		/**
		 * Get the zone or partition number
		 * 
		 * @return The zone or partition number - 0 for none
		 */
		public int getNumber()
		{
			int number = getBroadcastLabelNumber();
			// Zone numbers pass through unchanged, and partition labels 101-108 map to 1-8, so 103
			// gives 3. Every other number gives 0.
			if (number > 0 && number < 65)
				return number;
			else if (number > 100 && number < 109)
				return number - 100;
			else
				return 0;
		}

		/**
		 * is the broadcast a zone
		 * 
		 * @return true if the broadcast is a zone name or false if not
		 */
		public boolean isZone()
		{
			int number = getBroadcastLabelNumber();
			return (number > 0 && number < 65);
		}

		/**
		 * get the event message
		 * 
		 * @return the event message string
		 */
		@Override
		public String toMessage()
		{
			return super.toMessage() + " - " + getBroadcastLabelName() + "='" + getBroadcastLabel() + "'";
		}

		@Override
		public void updateStatus(Status status)
		{
			int number = getBroadcastLabelNumber();
			// Only zone and partition labels are stored; other label numbers leave the status
			// unchanged.
			if (number > 0 && number < 65)
				status.setZoneName(number, getBroadcastLabel());
			else if (number > 100 && number < 109)
				status.setPartitionName(number - 100, getBroadcastLabel());
		}
	}

	/**
	 * 580 Baud Rate Set
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class BaudRateSet extends Event
	{
		// The order must match the index carried in the data.
		private static String[] baudRates = { "9600", "19200", "38400", "57600", "115200" };

		/**
		 * Default Constructor
		 */
		public BaudRateSet()
		{
			super();
		}

		/**
		 * Get the baud rate
		 * 
		 * @return The baud rate
		 */
		public int getBaudRate()
		{
			// The data is an index, not a rate: "2" returns 2, and getBaudRateLabel gives "38400".
			return Integer.parseInt(getData());
		}

		/**
		 * Get the baud rate label
		 * 
		 * @return The baud rate label
		 */
		public String getBaudRateLabel()
		{
			return baudRates[getBaudRate()];
		}

		/**
		 * Create the event message
		 * 
		 * @return The event message
		 */
		@Override
		public String toMessage()
		{
			return super.toMessage() + " - " + getBaudRate() + " " + getBaudRateLabel();
		}
	}

	/**
	 * 601 Zone Alarm
	 * 
	 *
	 */
	public static class ZoneAlarm extends PartitionAndZoneEvent implements AlarmEvent
	{

		@Override
		public void updateStatus(Status status)
		{
			// The data is one partition digit followed by a three-digit zone, such as "1005" for
			// partition 1, zone 5. Only the zone flag changes, because PartitionEvent.updateStatus
			// is not called.
			status.setZoneAlarm(getZone(), true);
		}
	}

	/**
	 * 602 Zone Alarm Restore
	 * 
	 *
	 */
	public static class ZoneAlarmRestore extends PartitionAndZoneEvent implements AlarmRestoreEvent
	{
		@Override
		public void updateStatus(Status status)
		{
			status.setZoneAlarm(getZone(), false);
		}
	}

	/**
	 * 603 Zone Tamper
	 * 
	 *
	 */
	public static class ZoneTamper extends PartitionAndZoneEvent implements AlarmEvent
	{
		@Override
		public void updateStatus(Status status)
		{
			status.setZoneTamper(getZone(), true);
		}
	}

	/**
	 * 604 Zone Tamper Restore
	 * 
	 *
	 */
	public static class ZoneTamperRestore extends PartitionAndZoneEvent implements AlarmRestoreEvent
	{
		@Override
		public void updateStatus(Status status)
		{
			status.setZoneTamper(getZone(), false);
		}
	}

	/**
	 * 605 Zone Fault
	 * 
	 *
	 */
	public static class ZoneFault extends ZoneEvent
	{
		@Override
		public void updateStatus(Status status)
		{
			status.setZoneFault(getZone(), true);
		}
	}

	/**
	 * 606 Zone Fault Restore
	 * 
	 *
	 */
	public static class ZoneFaultRestore extends ZoneEvent
	{
		@Override
		public void updateStatus(Status status)
		{
			status.setZoneFault(getZone(), false);
		}
	}

	/**
	 * 609 Zone Open
	 * 
	 *
	 */
	public static class ZoneOpen extends ZoneEvent
	{
		@Override
		public void updateStatus(Status status)
		{
			status.setZoneOpen(getZone(), true);
		}
	}

	/**
	 * 610 Zone Restored
	 * 
	 *
	 */
	public static class ZoneRestored extends ZoneEvent
	{
		@Override
		public void updateStatus(Status status)
		{
			status.setZoneOpen(getZone(), false);
		}
	}

	/**
	 * 615 Zone Timer Dump
	 * 
	 *
	 */
	public static class ZoneTimerDump extends Event
	{
		/**
		 * This is the largest time the 16-bit field can express, in seconds: 65535 * 5 = 327675, a
		 * little over 91 hours.
		 */
		private final int MaxTime = 0xffff * 5;

		/**
		 * Default Constructor
		 */
		public ZoneTimerDump()
		{
			super();
		}

		/**
		 * Create a new instance of the event
		 * 
		 * @param timers The zone times
		 * @return The event instance
		 */
		public static ZoneTimerDump createInstance(long[] timers)
		{
			long now = System.currentTimeMillis();
			int len = timers.length;

			int[] zones = new int[len];
			for (int i = 0; i < timers.length && i < len; ++i)
			{
				long timer = timers[i];
				// A zero timestamp encodes as 0 and a negative one as 0xffff. getZoneTimers reads
				// these back as -1 and as 0 seconds.
				if (timer == 0)
					zones[i] = 0;
				else if (timer > 0)
				{
					// Elapsed time is counted in 5-second units and stored as 0xffff minus that
					// count, the inverse of getZoneTimers. A zone restored 60 seconds ago gives 12
					// and is stored as 65523. Counts above 0xffff are stored as 0.
					int val = (int)((now - timer) / 5000);
					zones[i] = val;
					zones[i] = (val > 0xffff ? 0 : 0xffff - val);
				}
				else
					zones[i] = 0xffff;
			}
			StringBuilder data = new StringBuilder();
			for (int i = 0; i < len; ++i)
			{
				// The low byte goes first, then the high byte, in the order getZoneTimers expects.
				data.append(Util.asByte(zones[i]));
				data.append(Util.asByte(zones[i] >> 8));
			}
			return (ZoneTimerDump)(newEventInstance(ZoneTimerDump.class, data.toString()));
		}

		/**
		 * Get the restored time
		 * 
		 * @return The restored time
		 */
		public long[] getRestoredTimes()
		{
			int[] timers = getZoneTimers();
			long[] restored = new long[timers.length];
			long time = System.currentTimeMillis();
			for (int i = 0; i < timers.length; ++i)
			{
				int timer = timers[i];
				// Times are counted back from the clock at the moment of decoding, not from the
				// event time, and only to 5-second precision. A value of -1 maps to the oldest
				// expressible time. getZoneTimers produces no other negative value, so restored
				// entries are otherwise always filled.
				if (timer >= 0)
					restored[i] = time - (timer * 1000L);
				else if (timer == -1)
					restored[i] = time - MaxTime * 1000L;
			}
			return restored;
		}

		/**
		 * Get the individual zone timers
		 * 
		 * @return array of zone timers
		 */
		public int[] getZoneTimers()
		{
			String data = getData();
			int len = (data.length() / 4);
			int[] timers = new int[len];
			for (int i = 0; i < len; ++i)
			{
				int pos = i * 4;
				// Each zone takes four hex characters with the low byte first, so the two pairs
				// are swapped before parsing. For example "F3FF" becomes 0xFFF3 = 65523, which
				// gives (65535 - 65523) * 5 = 60 seconds.
				int val = Integer.parseInt(data.substring(pos + 2, pos + 4) + data.substring(pos, pos + 2), 16);
				// An encoded 0 reads back as -1, the "no time" value that getRestoredTimes and
				// toMessage handle apart. Any other value counts down from 0xffff in 5-second
				// steps.
				timers[i] = (val == 0 ? -1 : (0xffff - val) * 5);
			}
			return timers;
		}

		@Override
		public String toMessage()
		{
			int[] timers = getZoneTimers();
			String times = "";
			for (int time : timers)
			{
				times += " " + (time == -1 ? "-" : time);
			}
			return super.toMessage() + times;
		}

		@Override
		public void updateStatus(Status status)
		{
			long[] restores = getRestoredTimes();
			for (int i = 0; i < restores.length; ++i)
			{
				// Array index 0 is zone 1.
				status.setZoneRestored(i + 1, restores[i]);
			}
		}
	}

	/**
	 * 616 Bypassed Zones Bitfield Dump
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class BypassedZonesBitfieldDump extends Event
	{
		/**
		 * Default Constructor
		 */
		public BypassedZonesBitfieldDump()
		{
			super();
		}

		/**
		 * Get the zones bitfield in event message format
		 * 
		 * @return The bitfield in string format
		 */
		@Override
		public String toMessage()
		{
			String data = getData();
			return (data == null ? super.toMessage() : super.toMessage() + "-" + data);
		}
	}

	/**
	 * 618 Log Event
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class LogEvent extends Event
	{
		/**
		 * Default Constructor
		 */
		public LogEvent()
		{
			super();
		}

		/**
		 * Create a new instance of the event
		 * 
		 * @param log The log record data
		 * @return The event instance
		 */
		public static LogEvent createInstance(LogRecord log)
		{
			return (LogEvent)newEventInstance(LogEvent.class, log.toString());
		}
	}

	/**
	 * 619 Log End Event
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class LogEnd extends Event
	{
		/**
		 * Default Constructor
		 */
		public LogEnd()
		{
			super();
		}
	}

	/**
	 * 620 Duress Alarm
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class DuressAlarm extends Event implements AlarmEvent
	{
		/**
		 * Default Constructor
		 */
		public DuressAlarm()
		{
			super();
		}

		/**
		 * Get the access code duress is associated
		 * 
		 * @return The access code id
		 */
		public int getCode()
		{
			return Integer.parseInt(getData());
		}

		/**
		 * Create the event message
		 * 
		 * @return The event message
		 */
		@Override
		public String toMessage()
		{
			return super.toMessage() + " - " + getCode();
		}
	}

	/**
	 * 621 Fire Key Alarm
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class FireKeyAlarm extends Event implements AlarmEvent
	{
		/**
		 * Default Constructor
		 */
		public FireKeyAlarm()
		{
			super();
		}
	}

	/**
	 * 622 Fire Key Restore
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class FireKeyRestore extends Event implements AlarmRestoreEvent
	{
		/**
		 * Default Constructor
		 */
		public FireKeyRestore()
		{
			super();
		}
	}

	/**
	 * 623 Auxiliary Key Alarm
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class AuxKeyAlarm extends Event implements AlarmEvent
	{
		/**
		 * Default Constructor
		 */
		public AuxKeyAlarm()
		{
			super();
		}
	}

	/**
	 * 624 Auxiliary Key Restore
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class AuxKeyRestore extends Event implements AlarmRestoreEvent
	{
		/**
		 * Default Constructor
		 */
		public AuxKeyRestore()
		{
			super();
		}
	}

	/**
	 * 625 Panic Key Alarm
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class PanicKeyAlarm extends Event implements AlarmEvent
	{
		/**
		 * Default Constructor
		 */
		public PanicKeyAlarm()
		{
			super();
		}
	}

	/**
	 * 626 Panic Key Restore
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class PanicKeyRestore extends Event implements AlarmRestoreEvent
	{
		/**
		 * Default Constructor
		 */
		public PanicKeyRestore()
		{
			super();
		}
	}

	/**
	 * 631 Auxiliary Input Alarm
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class AuxInputAlarm extends Event implements AlarmEvent
	{
		/**
		 * Default Constructor
		 */
		public AuxInputAlarm()
		{
			super();
		}
	}

	/**
	 * 632 Auxiliary Input Restore
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class AuxInputRestore extends Event implements AlarmRestoreEvent
	{
		/**
		 * Default Constructor
		 */
		public AuxInputRestore()
		{
			super();
		}
	}

	/**
	 * 650 Partition Ready
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class PartitionReady extends PartitionStatusEvent
	{
		/**
		 * Default Constructor
		 */
		public PartitionReady()
		{
			super();
		}

		// Ready, not-ready, ready-to-force-arm and disarm reports all mark the partition as
		// neither armed nor in alarm.
		@Override
		protected Boolean inAlarm()
		{
			return Boolean.FALSE;
		}

		@Override
		protected Boolean inArmed()
		{
			return Boolean.FALSE;
		}
	}

	/**
	 * 651 Partition Not Ready
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class PartitionNotReady extends PartitionStatusEvent
	{
		/**
		 * Default Constructor
		 */
		public PartitionNotReady()
		{
			super();
		}

		@Override
		protected Boolean inAlarm()
		{
			return Boolean.FALSE;
		}

		@Override
		protected Boolean inArmed()
		{
			return Boolean.FALSE;
		}
	}

	/**
	 * 652 Partition Armed
	 * 
	 *
	 */
	public static class PartitionArmed extends PartitionStatusEvent implements ArmDisarmEvent
	{
		private static String[] armingModes = { "Away", "Stay", "Away, No Delay", "Stay, No Delay", "Night" };

		/**
		 * Get the arming mode
		 * 
		 * @return The arming mode
		 */
		public ArmingMode getArmingMode()
		{
			return ArmingMode.values()[getArmingModeValue()];
		}

		/**
		 * Get the Arming mode label
		 * 
		 * @return The arming mode label
		 */
		public String getArmingModeLabel()
		{
			return armingModes[getArmingModeValue()];
		}

		/**
		 * Get the Arming mode
		 * 
		 * @return The arming mode value
		 */
		public int getArmingModeValue()
		{
			// Everything after the one-digit partition is the mode. It indexes both armingModes
			// and ArmingMode, which must stay in the same order. "12" gives partition 1, mode 2,
			// "Away, No Delay".
			return Integer.parseInt(getData().substring(1));
		}

		@Override
		protected Boolean inArmed()
		{
			return Boolean.TRUE;
		}

		@Override
		public String toMessage()
		{
			return super.toMessage() + "/" + getArmingModeLabel();
		}

		@Override
		public void updateStatus(Status status)
		{
			// Unlike the inherited update, this uses the arming mode label as the status text and
			// passes null for alarm. It then asks for a single beep.
			status.setPartitionStatus(getPartition(), "Armed: " + getArmingModeLabel(), Boolean.TRUE, null);
			status.notifyPlayBeeps(1);
		}

		/**
		 * Arming mode enumerations
		 * 
		 *
		 */
		public enum ArmingMode
		{
			/**
			 * Arming Away
			 */
			Away,
			/**
			 * Arming in stay
			 */
			Stay,
			/**
			 * Arming away with no delay
			 */
			AwayNoDelay,
			/**
			 * Arming stay with no delay
			 */
			StayNoDelay,
			/**
			 * Arming for night mode
			 */
			Night
		}
	}

	/**
	 * 653 Partition Ready to Force Arm
	 * 
	 *
	 */
	public static class PartitionReadyToForceArm extends PartitionStatusEvent
	{
		/**
		 * Default Constructor
		 */
		public PartitionReadyToForceArm()
		{
			super();
		}

		@Override
		protected Boolean inAlarm()
		{
			return Boolean.FALSE;
		}

		@Override
		protected Boolean inArmed()
		{
			return Boolean.FALSE;
		}
	}

	/**
	 * 654 Partition In Alarm
	 * 
	 *
	 */
	public static class PartitionInAlarm extends PartitionStatusEvent implements AlarmEvent
	{
		/**
		 * Default Constructor
		 */
		public PartitionInAlarm()
		{
			super();
		}

		/**
		 * Only the alarm state is reported; armed stays null from the base class.
		 */
		@Override
		protected Boolean inAlarm()
		{
			return Boolean.TRUE;
		}
	}

	/**
	 * 655 Partition Disarmed
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class PartitionDisarmed extends PartitionStatusEvent implements ArmDisarmEvent
	{
		/**
		 * Default Constructor
		 */
		public PartitionDisarmed()
		{
			super();
		}

		@Override
		protected Boolean inAlarm()
		{
			return Boolean.FALSE;
		}

		@Override
		protected Boolean inArmed()
		{
			return Boolean.FALSE;
		}

		@Override
		public void updateStatus(Status status)
		{
			status.notifyPlayBeeps(5);
			super.updateStatus(status);
		}
	}

	/** 656 Exit Delay In Progress
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class ExitDelayInProgress extends PartitionStatusEvent
	{
		/**
		 * Default Constructor
		 */
		public ExitDelayInProgress()
		{
			super();
		}

		// Exit and entry delays count as armed, and alarm is left null.
		@Override
		protected Boolean inArmed()
		{
			return Boolean.TRUE;
		}

		@Override
		public void updateStatus(Status status)
		{
			status.notifyPlayBeeps(3);
			super.updateStatus(status);
		}
	}

	/** 657 Entry Delay In Progress
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class EntryDelayInProgress extends PartitionStatusEvent
	{
		/**
		 * Default Constructor
		 */
		public EntryDelayInProgress()
		{
			super();
		}

		@Override
		protected Boolean inArmed()
		{
			return Boolean.TRUE;
		}
	}

	/** 658 Partition Failed To Arm
	 * 
	 *
	 */
	public static class PartitionFailedToArm extends PartitionStatusEvent implements ArmDisarmEvent
	{
		/**
		 * Default Constructor
		 */
		public PartitionFailedToArm()
		{
			super();
		}

		@Override
		protected Boolean inArmed()
		{
			return Boolean.FALSE;
		}

		@Override
		public void updateStatus(Status status)
		{
			status.notifyPlayBuzz(5);
			super.updateStatus(status);
		}
	}

	/** 659 Keypad Blanking
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class KeypadBlanking extends PartitionStatusEvent
	{
		/**
		 * Default Constructor
		 */
		public KeypadBlanking()
		{
			super();
		}
	}

	/** 660 Command Output In Progress
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class CommandOutputInProgress extends PartitionStatusEvent
	{
		/**
		 * Default Constructor
		 */
		public CommandOutputInProgress()
		{
			super();
		}
	}

	/**
	 * 663 Chime Enabled
	 * 
	 *
	 */
	public static class ChimeEnabled extends PartitionEvent
	{
		/**
		 * Default Constructor
		 */
		public ChimeEnabled()
		{
			super();
		}

		@Override
		public void updateStatus(Status status)
		{
			// Only partition 1 drives the keypad chime LED. Chime changes on other partitions
			// leave the status unchanged.
			if (getPartition() == 1)
				status.setPanelLedState(Status.Leds.Ch.ordinal(), true);
		}
	}

	/**
	 * 664 Chime Disabled
	 * 
	 *
	 */
	public static class ChimeDisabled extends PartitionEvent
	{
		/**
		 * Default Constructor
		 */
		public ChimeDisabled()
		{
			super();
		}

		@Override
		public void updateStatus(Status status)
		{
			if (getPartition() == 1)
				status.setPanelLedState(Status.Leds.Ch.ordinal(), false);
		}
	}

	/** 670 Invalid Access Code
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class InvalidAccessCode extends PartitionStatusEvent
	{
		/**
		 * Default Constructor
		 */
		public InvalidAccessCode()
		{
			super();
		}
	}

	/** 671 Function Not Available
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class FunctionNotAvailable extends PartitionStatusEvent
	{
		/**
		 * Default Constructor
		 */
		public FunctionNotAvailable()
		{
			super();
		}
	}

	/** 672 Fail To Arm
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class FailToArm extends PartitionStatusEvent implements ArmDisarmEvent
	{
		/**
		 * Default Constructor
		 */
		public FailToArm()
		{
			super();
		}

		@Override
		protected Boolean inArmed()
		{
			return Boolean.FALSE;
		}

		@Override
		public void updateStatus(Status status)
		{
			status.notifyPlayBuzz(5);
			super.updateStatus(status);
		}

	}

	/** 673 Partition Busy
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class PartitionBusy extends PartitionStatusEvent
	{
		/**
		 * Default Constructor
		 */
		public PartitionBusy()
		{
			super();
		}
	}

	/** 674 System Arming
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class SystemArming extends PartitionEvent implements ArmDisarmEvent
	{
		/**
		 * Default Constructor
		 */
		public SystemArming()
		{
			super();
		}

		// This reports armed through PartitionEvent.updateStatus, which uses the class name as the
		// status text.
		@Override
		protected Boolean inArmed()
		{
			return Boolean.TRUE;
		}
	}

	/**
	 * 680 Installers Mode
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class InstallersMode extends Event
	{
		/**
		 * Default Constructor
		 */
		public InstallersMode()
		{
			super();
		}
	}

	/** 700 User Closing Partition
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class UserClosing extends PartitionAndUserEvent implements ArmDisarmEvent
	{
		@Override
		protected Boolean inArmed()
		{
			return Boolean.TRUE;
		}
	}

	/**
	 * 701 Special Closing Partition
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class SpecialClosing extends PartitionEvent implements ArmDisarmEvent
	{
		/**
		 * Default Constructor
		 */
		public SpecialClosing()
		{
			super();
		}

		@Override
		protected Boolean inArmed()
		{
			return Boolean.TRUE;
		}
	}

	/**
	 * 702 Partial Closing Partition
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class PartialClosing extends PartitionEvent implements ArmDisarmEvent
	{
		/**
		 * Default Constructor
		 */
		public PartialClosing()
		{
			super();
		}

		@Override
		protected Boolean inArmed()
		{
			return Boolean.TRUE;
		}
	}

	/**
	 * 750 User Opening Partition
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class UserOpening extends PartitionAndUserEvent implements ArmDisarmEvent
	{
		@Override
		protected Boolean inAlarm()
		{
			return Boolean.FALSE;
		}

		@Override
		protected Boolean inArmed()
		{
			return Boolean.FALSE;
		}
	}

	/**
	 * 751 Special Opening Partition
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class SpecialOpening extends PartitionEvent implements ArmDisarmEvent
	{
		/**
		 * Default Constructor
		 */
		public SpecialOpening()
		{
			super();
		}

		@Override
		protected Boolean inAlarm()
		{
			return Boolean.FALSE;
		}

		@Override
		protected Boolean inArmed()
		{
			return Boolean.FALSE;
		}
	}

	/**
	 * 800 Panel Battery Trouble
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class PanelBatteryTrouble extends Event implements TroubleEvent
	{
		/**
		 * Default Constructor
		 */
		public PanelBatteryTrouble()
		{
			super();
		}
	}

	/**
	 * 801 Panel Battery Restore
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class PanelBatteryRestore extends Event implements RestoreEvent
	{
		/**
		 * Default Constructor
		 */
		public PanelBatteryRestore()
		{
			super();
		}
	}

	/**
	 * 802 Panel AC Trouble
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class PanelACTrouble extends Event implements TroubleEvent
	{
		/**
		 * Default Constructor
		 */
		public PanelACTrouble()
		{
			super();
		}

		@Override
		public void updateStatus(Status status)
		{
			status.setPanelLedState(Status.Leds.AC.ordinal(), true);
		}
	}

	/**
	 * 803 Panel AC Restore
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class PanelACRestore extends Event implements RestoreEvent
	{
		/**
		 * Default Constructor
		 */
		public PanelACRestore()
		{
			super();
		}

		@Override
		public void updateStatus(Status status)
		{
			status.setPanelLedState(Status.Leds.AC.ordinal(), false);
		}
	}

	/**
	 * 806 System Bell Trouble
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class SystemBellTrouble extends Event implements TroubleEvent
	{
		/**
		 * Default Constructor
		 */
		public SystemBellTrouble()
		{
			super();
		}
	}

	/**
	 * 807 System Bell Restore
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class SystemBellRestore extends Event implements RestoreEvent
	{
		/**
		 * Default Constructor
		 */
		public SystemBellRestore()
		{
			super();
		}
	}

	/**
	 * 810 TLM Line 1 Trouble
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class TLMLine1Trouble extends Event implements TroubleEvent
	{
		/**
		 * Default Constructor
		 */
		public TLMLine1Trouble()
		{
			super();
		}
	}

	/**
	 * 811 TLM Line 1 Restore
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class TLMLine1Restore extends Event implements RestoreEvent
	{
		/**
		 * Default Constructor
		 */
		public TLMLine1Restore()
		{
			super();
		}
	}

	/**
	 * 812 TLM Line 2 Trouble
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class TLMLine2Trouble extends Event implements TroubleEvent
	{
		/**
		 * Default Constructor
		 */
		public TLMLine2Trouble()
		{
			super();
		}
	}

	/**
	 * 813 TLM Line 2 Restore
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class TLMLine2Restore extends Event implements RestoreEvent
	{
		/**
		 * Default Constructor
		 */
		public TLMLine2Restore()
		{
			super();
		}
	}

	/**
	 * 814 FTC Trouble
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class FTCTrouble extends Event implements TroubleEvent
	{
		/**
		 * Default Constructor
		 */
		public FTCTrouble()
		{
			super();
		}
	}

	/**
	 * 816 Buffer Near Full
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class BufferNearFull extends Event implements TroubleEvent
	{
		/**
		 * Default Constructor
		 */
		public BufferNearFull()
		{
			super();
		}
	}

	/**
	 * 821 General Device Low Battery Trouble
	 * 
	 *
	 */
	public static class GeneralDeviceLowBatteryTrouble extends ZoneEvent implements TroubleEvent
	{
	}

	/**
	 * 822 General Device Low Battery Restore
	 * 
	 *
	 */
	public static class GeneralDeviceLowBatteryRestore extends ZoneEvent implements RestoreEvent
	{
	}

	/**
	 * 825 Wireless Key Low Battery Trouble
	 * 
	 *
	 */
	public static class WirelessKeyLowBatteryTrouble extends DeviceEvent implements TroubleEvent
	{
	}

	/**
	 * 826 Wireless Key Low Battery Restore
	 * 
	 *
	 */
	public static class WirelessKeyLowBatteryRestore extends DeviceEvent implements RestoreEvent
	{
	}

	/**
	 * 827 Handheld Keypad Low Battery Trouble
	 * 
	 *
	 */
	public static class HandheldKeypadLowBatteryTrouble extends DeviceEvent implements TroubleEvent
	{
	}

	/**
	 * 828 Handheld Keypad Low Battery Restore
	 * 
	 *
	 */
	public static class HandheldKeypadLowBatteryRestore extends DeviceEvent implements RestoreEvent
	{
	}

	/**
	 * 829 General System Tamper
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class GeneralSystemTamper extends Event implements AlarmEvent
	{
		/**
		 * Default Constructor
		 */
		public GeneralSystemTamper()
		{
			super();
		}
	}

	/**
	 * 830 General System Tamper Restore
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class GeneralSystemTamperRestore extends Event implements AlarmRestoreEvent
	{
		/**
		 * Default Constructor
		 */
		public GeneralSystemTamperRestore()
		{
			super();
		}
	}

	/**
	 * 831 Home Automation Trouble
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class HomeAutomationTrouble extends Event implements TroubleEvent
	{
		/**
		 * Default Constructor
		 */
		public HomeAutomationTrouble()
		{
			super();
		}
	}

	/**
	 * 832 Home Automation Restore
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class HomeAutomationRestore extends Event implements RestoreEvent
	{
		/**
		 * Default Constructor
		 */
		public HomeAutomationRestore()
		{
			super();
		}
	}

	/**
	 * 840 Partition Trouble
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class PartitionTrouble extends PartitionEvent
	{
		/**
		 * Default Constructor
		 */
		public PartitionTrouble()
		{
			super();
		}

		@Override
		public void updateStatus(Status status)
		{
			status.setPartitionTrouble(getPartition(), true);
		}
	}

	/**
	 * 841 Partition Trouble Restore
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class PartitionTroubleRestore extends PartitionEvent
	{
		/**
		 * Default Constructor
		 */
		public PartitionTroubleRestore()
		{
			super();
		}

		@Override
		public void updateStatus(Status status)
		{
			status.setPartitionTrouble(getPartition(), false);
		}
	}

	/**
	 * 842 Fire Trouble Alarm
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class FireTroubleAlarm extends Event implements TroubleEvent
	{
		/**
		 * Default Constructor
		 */
		public FireTroubleAlarm()
		{
			super();
		}
	}

	/**
	 * 843 Fire Trouble Alarm Restore
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class FireTroubleAlarmRestore extends Event implements RestoreEvent
	{
		/**
		 * Default Constructor
		 */
		public FireTroubleAlarmRestore()
		{
			super();
		}
	}

	/**
	 * 849 Trouble Status
	 * 
	 *
	 */
	public static class TroubleStatus extends Event
	{
		/**
		 * This field shadows Event.time. It always holds the construction time, and setTime does
		 * not change it, so isExpired counts from when the object was created.
		 */
		private long time = System.currentTimeMillis();
		private final String[] troubleStrings = { "Service is Required", "AC Power Lost", "Telephone Line Fault", "Failure to Communicate",
				"Sensor/Zone Fault", "Sensor/Zone Tamper", "Sensor/Zone Low Battery", "Loss of Time" };

		/**
		 * Default Constructor
		 */
		public TroubleStatus()
		{
			super();
		}

		/** 
		 * Get the trouble bit values
		 * 
		 * @return The trouble bit value
		 */
		private int getTrouble()
		{
			// The whole data is one hex bitfield; "03" gives 3.
			return Integer.parseInt(getData(), 16);
		}

		/** 
		 * Create a trouble list
		 * 
		 * @return The trouble description
		 */
		private String getTroublesString()
		{
			StringBuilder sb = new StringBuilder();
			for (String trouble : getTroubles())
			{
				sb.append(", ");
				sb.append(trouble);
			}
			// Each entry was preceded by ", ", so the first two characters are dropped. With no
			// troubles the result is null.
			return (sb.length() < 2 ? null : sb.substring(2));
		}

		/** 
		 * AC Trouble Status
		 * 
		 * @return true if an ac trouble is set false if all good
		 */
		private boolean isAcTrouble()
		{
			// Bit 1 is the "AC Power Lost" entry of troubleStrings.
			return ((getTrouble() & 0x02) != 0);
		}

		/** 
		 * Get the trouble
		 * 
		 * @return The trouble array
		 */
		public String[] getTroubles()
		{
			List<String> troubles = new ArrayList<>();
			int states = getTrouble();
			// Only the low eight bits are read, with bit 0 mapping to troubleStrings[0]. 0x03
			// gives "Service is Required" and "AC Power Lost".
			for (int i = 0; i < 8; ++i)
			{
				if ((states & 1) != 0)
					troubles.add(troubleStrings[i]);
				states >>= 1;
			}
			return troubles.toArray(new String[troubles.size()]);
		}

		/** 
		 * Is this trouble expired
		 * 
		 * @return true if expired - false if not
		 */
		public boolean isExpired()
		{
			// A trouble status expires seven minutes after creation.
			return (time + TimeUnit.MINUTES.toMillis(7) < System.currentTimeMillis());
		}

		@Override
		public String toMessage()
		{
			String msg = getTroublesString();
			return super.toMessage() + " " + getData() + (msg == null ? "" : " " + msg);
		}

		@Override
		public void updateStatus(Status status)
		{
			status.setPanelLedState(Status.Leds.AC.ordinal(), isAcTrouble());
			status.setMessage(0, getTroublesString());
		}
	}

	/**
	 * 900 Code Required
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class CodeRequired extends Event
	{
		/**
		 * Default Constructor
		 */
		public CodeRequired()
		{
			super();
		}
	}

	/**
	 * 901 LCD Update
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class LCDUpdate extends Event
	{
		/**
		 * Default Constructor
		 */
		public LCDUpdate()
		{
			super();
		}

		/** 
		 * Get the LCD Update column
		 * 
		 * @return The column number
		 */
		public int getColumn()
		{
			return Integer.parseInt(getData().substring(1, 3));
		}

		/** 
		 * Get the LCD Update count
		 * 
		 * @return The text count 
		 */
		public int getCount()
		{
			return Integer.parseInt(getData().substring(3, 5));
		}

		/** 
		 * Get the LCD Update Line
		 * 
		 * @return The line number
		 */
		public int getLine()
		{
			return Integer.parseInt(getData().substring(0, 1));
		}

		/** 
		 * Get the LCD Update Text
		 * 
		 * @return The text
		 */
		public String getText()
		{
			return getData().substring(5, getCount() + 5);
		}

		@Override
		public String toMessage()
		{
			return super.toMessage() + " Line " + getLine() + " Col " + getColumn() + " '" + getText() + "'";
		}

		@Override
		public void updateStatus(Status status)
		{
			status.setMessage(getLine(), getText());
		}
	}

	/**
	 * 902 LCD Cursor
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class LCDCursor extends Event
	{
		private static String[] cursorType = { "OFF", "Normal (underscore)", "Block" };

		/**
		 * Default Constructor
		 */
		public LCDCursor()
		{
			super();
		}

		/** 
		 * Get the cursor column number
		 * 
		 * @return The column number
		 */
		public int getColumn()
		{
			return Integer.parseInt(getData().substring(2, 4));
		}

		/** 
		 * Get the LCD Cursor Type
		 * 
		 * @return The LCD Cursor type
		 */
		public int getCursorType()
		{
			return Integer.parseInt(getData().substring(0, 1));
		}

		/** 
		 * Get the cursor line number
		 * 
		 * @return The cursor line number
		 */
		public int getLine()
		{
			return Integer.parseInt(getData().substring(1, 2));
		}

		@Override
		public String toMessage()
		{
			return super.toMessage() + " Line " + getLine() + " Col " + getColumn() + " Type " + cursorType[getCursorType()];
		}
	}

	/**
	 * 903 LED Status
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class LEDStatus extends Event
	{
		/**
		 * Default Constructor
		 */
		public LEDStatus()
		{
			super();
		}

		/** 
		 * Get the LED name
		 * 
		 * @param value The led value
		 * @return The LED name
		 */
		public static String getLEDName(int value)
		{
			// The value is an index into Status.Leds, so LED numbers in the data follow that
			// enum's order.
			return Status.Leds.values()[value].toString();
		}

		/** 
		 * Get the LED name
		 * 
		 * @return The LED Name
		 */
		public String getLEDName()
		{
			return getLEDName(getNumber());
		}

		/** 
		 * Get the LED Number
		 * 
		 * @return The LED number
		 */
		public int getNumber()
		{
			return Integer.parseInt(getData().substring(0, 1));
		}

		/** 
		 * Get the LED State
		 * 
		 * @return The led state
		 */
		public Status.LedState getState()
		{
			// The second digit indexes Status.LedState.
			return Status.LedState.values()[Integer.parseInt(getData().substring(1, 2))];
		}

		@Override
		public String toMessage()
		{
			return super.toMessage() + " LED " + getNumber() + " " + getLEDName() + " Status " + getState();
		}

		@Override
		public void updateStatus(Status status)
		{
			Status.LedState ledState = getState();
			int led = getNumber();
			// A FLASHING LED is marked flashing but not on, and ON clears flashing. Any other
			// state clears both.
			status.setPanelLedFlashing(led, ledState == Status.LedState.FLASHING);
			status.setPanelLedState(led, ledState == Status.LedState.ON);
		}
	}

	/**
	 * 904 Beep Status
	 * 
	 *
	 */
	public static class BeepStatus extends DurationEvent
	{
		@Override
		public void updateStatus(Status status)
		{
			status.notifyPlayBeeps(getDuration());
		}
	}

	/**
	 * 905 Tone Status
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class ToneStatus extends Event
	{
		/**
		 * Default Constructor
		 */
		public ToneStatus()
		{
			super();
		}

		/** 
		 * Get the number of beeps
		 * 
		 * @return The number of beeps
		 */
		public int getBeeps()
		{
			return Integer.parseInt(getData().substring(1, 2));
		}

		/** 
		 * Get the beep interval
		 * 
		 * @return The beep interval
		 */
		public int getInterval()
		{
			return Integer.parseInt(getData().substring(2, 4));
		}

		/** 
		 * Is the beep sequence constant
		 * 
		 * @return true if constant or false non contant
		 */
		public boolean isConstant()
		{
			return getBeeps() == 0;
		}

		/** 
		 * Is the beep in the on or off state
		 * 
		 * @return true is the on state false offstate
		 */
		public boolean isOn()
		{
			// The data layout is on flag (1 digit), beep count (1), interval (2). A beep count of
			// 0 means a constant tone switched by the on flag.
			return (Integer.parseInt(getData().substring(0, 1)) != 0);
		}

		@Override
		public String toMessage()
		{
			return super.toMessage() + " Constant " + (isConstant() ? "ON" : "OFF") + " Beeps " + getBeeps() + " Interval " + getInterval();
		}

		@Override
		public void updateStatus(Status status)
		{
			if (isConstant())
				status.notifyPlayTone(isOn());
			else
				status.notifyPlayTones(getBeeps(), getInterval());
		}
	}

	/**
	 * 906 Buzzer Status
	 * 
	 *
	 */
	public static class BuzzerStatus extends DurationEvent
	{
		@Override
		public void updateStatus(Status status)
		{
			status.notifyPlayBuzz(getDuration());
		}
	}

	/**
	 * 907 Door Chime Status
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class DoorChimeStatus extends Event
	{
		/**
		 * Default Constructor
		 */
		public DoorChimeStatus()
		{
			super();
		}
	}

	/**
	 * 908 Software Version
	 *
	 */
	@SuppressWarnings({ "unused", "WeakerAccess" })
	public static class SoftwareVersion extends Event
	{
		/**
		 * Default Constructor
		 */
		public SoftwareVersion()
		{
			super();
		}

		/**
		 * Create a new instance of the event
		 * 
		 * @param version The software version string
		 * @return The event instance
		 */
		public static SoftwareVersion createInstance(String version)
		{
			// Short versions are padded with spaces to six characters so the three two-character
			// getters stay in range. Longer strings are kept whole, and only their first six
			// characters are read.
			if (version.length() < 6)
				version = (version + "      ").substring(0, 6);
			return (SoftwareVersion)(newEventInstance(SoftwareVersion.class, version));
		}

		/** 
		 * Get the future version
		 * 
		 * @return the future version
		 */
		public String getFuture()
		{
			return getData().substring(4, 6);
		}

		/** 
		 * Get the sub version
		 * 
		 * @return the sub version
		 */
		public String getSubVersion()
		{
			return getData().substring(2, 4);
		}

		/** 
		 * Get the version
		 * 
		 * @return the version
		 */
		public String getVersion()
		{
			return getData().substring(0, 2);
		}

		@Override
		public String toMessage()
		{
			return super.toMessage() + " " + data;
		}

		@Override
		public void updateStatus(Status status)
		{
			status.setSoftwareVersion(versionToString());
		}

		/** 
		 * Set software version to string
		 * 
		 * @return The version as a string
		 */
		public String versionToString()
		{
			return "Version " + getVersion() + " Subversion " + getSubVersion() + " Future " + getFuture();
		}
	}

	/**
	 * 912 Command Output Pressed
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class CommandOutputPressed extends Event
	{
		/**
		 * Default Constructor
		 */
		public CommandOutputPressed()
		{
			super();
		}

	}

	/**
	 * 921 Master Code Required
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class MasterCodeRequired extends Event
	{
		/**
		 * Default Constructor
		 */
		public MasterCodeRequired()
		{
			super();
		}
	}

	/**
	 * 922 Installers Code Required
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class InstallersCodeRequired extends Event
	{
		/**
		 * Default Constructor
		 */
		public InstallersCodeRequired()
		{
			super();
		}
	}

	/**
	 * Base class for events carrying a zone number
	 */
	public abstract static class ZoneEvent extends Event
	{
		/**
		 * Default Constructor
		 */
		public ZoneEvent()
		{
			super();
		}

		/** 
		 * Get the zone number
		 * 
		 * @return The zone string
		 */
		public int getZone()
		{
			// The zone is the first three characters; any further data is ignored.
			return Integer.parseInt(getData().substring(0, 3));
		}

		@Override
		public String toMessage()
		{
			return super.toMessage() + " Zone " + getZone();
		}

	}

	/** 
	 * Base class for all unsupported events
	 * 
	 *
	 */
	public abstract static class UnsupportedEvent extends Event implements InvalidEvent
	{
		/**
		 * Default Constructor
		 */
		public UnsupportedEvent()
		{
			// Unsupported events keep their id in the table but carry the InvalidEvent marker, so
			// isValid returns false for them.
			super();
		}

		@Override
		public String toMessage()
		{
			return formatEvent(getEvent()) + " " + super.toMessage() + " - is not supported";
		}
	}

	/**
	 * Marker for panel restore events
	 */
	public interface RestoreEvent extends PanelEvent
	{
	}

	/**
	 * Marker for panel trouble events
	 */
	public interface TroubleEvent extends PanelEvent
	{
	}

	/**
	 * Marker for panel events
	 */
	public interface PanelEvent
	{
	}

	/**
	 * Base class for partition events that update the partition status display name
	 */
	public abstract static class PartitionStatusEvent extends PartitionEvent
	{
		/**
		 * Private, so only classes nested in Events can extend this class. The partition data
		 * defaults to "1" until setData or setPartition replaces it.
		 */
		private PartitionStatusEvent()
		{
			this(1);
		}

		private PartitionStatusEvent(int partition)
		{
			super(partition);
		}

		/**
		 * @param clazz The event class
		 * @return The display name based on the clazz parameter
		 */
		public static String getDisplayName(Class<? extends PartitionStatusEvent> clazz)
		{
			// Drops "Partition" from the class name: PartitionReady gives "Ready", while
			// ExitDelayInProgress stays unchanged.
			return clazz.getSimpleName().replace("Partition", "");
		}

		/**
		 * @return The display name based on this classes name
		 */
		public String getDisplayName()
		{
			return getName().replace("Partition", "");
		}

		@Override
		public void updateStatus(Status status)
		{
			// inArmed and inAlarm return null wherever a subclass does not override them.
			status.setPartitionStatus(getPartition(), getDisplayName(), inArmed(), inAlarm());
		}

	}

	/**
	 * Base class for events whose data starts with a partition number
	 */
	public abstract static class PartitionEvent extends Event
	{
		private PartitionEvent()
		{
			this(1);
		}

		private PartitionEvent(int partition)
		{
			super();
			setData(String.valueOf(partition));
		}

		/** 
		 * Get the partition number
		 * 
		 * @return The partition number
		 */
		public int getPartition()
		{
			// The partition is always a single character, so partitions above 9 cannot be read
			// back.
			return Integer.parseInt(getData().substring(0, 1));
		}

		/**
		 * Is the partition in alarm
		 * 
		 * @return true or false or null if unknown
		 */
		protected Boolean inAlarm()
		{
			return null;
		}

		/**
		 * Is the partition armed
		 * 
		 * @return true or false or null if unknown
		 */
		protected Boolean inArmed()
		{
			return null;
		}

		/**
		 * Set the partiton number
		 * 
		 * @param partition The partition number to set to
		 */
		public void setPartition(int partition)
		{
			String part = Integer.toString(partition);
			// Replaces only the first character and keeps the rest, so data "1005" with partition
			// 2 becomes "2005". The data must not be null.
			setData(getData().length() > 1 ? part + getData().substring(1) : part);
		}

		@Override
		public String toMessage()
		{
			return super.toMessage() + " Partition " + getPartition();
		}

		@Override
		public void updateStatus(Status status)
		{
			// Uses the full class name as the status text, whereas PartitionStatusEvent removes
			// "Partition".
			status.setPartitionStatus(getPartition(), getName(), inArmed(), inAlarm());
		}

	}

	/**
	 * Base class for events carrying a partition and a zone number
	 */
	public abstract static class PartitionAndZoneEvent extends PartitionEvent
	{
		/**
		 * Default Constructor
		 */
		public PartitionAndZoneEvent()
		{
			super();
		}

		/** 
		 * Get the partition zone
		 * 
		 * @return The zone in the partition
		 */
		public int getZone()
		{
			// Characters 1 to 4 follow the one-digit partition, so "1005" gives zone 5.
			return Integer.parseInt(getData().substring(1, 4));
		}

		@Override
		public String toMessage()
		{
			return super.toMessage() + " Zone " + getZone();
		}

	}

	/**
	 * Base class for events carrying a partition and a user code
	 */
	public abstract static class PartitionAndUserEvent extends PartitionEvent
	{
		/**
		 * Default Constructor
		 */
		public PartitionAndUserEvent()
		{
			super();
		}

		/** 
		 * Get the code
		 * 
		 * @return The code that was used
		 */
		public String getUserCode()
		{
			// The code is the four characters after the one-digit partition. "10040" gives
			// partition 1 and code "0040".
			return getData().substring(1, 5);
		}

		@Override
		public String toMessage()
		{
			return super.toMessage() + " UserCode " + getUserCode();
		}
	}

	/** Keypad Lockout
	 * 
	 *
	 */
	@SuppressWarnings({ "unused" })
	public static class KeypadLockout extends PartitionStatusEvent
	{
		/**
		 * Default Constructor
		 */
		public KeypadLockout()
		{
			// Not registered in the id table, so no incoming id produces this event.
			super();
		}
	}

	/**
	 * Marker for events that are not valid
	 */
	public interface InvalidEvent
	{
	}

	/**
	 * Base class for events carrying a duration
	 */
	public abstract static class DurationEvent extends Event
	{
		/**
		 * Default Constructor
		 */
		public DurationEvent()
		{
			super();
		}

		/** 
		 * Get the duration
		 * 
		 * @return The duration value
		 */
		public int getDuration()
		{
			// The first three characters are the duration; "005" gives 5.
			return Integer.parseInt(getData().substring(0, 3));
		}

		@Override
		public String toMessage()
		{
			return super.toMessage() + " Duration " + getDuration();
		}
	}

	/**
	 * Base class for events carrying a device number
	 */
	public abstract static class DeviceEvent extends Event
	{
		/**
		 * Default Constructor
		 */
		public DeviceEvent()
		{
			super();
		}

		/** 
		 * Get the device number
		 * 
		 * @return The device number
		 */
		public int getDevice()
		{
			// The whole data is the device number.
			return Integer.parseInt(getData());
		}

		@Override
		public String toMessage()
		{
			return super.toMessage() + " Device " + getDevice();
		}
	}

	/**
	 * Event for a packet with a bad checksum
	 */
	public static class BadChecksumEvent extends Event implements InvalidEvent
	{
		private Packet packet;

		/**
		 * Constructor for a bad checksum event
		 * 
		 * @param packet The packet with the bad checksum
		 */
		public BadChecksumEvent(Packet packet)
		{
			// This class is not in the id table, so it is only ever created directly, never
			// through newEventInstance.
			super();
			this.packet = packet;
		}

		@Override
		public String toMessage()
		{
			// When packet is null, only the name is shown.
			return (packet == null ? getName() : (getName() + " : " + (packet.getRawData())));
		}
	}

	/**
	 * Marker for arm / disarm events
	 */
	public interface ArmDisarmEvent
	{
	}

	/**
	 * Marker for alarm restore events
	 */
	public interface AlarmRestoreEvent
	{
	}

	/**
	 * Marker for alarm events
	 */
	public interface AlarmEvent
	{
	}
}
