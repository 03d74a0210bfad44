/*
 * Holds one timestamped log line whose event string is a one-character type marker followed by its
 * content. The marker decides how the content is read: as a command, as an event packet, or as
 * plain text. getLogString picks the formatter through isDscEvent and isDscCommand and falls back
 * to the raw text. Entries round-trip through JSON under the DATE and EVENT keys.
 */
package mpp.dsc.library;

import com.google.gson.JsonObject;

import java.text.DateFormat;

import mpp.dsc.Commands;
import mpp.dsc.Events;
import mpp.dsc.Packet;
import mpp.dsc.Status;
import mpp.library.Util;

public class SecurityLogEntry
  {
  /**
   * Names is static and refilled with the enum names in declaration order by every constructor
   * call; it stays null until the first entry is built.
   */
  public enum Columns { DATE, EVENT; public static String[] Names; }

  /**
   * Each of these markers is compared with the event's first character; getType returns UNKNOWN
   * when the event is null or empty.
   */
  public static char COMMAND = 0x3e;
  public static char EVENT = 0x3c;
  public static char OCCURRED = 0x23;
  public static char UNKNOWN = 0x3f;
  public long date;
  public String event;

  public SecurityLogEntry(long date,String event)
    {
    Columns.Names = new String[Columns.values().length];
    int index = 0;
    for(Columns column : Columns.values())
      Columns.Names[index++] = column.name();
    this.date = date;
    this.event = event;
    }

  public static SecurityLogEntry fromJson(JsonObject object)
    {
    // A missing DATE property falls back to 0.
    return new SecurityLogEntry(Util.get(object,Columns.DATE.name(),(long)0),Util.get(object,Columns.EVENT.name()));
    }

  public String formatAsCommand(String[] zoneLabels,String[] partitionLabels)
    {
    return Status.formatCommand(getAsCommand(),zoneLabels, partitionLabels);
    }

  public String formatAsEvent(String[] zoneLabels,String[] partitionLabels,Status.UserMap userMap)
    {
    return Status.formatEvent(getAsEvent(),zoneLabels, partitionLabels, userMap);
    }

  public Commands.Command getAsCommand()
    {
    Commands.Command command = null;
    // Any Throwable from building the command is swallowed and gives null, as does a non-command
    // type.
    try
      { command = isDscCommand() ? Commands.newCommandInstance(getContent()) : null; }
    catch(Throwable e) {}
    return command;
    }

  /**
   * The packet is built from the content after the marker and stamped with this entry's date.
   */
  public Events.Event getAsEvent()
    { return isDscEvent() ? new Packet(getContent()).getEventInstance(date) : null; }

  /**
   * Drops the marker character, so a marker followed by "abc" gives "abc"; a null or empty event
   * gives null.
   */
  public String getContent()
    { return event != null && event.length() > 0 ? event.substring(1) : null; }

  public String getEntryString(String[] zoneLabels,String[] partitionLabels,Status.UserMap userMap)
    { return DateFormat.getDateTimeInstance().format(date) + ": " + getLogString(zoneLabels, partitionLabels, userMap); }

  public String getLogString(String[] zoneLabels,String[] partitionLabels,Status.UserMap userMap)
    {
    String logString = null;
    if(isDscEvent())
      logString = formatAsEvent(zoneLabels, partitionLabels, userMap);
    else if(isDscCommand())
      {
      Commands.Command command = getAsCommand();
      // When the command can't be built, the whole raw event is shown, marker included.
      logString = command == null ? event : formatAsCommand(zoneLabels, partitionLabels);
      }
    else logString = getContent();
    return logString;
    }

  public char getType()
    { return event != null && event.length() > 0 ? event.charAt(0) : UNKNOWN; }

  public boolean isDscCommand()
    { return getType() == COMMAND; }

  public boolean isDscEvent()
    { return getType() == EVENT; }

  public JsonObject toJson()
    {
    JsonObject object = new JsonObject();
    object.addProperty(Columns.DATE.name(),date);
    object.addProperty(Columns.EVENT.name(),event);
    return object;
    }

  @Override
  public String toString()
    { return DateFormat.getDateTimeInstance().format(date) + ": " + event; }
  }
