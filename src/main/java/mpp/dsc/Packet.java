/*
 * Parses one received text line into a command code, data and checksum, and computes checksums for
 * outgoing frames. A frame may start with an "HH:MM:SS " time prefix, which is removed and turned
 * into today's timestamp; what remains is a three-digit code, the data, then two hex checksum
 * digits. isValid compares the byte sum of all but the last two characters with those two digits,
 * and getEventInstance turns valid frames into events and invalid ones into a BadChecksumEvent.
 */
package mpp.dsc;

import java.text.NumberFormat;
import java.util.Calendar;

import mpp.library.UserLog;

public class Packet {
  /**
   * Formats codes to exactly three digits: 5 becomes "005" and 1234 becomes "234", since the
   * maximum integer digits drop the high digits.
   */
  private static NumberFormat commandFormat = NumberFormat.getInstance();
  static {
    commandFormat.setMinimumIntegerDigits(3);
    commandFormat.setMaximumIntegerDigits(3);
    commandFormat.setMaximumFractionDigits(0);
  }
  private String rawData;
  private String data;
  public long timestamp;

  public Packet(String rawData) {
    this.rawData = rawData;
    this.data = rawData;
    // Default to now, i.e. frame was just received
    timestamp = System.currentTimeMillis();
    // The prefix is recognised by position alone, e.g. "12:34:56 50095" leaves data "50095"; a
    // non-numeric field there throws from the constructor.
    if ((rawData.length() > 9) && (rawData.charAt(2) == ':') && (rawData.charAt(5) == ':') && (rawData.charAt(8) == ' ')) {
      data = rawData.substring(9); // remove timestamp from frame
      Calendar calendar = Calendar.getInstance();
      int hour = Integer.parseInt(rawData.substring(0, 2));
      int min = Integer.parseInt(rawData.substring(3, 5));
      int sec = Integer.parseInt(rawData.substring(6, 8));
      // The frame has no date, so today's date is kept
      calendar.set(Calendar.HOUR_OF_DAY, hour);
      calendar.set(Calendar.MINUTE, min);
      calendar.set(Calendar.SECOND, sec);
      // Milliseconds keep the current clock value.
      timestamp = calendar.getTimeInMillis();
    }
  }

  /**
   * For "500" the sum 53+48+48=149 is 0x95, giving "95"; a one-digit sum gets a leading zero and
   * null gives "00".
   */
  public static String checksum(String message) {
    String checksum = "00";
    if (message != null) {
      checksum = "00" + Integer.toHexString(computeChecksum(message));
    }
    return checksum.substring(checksum.length()-2).toUpperCase();
  }

  public static int computeChecksum(String message) {
    int sum = 0;
    for (char c : message.toCharArray())
      sum += c;
    // Only the low 8 bits are kept, so sums wrap at 256.
    return (sum&255);
  }

  public static String formatCommand(int command) { // Make sure the command is exactly 3 digits
    return commandFormat.format(command);
  }

  private int getChecksum() {
    return Integer.parseInt(data.substring(data.length() - 2),16);
  }

  public int getCommand() {
    int result = -1;
    // Returns -1 for data shorter than three characters; a non-numeric code throws.
    if (data.length() > 2) {
      String commandText = data.substring(0, 3);
      result = Integer.parseInt(commandText);
    }
    return result;
  }

  public Commands.Command getCommandInstance() {
    if (isValid()){
      try {
        return Commands.newCommandInstance(getCommand(), getData());
      } catch (Exception e) {
        UserLog.writeLog("Could not instantiate" + toString(), e);
      }
    }
    return new Commands.InvalidCommand();
  }

  public String getData() {
    // Data lies between the code and the checksum; a frame of five characters or fewer, such as
    // "50095", has none and yields null.
    return (data.length() <= 5 ? null : data.substring(3, data.length() - 2));
  }

  /**
   * Returns a BadChecksumEvent when the checksum is invalid
   * @return Return instantiated event
   */
  public Events.Event getEventInstance() {
    Events.Event event;
    if (isValid()) {
      event = Events.newEventInstance(getCommand(), getData(), getTime());
    } else {
      event = new Events.BadChecksumEvent(this);
      UserLog.writeWarning("Received: " + this);
      event.setTime(timestamp);
    }
    return event;
  }

  /**
   * Skips validation and keeps the checksum characters at the end of the data.
   */
  public Events.Event getEventInstance(long timestamp) {
    return Events.newEventInstance(getCommand(), data.substring(3), timestamp);
  }

  public String getRawData() {
    return rawData;
  }

  public long getTime() {
    return timestamp;
  }

  public boolean isValid() {
    boolean result = false;
    try {
      // Valid only when the last two characters parse as hex and equal the sum of the rest;
      // "50095" passes since "500" sums to 0x95.
      result = !((data == null) || (data.length() < 2) || (computeChecksum(data.substring(0, data.length() - 2)) != getChecksum()));
    } catch (Exception e) {
      // unparsable checksum, packet is invalid
    }
    return result;
  }

  @Override
  public String toString() {
    return rawData + (isValid() ? "" : " - INVALID CHECKSUM");
  }
}
