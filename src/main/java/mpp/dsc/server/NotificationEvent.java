/*
 * Provides the base for notification event types, which are identified by their concrete class.
 * toJson records the class name under TYPE. Each static fromJson loads that class by reflection,
 * creates it through its no-argument constructor, and then calls the instance fromJson so a
 * subclass can read its own fields. isAn and isTriggered match only the exact runtime class, not
 * subclasses, and NullEvent never triggers.
 */
package mpp.dsc.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mpp.library.Util;

public abstract class NotificationEvent
  {
  public static enum JsonData { TYPE, CLASS, URL, USER, PASSWORD, FREQUENCY };

  public static NotificationEvent fromJson(JsonElement elem) throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
    NotificationEvent event = null;
    if(elem != null)
      {
      JsonObject object = elem.getAsJsonObject();
      // The named class must exist, have an accessible no-argument constructor and extend this
      // class; otherwise the declared reflection exceptions or a ClassCastException are thrown. A
      // null element returns null.
      event = (NotificationEvent)Class.forName(Util.get(object,JsonData.TYPE.name())).newInstance();
      event.fromJson(elem.getAsJsonObject());
      }
    return event;
    }

  public static NotificationEvent fromJson(String json) throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
    NotificationEvent event = null;
    if(json != null)
      {
      // Parses the text first; null text returns null.
      JsonObject object = new JsonParser().parse(json).getAsJsonObject();
      event = (NotificationEvent)Class.forName(Util.get(object,JsonData.TYPE.name())).newInstance();
      event.fromJson(object);
      }
    return event;
    }

  /**
   * Does nothing by default; subclasses override it to read their own properties after creation.
   */
  public void fromJson(JsonObject object)
    {}

  public boolean isAn(NotificationEvent event)
    { return getClass() == event.getClass(); }

  /**
   * Needs the exact same runtime class, so a subclass instance of this type does not trigger; null
   * gives false.
   */
  public boolean isTriggered(Object notified)
    { return notified != null && getClass().equals(notified.getClass()); }

  /**
   * The result is a new object of the same runtime class in its default state; no fields are
   * copied.
   */
  public NotificationEvent newInstance() throws IllegalAccessException, InstantiationException
    { return getClass().newInstance(); }

  public JsonObject toJson()
    {
    JsonObject object = new JsonObject();
    object.addProperty(JsonData.TYPE.name(), getClass().getName());
    return object;
    }

  @Override
  public String toString()
    { return getClass().getSimpleName(); }

  public static class NullEvent extends NotificationEvent
    {
    @Override
    public boolean isTriggered(Object notified)
      { return false; }
    }
  }
