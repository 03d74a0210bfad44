package mpp.library;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;

/**
 * String values stored by name in a json object; an enum key is stored under its name.
 */
public class Extras
{
  private final JsonObject json;

  public Extras()
  {
    this(new JsonObject());
  }

  private Extras(JsonObject json)
  {
    this.json = json;
  }

  public static Extras fromJson(JsonObject json)
  {
    return new Extras(json.deepCopy());
  }

  public static Extras fromJson(String json)
  {
    return new Extras(JsonParser.parseString(json).getAsJsonObject());
  }

  /**
   * Returns null when the key is missing.
   */
  public String get(Enum<?> key)
  {
    return get(key.toString());
  }

  public String get(String key)
  {
    JsonElement value = json.get(key);
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }

  /**
   * Reads the value whether it is stored as a number or as a string.
   */
  public int getInt(Enum<?> key)
  {
    return json.get(key.toString()).getAsInt();
  }

  public Set<String> keySet()
  {
    return json.keySet();
  }

  public void put(Enum<?> key, String value)
  {
    json.addProperty(key.toString(), value);
  }

  public void set(Enum<?> key, int value)
  {
    json.addProperty(key.toString(), value);
  }

  public String toJson()
  {
    return json.toString();
  }

  public JsonObject toJsonObject()
  {
    return json.deepCopy();
  }

  @Override
  public String toString()
  {
    return toJson();
  }
}
