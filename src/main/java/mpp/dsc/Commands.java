/*
 * Builds and parses text commands made of a three-digit command number followed by optional data.
 * A static table links each number to a nested Command subclass. newCommandInstance(String) splits
 * a raw message, creates the matching subclass by reflection, then overwrites its data and number
 * with the received values. Each subclass keeps all of its fields packed into the one data string,
 * for example a partition digit followed by a code or keys. Display text is built through
 * toDisplayable, and passwords and codes are masked. The Command constructor reads its own number
 * back from the same table, so every registered subclass gets its number without setting it.
 */
package mpp.dsc;

import java.text.NumberFormat;
import java.util.Calendar;

import mpp.library.SparseArray;
import mpp.library.UserLog;
import mpp.library.Util;

public class Commands {
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static final String Copyright = "Copyright (c) 2021. Copyright for Example Systems, all rights reserved.";

    /**
     * Shown instead of secret data by NetworkLogin, CodeSend and PartitionCommandWithCode. It is
     * public and not final, so other code can reassign it.
     */
    public static String PASSWORD_MASK = "******";
    /**
     * Maps command numbers to classes and is also searched in reverse by getCommand(Class). Every
     * registered class appears once, so the reverse lookup gives exactly one number for each.
     */
    private static final SparseArray<Class<?>> commands = new SparseArray<>();
    /**
     * Created on first use by formatCommand and reused by every later call.
     */
    private static      NumberFormat           commandFormat;

    // do this static initialization once and once only
    static {
        // A received number of -1, as parsed from a prefix like "-01", gives an InvalidCommand,
        // whose isValid returns false.
        commands.put(-1, InvalidCommand.class);
        commands.put(0, Poll.class);
        commands.put(1, StatusRequest.class);
        commands.put(2, LabelsRequest.class);
        commands.put(5, NetworkLogin.class);
        commands.put(6, RequestLog.class);
        commands.put(8, DumpZoneTimers.class);
        commands.put(10, SetDateAndTime.class);
        commands.put(20, CommandOutputControl.class);
        commands.put(30, PartitionArmControlAway.class);
        commands.put(31, PartitionArmControlStay.class);
        commands.put(32, PartitionArmControlArmed.class);
        commands.put(33, PartitionArmControlWithCode.class);
        commands.put(40, PartitionDisarmControlWithCode.class);
        commands.put(55, TimeStampControl.class);
        commands.put(56, TimeBroadcastControl.class);
        commands.put(57, TemperatureBroadcastControl.class);
        commands.put(58, VirtualKeypadControl.class);
        commands.put(60, TriggerPanicAlarm.class);
        commands.put(70, KeyPressed.class);
        commands.put(71, KeyStrokes.class);
        commands.put(72, EnterUserCodeProgramming.class);
        commands.put(73, EnterUserProgramming.class);
        commands.put(74, KeepAlive.class);
        commands.put(80, BaudRateChange.class);
        commands.put(200, CodeSend.class);
        commands.put(333, Identity.class);
        commands.put(334, PublicKey.class);
        commands.put(335, OperatingProperties.class);
        commands.put(336, OperatingPropertiesRequest.class);
    }

    private Commands() {
    }

    /**
     * Gives the three-digit prefix used in every wire message, for example 5 becomes "005" and 333
     * stays "333".
     */
    public static String formatCommand(int command) {
        if (commandFormat == null) {
            //noinspection DataFlowIssue,MagicNumber
            commandFormat = NumberFormat.getInstance();
            // A minimum and a maximum of three integer digits force exactly three digits, so a
            // small number is left-padded with zeros.
            commandFormat.setMinimumIntegerDigits(3);
            commandFormat.setMaximumIntegerDigits(3);
            commandFormat.setMaximumFractionDigits(0);
        }
        return commandFormat.format(command);
    }

    /**
     * Finds the class's position among the table values, then returns the key stored at that
     * position. For example Poll.class gives 0 and Identity.class gives 333. The Command
     * constructor relies on this to number itself.
     */
    public static int getCommand(Class<?> clazz) {
        return commands.keyAt(commands.indexOfValue(clazz));
    }

    /**
     * Builds a new instance through the registered class's no-argument constructor, so that
     * constructor's default data is set first. A number with no table entry gives an
     * UnknownCommand instead of an error. Reflection failures are passed on to the caller.
     */
    protected static Command getCommand(int cmd) throws IllegalAccessException, InstantiationException {
        Class<?> clazz = commands.get(cmd);
        if (clazz != null) {
            //noinspection DataFlowIssue
            return (Command) clazz.newInstance();
        }
        else {
            return new UnknownCommand();
        }
    }

    /**
     * The order matters: the instance is built with its default data, then setData replaces all of
     * that data with the received text. setCommand then stores the received number, which is how
     * an UnknownCommand for, say, 999 keeps 999.
     */
    public static Command newCommandInstance(int cmd, String data) throws IllegalAccessException, InstantiationException {
        Command command = getCommand(cmd);
        command.setData(data);
        command.setCommand(cmd);
        return command;
    }

    /**
     * Takes the first three characters as the number and the rest as data, or null when nothing
     * follows. For example "0301" gives PartitionArmControlAway with data "1", and "000" gives
     * Poll with null data. A message shorter than three characters makes substring throw, and a
     * non-numeric prefix makes parseInt throw.
     */
    public static Command newCommandInstance(String msg) throws IllegalAccessException, InstantiationException {
        return newCommandInstance(Integer.parseInt(msg.substring(0, 3)), ((msg.length() > 3) ? msg.substring(3) : null));
    }

    /**
     * Returned for numbers missing from the table. It reports itself invalid and shows any raw
     * data it carries.
     */
    public static class UnknownCommand extends Command {
        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public String toDisplayable() {
            return (this.getData() == null) ? super.toDisplayable() : super.toDisplayable() + " with data '" + this.getData() + "'";
        }
    }

    /**
     * Base of every command: it holds the number and one data string that subclasses read and
     * write through their own getters and setters.
     */
    public static class Command {
        private int    command;
        /**
         * Null means no payload, and getContent then returns only the three digits.
         */
        private String data = null;

        protected Command() {
            // Looks up the number for the runtime subclass, so subclass constructors never set it
            // themselves.
            this.setCommand(Commands.getCommand(this.getClass()));
        }

        public int getCommand() {
            return this.command;
        }

        /**
         * Builds the wire form by appending data to the prefix, for example number 30 with data
         * "1" gives "0301".
         */
        public String getContent() {
            String content = Commands.formatCommand(this.getCommand());
            if (this.data != null) {
                content += this.data;
            }
            return content;
        }

        public String getData() {
            return this.data;
        }

        /**
         * By default this is the same as the wire form. Subclasses that carry secrets override it
         * to mask them.
         */
        public String getDisplayableContent() {
            return this.getContent();
        }

        /**
         * Drops everything up to the last '$' of the binary class name, so Commands$Poll becomes
         * "Poll".
         */
        public String getName() {
            return this.getClass().getName().substring(this.getClass().getName().lastIndexOf('$') + 1);
        }

        public boolean isValid() {
            return true;
        }

        public void setCommand(int cmd) {
            this.command = cmd;
        }

        protected void setData(String dat) {
            this.data = dat;
        }

        @Override
        public final String toString() {
            // For example a PartitionArmControlAway for partition 1 prints "030:
            // PartitionArmControlAway  Partition 1". The double space comes from the space here
            // plus the one toDisplayable adds.
            return Commands.formatCommand(this.getCommand()) + ": " + this.getName() + " " + this.toDisplayable();
        }

        /**
         * Leaves out the number and passes the labels on, so partition commands can show a label
         * instead of a digit.
         */
        public final String toString(String[] partitionLabels) {
            return this.getName() + ": " + this.toDisplayable(partitionLabels);
        }

        protected String toDisplayable() {
            return "";
        }

        protected String toDisplayable(String[] partitionLabels) {
            return this.toDisplayable();
        }
    }

    /**
     * Registered under -1. Like UnknownCommand, it is invalid and echoes any data it holds.
     */
    public static class InvalidCommand extends Command {
        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public String toDisplayable() {
            return (this.getData() == null) ? super.toDisplayable() : super.toDisplayable() + " with data '" + this.getData() + "'";
        }
    }

    public static class Poll extends Command {
    }

    public static class StatusRequest extends Command {
    }

    public static class LabelsRequest extends Command {
    }

    @SuppressWarnings({"WeakerAccess"})
    public static class NetworkLogin extends Command {
        // Passwords longer than this are cut to their first 10 characters by setPassword.
        public static int PASSWORD_SIZE = 10;

        public NetworkLogin() {
            super();
        }

        // Calls the Command constructor first, which sets number 5, then stores the password. A
        // null password throws at the length check.
        public NetworkLogin(String password) {
            this.setPassword(password);
        }

        @Override
        public String getDisplayableContent() {
            // Masks the password, giving "005******".
            return Commands.formatCommand(this.getCommand()) + Commands.PASSWORD_MASK;
        }

        public String getPassword() {
            return this.getData();
        }

        public void setPassword(String pass) {
            this.setData((pass.length() > NetworkLogin.PASSWORD_SIZE) ? pass.substring(0, NetworkLogin.PASSWORD_SIZE) : pass);
        }

        @Override
        public String toDisplayable() {
            return super.toDisplayable() + " Password " + Commands.PASSWORD_MASK;
        }
    }

    public static class RequestLog extends Command {
        /**
         * Defaults the data to "0", which getMaxRecords reads as 0.
         */
        public RequestLog() {
            this.setData("0");
        }

        public RequestLog(String maxRecords) {
            this.setData(maxRecords);
        }

        /**
         * Gives 0 for null or non-numeric data instead of throwing, for example "25" gives 25 and
         * "abc" gives 0.
         */
        public int getMaxRecords() {
            try {
                return (this.getData() != null) ? Integer.parseInt(this.getData()) : 0;
            } catch (Throwable e) {
                return 0;
            }
        }
    }

    public static class DumpZoneTimers extends Command {
    }

    public static class SetDateAndTime extends Command {
        /**
         * Holds the milliseconds last passed to setTime. setData called from newCommandInstance
         * replaces the data but leaves this field at its construction-time value.
         */
        private long time;

        public SetDateAndTime() {
            this(System.currentTimeMillis());
        }

        public SetDateAndTime(long now) {
            this.setTime(now);
        }

        public long getTime() {
            return this.time;
        }

        /**
         * Formats the time in the default time zone of Calendar.getInstance as hhmmMMDDYY. For
         * example 14:05 on 7 March 2021 gives "1405030721".
         */
        public void setTime(long newTime) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(newTime);

            int hours   = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            // Calendar numbers months from 0, so one is added to get 1 to 12.
            int month   = calendar.get(Calendar.MONTH) + 1/*Jan is 0*/;
            int day     = calendar.get(Calendar.DAY_OF_MONTH);
            // Keeps two year digits by subtracting 2000, so 2021 becomes 21.
            int year    = calendar.get(Calendar.YEAR) - 2000;

            // hhmmMMDDYY, each field as two digits
            this.setData(Integer.toString(hours / 10) + Integer.toString(hours % 10) + Integer.toString(minutes / 10) + Integer.toString(minutes % 10) + Integer.toString(month / 10) + Integer.toString(month % 10) + Integer.toString(day / 10) + Integer.toString(day % 10) + Integer.toString(year / 10) + Integer.toString(year % 10));

            this.time = newTime;
        }

        @Override
        public String toDisplayable() {
            return super.toDisplayable() + " - " + Util.formatDateTime(this.getTime());
        }
    }

    /**
     * Data is the partition digit followed by the output digit.
     */
    public static class CommandOutputControl extends PartitionCommand {
        @SuppressWarnings("unused")
        protected CommandOutputControl() {
            super();
        }

        public CommandOutputControl(int partition) {
            super(partition);
        }

        /**
         * The super call first stores the partition digit, so setOutput has a first character to
         * keep.
         */
        public CommandOutputControl(int partition, int output) {
            super(partition);
            this.setOutput(output);
        }

        public int getOutput() {
            try {
                // Reads the second character, for example "23" gives output 3. Missing or bad data
                // is logged as an error and gives 0.
                return Integer.parseInt(this.getData().substring(1, 2));
            } catch (Throwable e) {
                UserLog.writeLog("Invalid command: " + this.getContent(), UserLog.Type.error);
                return 0;
            }
        }

        public void setOutput(int out) {
            // Keeps the partition character and appends the full decimal of out. Because getOutput
            // reads only the next character, only values 0 to 9 read back unchanged.
            this.setData(this.getData().substring(0, 1) + Integer.toString(out));
        }

        @Override
        public String toDisplayable() {
            return super.toDisplayable() + " Output " + this.getOutput();
        }

        @Override
        public String toDisplayable(String[] labels) {
            return super.toDisplayable(labels) + " Output " + this.getOutput();
        }
    }

    public static class PartitionArmControlAway extends PartitionCommand {
        public PartitionArmControlAway() {
            super();
        }

        public PartitionArmControlAway(int partition) {
            super(partition);
        }
    }

    public static class PartitionArmControlStay extends PartitionCommand {
        public PartitionArmControlStay() {
            super();
        }

        public PartitionArmControlStay(int partition) {
            super(partition);
        }
    }

    public static class PartitionArmControlArmed extends PartitionCommand {
        @SuppressWarnings("unused")
        protected PartitionArmControlArmed() {
            super();
        }

        public PartitionArmControlArmed(int partition) {
            super(partition);
        }
    }

    /**
     * Data is the partition digit followed by an arm code of up to six characters.
     */
    public static class PartitionArmControlWithCode extends PartitionCommandWithCode {
        @SuppressWarnings("unused")
        protected PartitionArmControlWithCode() {
            super();
        }

        public PartitionArmControlWithCode(int partition) {
            super(partition);
        }
    }

    public static class PartitionDisarmControlWithCode extends PartitionCommandWithCode {
        public PartitionDisarmControlWithCode() {
            super();
        }

        public PartitionDisarmControlWithCode(int partition) {
            super(partition);
        }

        public PartitionDisarmControlWithCode(int partition, String alarmCode) {
            super(partition, alarmCode);
        }
    }

    /**
     * Off by default. The flag is stored as "1" or "0" by BooleanCommand.
     */
    public static class TimeStampControl extends BooleanCommand {
        public TimeStampControl() {
            super(false);
        }

        public TimeStampControl(boolean on) {
            super(on);
        }
    }

    public static class TimeBroadcastControl extends BooleanCommand {
        public TimeBroadcastControl() {
            super(false);
        }

        public TimeBroadcastControl(boolean on) {
            super(on);
        }
    }

    public static class TemperatureBroadcastControl extends BooleanCommand {
        public TemperatureBroadcastControl() {
            super(false);
        }

        public TemperatureBroadcastControl(boolean on) {
            super(on);
        }
    }

    public static class VirtualKeypadControl extends BooleanCommand {
        public VirtualKeypadControl() {
            super(false);
        }

        public VirtualKeypadControl(boolean on) {
            super(on);
        }
    }

    /**
     * Data is one digit: 1 for Fire, 2 for Ambulance, 3 for Police.
     */
    public static class TriggerPanicAlarm extends Command {
        @SuppressWarnings("SpellCheckingInspection")
        public enum Alarm {
            Fire, Ambulance, Police, Unknown
        }

        public TriggerPanicAlarm() {
            super();
        }

        public TriggerPanicAlarm(Alarm key) {
            this.setKey(key);
        }

        private int getKeyNumber() {
            // There is no catch here, so null or non-numeric data throws NumberFormatException,
            // and so do getKeyName and toDisplayable.
            return Integer.parseInt(this.getData());
        }

        public Alarm getKeyName() {
            // Any number other than 1, 2 or 3 maps to Unknown.
            int key = this.getKeyNumber();
            //noinspection MagicNumber
            if (key == 1) {
                return Alarm.Fire;
            }
            //noinspection MagicNumber
            else if (key == 2) {
                return Alarm.Ambulance;
            }
            //noinspection MagicNumber
            else if (key == 3) {
                return Alarm.Police;
            }
            else {
                return Alarm.Unknown;
            }
        }

        public void setKey(Alarm key) {
            //@formatter:off
            String data;
            if (key == Alarm.Fire) {
                data = "1";

            } else if (key == Alarm.Ambulance) {
                data = "2";

            } else if (key == Alarm.Police) {
                data = "3";

            } else {
                // Unknown returns early and leaves the data as it was, so an instance built from
                // Unknown keeps null data.
                return;
            }
            //@formatter:on

            this.setData(data);
        }

        @Override
        public String toDisplayable() {
            return super.toDisplayable() + "  " + this.getKeyName();
        }
    }

    /**
     * Data is exactly one character, the key pressed.
     */
    public static class KeyPressed extends Command {
        public KeyPressed() {
            super();
        }

        public KeyPressed(char key) {
            this.setKey(key);
        }

        public String getKey() {
            return this.getData();
        }

        public void setKey(char key) {
            this.setData(String.valueOf(key));
        }

        @Override
        public String toDisplayable() {
            return super.toDisplayable() + " Key '" + this.getKey() + "'";
        }
    }

    /**
     * Data is the partition digit followed by up to six key characters.
     */
    public static class KeyStrokes extends PartitionCommand {
        @SuppressWarnings("unused")
        protected KeyStrokes() {
            super();
        }

        public KeyStrokes(int partition) {
            super(partition);
        }

        public KeyStrokes(int partition, String keys) {
            this(partition);
            this.setKeys(keys);
        }

        public String getKeys() {
            String data = this.getData();
            // Returns an empty string when the data holds only the partition digit or is null.
            return ((data != null) && (data.length() > 1)) ? data.substring(1) : "";
        }

        public void setKeys(String keys) {
            String data = this.getData();
            // Keeps the partition character and adds at most six keys, for example "1234567"
            // becomes "123456". The data must not be null here; the partition constructors make
            // sure of that.
            this.setData(data.substring(0, 1) + ((keys.length() > 6) ? keys.substring(0, 6) : keys));
        }

        @Override
        public String toDisplayable() {
            return super.toDisplayable() + " Keys '" + this.getKeys() + "'";
        }

        @Override
        public String toDisplayable(String[] labels) {
            return super.toDisplayable(labels) + " Keys '" + this.getKeys() + "'";
        }
    }

    public static class EnterUserCodeProgramming extends PartitionCommand {
        @SuppressWarnings("unused")
        protected EnterUserCodeProgramming() {
            super();
        }

        public EnterUserCodeProgramming(int partition) {
            super(partition);
        }
    }

    public static class EnterUserProgramming extends PartitionCommand {
        @SuppressWarnings("unused")
        protected EnterUserProgramming() {
            super();
        }

        public EnterUserProgramming(int partition) {
            super(partition);
        }
    }

    public static class KeepAlive extends PartitionCommand {
        @SuppressWarnings("unused")
        protected KeepAlive() {
            super();
        }

        public KeepAlive(int partition) {
            super(partition);
        }
    }

    public static class BaudRateChange extends Events.BaudRateSet {
        public void setBaudRate(int baudRate) {
            this.getData();
            // Replaces all of the data with the decimal baud rate, for example 9600 gives "9600".
            this.setData(Integer.toString(baudRate));
        }
    }

    /**
     * Sends an access code cut to six characters and shown only in masked form.
     */
    public static class CodeSend extends Command {
        public CodeSend() {
            super();
        }

        public CodeSend(String code) {
            this.setCode(code);
        }

        public String getCode() {
            return this.getData();
        }

        @Override
        public String getDisplayableContent() {
            return Commands.formatCommand(this.getCommand()) + Commands.PASSWORD_MASK;
        }

        public void setCode(String code) {
            this.setData((code.length() > 6) ? code.substring(0, 6) : code);
        }

        @Override
        public String toDisplayable() {
            return super.toDisplayable() + " Code " + Commands.PASSWORD_MASK;
        }
    }

    /**
     * Unlike the code and password commands, the identity text is shown in clear.
     */
    public static class Identity extends Command {
        public Identity() {
            super();
        }

        public Identity(String identity) {
            this.setData(identity);
        }

        @Override
        public String getDisplayableContent() {
            return Commands.formatCommand(this.getCommand()) + this.getIdentity();
        }

        public String getIdentity() {
            return this.getData();
        }

        @Override
        public String toDisplayable() {
            return super.toDisplayable() + " '" + this.getIdentity() + "'";
        }
    }

    public static class PublicKey extends Command {
        public PublicKey() {
            super();
        }

        @SuppressWarnings("SameParameterValue")
        public PublicKey(String key) {
            this.setData(key);
        }

        @Override
        public String getDisplayableContent() {
            // Shows the literal word "PublicKey" in place of the key data.
            return Commands.formatCommand(this.getCommand()) + "PublicKey";
        }

        public String getPublicKey() {
            return this.getData();
        }

        @Override
        public String toDisplayable() {
            return super.toDisplayable() + " PublicKey '***...***'";
        }
    }

    public static class OperatingProperties extends Command {
        @SuppressWarnings("unused")
        public enum Properties {
            eventsEnabled, emailsEnabled, emailActions, dscActions
        }

        public OperatingProperties() {
            super();
        }

        public OperatingProperties(String data) {
            // Sets the private data field directly, which is allowed because both classes are
            // nested in Commands, and skips setData.
            super.data = data;
        }
    }

    public static class OperatingPropertiesRequest extends Command {
    }

    /**
     * None of its subclasses are in the table, so newCommandInstance never creates them. Each one
     * reports itself invalid.
     */
    public abstract static class UnsupportedCommand extends Command {
        public UnsupportedCommand() {
            super();
        }

        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public String toDisplayable() {
            return super.toDisplayable() + " - is not supported";
        }
    }

    public static class TemperatureChange extends UnsupportedCommand {
    }

    public static class SaveTemperatureSetting extends UnsupportedCommand {
    }

    public static class GetTemperatureSetPoint extends UnsupportedCommand {
    }

    /**
     * The first character of data is always the partition digit. Subclasses append their own
     * fields after it.
     */
    public abstract static class PartitionCommand extends Command {
        /**
         * Private, yet reachable through the protected no-argument constructors of nested
         * subclasses. It defaults the partition to 1.
         */
        private PartitionCommand() {
            this.setPartition(1);
        }

        public PartitionCommand(int partition) {
            this.setPartition(partition);
        }

        /**
         * Gives 0 when the data is null, empty or starts with a non-digit.
         */
        public int getPartition() {
            int   partition = 0;
            try {
                //noinspection DataFlowIssue
                partition = Integer.parseInt(this.getData().substring(0, 1));
            } catch (Throwable e) {
                // missing or malformed data leaves partition 0
            }
            return (partition);
        }

        public void setPartition(int partition) {
            // Keeps only the first character of the decimal text, so 12 is stored as "1". Only
            // partitions 1 to 9 survive unchanged.
            String partitionText = String.valueOf(partition).substring(0, 1);
            String data          = this.getData();
            // Data longer than one character keeps everything after its first character. Null
            // data, or data of a single character, is replaced by the partition digit alone.
            this.setData(((data != null) && (data.length() > 1)) ? partitionText + this.getData().substring(1, this.getData().length()) : partitionText);
        }

        @Override
        public String toDisplayable() {
            //noinspection DataFlowIssue
            return super.toDisplayable() + " Partition " + this.getPartition();
        }

        @Override
        public String toDisplayable(String[] labels) {
            // Labels are looked up at partition minus one, so with labels {"Home","Garage"}
            // partition 2 shows "Garage". Partition 0 shows labels[0], and a partition beyond the
            // list shows the plain number.
            int    partition = this.getPartition();
            String part      = Integer.toString(partition);
            if (labels != null && labels.length > 0) {
                int ix = partition - 1;
                if (ix < labels.length) {
                    part = labels[partition == 0 ? 0 : ix];
                }
            }
            //noinspection DataFlowIssue
            return super.toDisplayable() + " Partition " + part;
        }
    }

    /**
     * The code follows the partition digit and is limited to six characters.
     */
    public abstract static class PartitionCommandWithCode extends PartitionCommand {
        @SuppressWarnings("unused")
        protected PartitionCommandWithCode() {
            super();
        }

        public PartitionCommandWithCode(int partition) {
            super(partition);
        }

        public PartitionCommandWithCode(int partition, String alarmCode) {
            super(partition);
            this.setCode(alarmCode);
        }

        public String getCode() {
            // Returns everything after the partition digit. Null data throws here.
            return this.getData().substring(1);
        }

        @Override
        public String getDisplayableContent() {
            // Masks the code but keeps the partition, so a disarm for partition 1 shows
            // "0401******".
            return Commands.formatCommand(this.getCommand()) + this.getPartition() + Commands.PASSWORD_MASK;
        }

        public void setCode(String code) {
            String data = this.getData();
            // Keeps the partition character and adds at most six code characters. The data must
            // already hold the partition digit.
            this.setData(data.substring(0, 1) + ((code.length() > 6) ? code.substring(0, 6) : code));
        }

        @Override
        public String toDisplayable() {
            return super.toDisplayable() + " Code " + Commands.PASSWORD_MASK;
        }
    }

    /**
     * Data is "1" for on and "0" for off.
     */
    public abstract static class BooleanCommand extends Command {
        public BooleanCommand(boolean on) {
            super();
            this.setOn(on);
        }

        public boolean isOn() {
            try {
                // Only a leading "1" counts as on. Null or non-numeric data is logged as an error
                // and reads as off.
                return Integer.parseInt(this.getData().substring(0, 1)) == 1;
            } catch (Throwable e) {
                UserLog.writeLog("Invalid command " + this.getContent(), UserLog.Type.error);
                return false;
            }
        }

        public void setOn(boolean on) {
            this.setData(on ? "1" : "0");
        }

        @Override
        public String toDisplayable() {
            return super.toDisplayable() + " " + (this.isOn() ? "ON" : "OFF");
        }
    }
}
