/*
 * Holds one configured automation action as an Extras record: id, name, type, and a parameters
 * record kept as nested JSON text. apply calls are queued on one shared single-thread executor, so
 * they run one at a time in submission order. Most types turn into broadcast intents, HttpRequest
 * makes an HTTP call with retries, and WifiChange switches Wi-Fi. Static helpers parse, sort, add
 * and remove actions in JSON array form and return new JSON strings. OnApply listeners receive
 * progress text and completion or errors.
 */
package mpp.library;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Action
  {
  private static final String DscCommandPicker = "mpp.dsc.commands.CommandPickerActivity";
  private static final String DscPackage = "mpp.android.server";
  private static final String LogClass = Util.getLogClass(Action.class);
  private static final int SocketTimeOut = 5000;
  private static final String WemoEventPicker = "mpp.android.wemo.EventPickerActivity";
  private static final String WemoPackage = "mpp.android.wemo";
  private static final String WemoRemoteEventPicker = "mpp.android.wemo.remote.RemoteEventPickerActivity";
  private static final String WemoSwitchPicker = "mpp.android.wemo.SwitchPickerActivity";

  /**
   * Both the static and the instance apply use this one thread, so a slow HTTP retry sequence
   * delays every action queued after it.
   */
  protected static ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Keys of the outer record; the parameters entry holds the nested record as JSON text.
   */
  private static enum Columns { id, name, parameters, type }

  public static enum Type { WemoEvent, WemoSwitch, WemoRemoteEvent, HttpRequest, WifiChange, DscCommand, BluetoothProximity }
  /**
   * Keys of the nested parameters record; their names also become intent extra keys in
   * executeAction.
   */
  enum PARAMETERS { EVENT, SERVER, RETRIES, URL, USER, PASSWORD, BODY, METHOD, WIFI, UDN, COMMAND, BLUETOOTH }
  enum Command { on, off, toggle }
  enum METHODS { GET, PUT, POST }

  public interface ITrigger
    {
    void addAction(Action action);
    void apply(OnApply listener);
    public Action[] getActions();
    Integer getId();
    String getName();
    public Action newAction(Type type);
    void removeAction(Action action);
    void updateAction(Action action);
    }

  public interface OnApply
    {
    void onComplete();
    void onError(String error);
    void onUpdate(String message);
    }

  private Extras extras;

  public Action(int id,Type type,String name)
    {
    // Delegation must come first so that extras exists before set and put are called.
    this(new Extras());
    extras.set(Columns.id,id);
    extras.put(Columns.type,type.toString());
    setName(name);

    Extras parameters = new Extras();
    switch(type)
      {
      case BluetoothProximity: parameters.put(PARAMETERS.BLUETOOTH,"ON"); break;
      case DscCommand: parameters.put(PARAMETERS.COMMAND,""); break;
      case HttpRequest: parameters.put(PARAMETERS.METHOD,METHODS.GET.toString()); parameters.put(PARAMETERS.URL, "http://"); break;
      case WemoEvent: parameters.put(PARAMETERS.EVENT,""); break;
      case WemoRemoteEvent: parameters.put(PARAMETERS.SERVER,""); parameters.put(PARAMETERS.EVENT,""); parameters.put(PARAMETERS.RETRIES,""); break;
      case WemoSwitch: parameters.put(PARAMETERS.UDN,""); parameters.put(PARAMETERS.COMMAND,Command.on.toString()); break;
      case WifiChange: parameters.put(PARAMETERS.WIFI,"ON"); break;
      }
    // getParameters re-parses this JSON on each call, so edits to a returned Extras are kept only
    // if passed back through setParameters.
    setParameters(parameters);
    }

  public Action(Extras extras)
    { this.extras = extras; }

  /**
   * Builds the list from every action whose id differs, then appends the given one, so an edited
   * action replaces its old entry and moves to the end. If an exception hits mid-loop, the array
   * built so far is returned.
   */
  public static String addAction(Action action,Action[] actions)
    {
    JsonArray array = new JsonArray();
    try
      {
      for(Action act : actions)
        if(act.getId() != action.getId())
          array.add(act.toJsonObject());
      array.add(action.toJsonObject());
      }
    catch(Throwable T)
      { Util.Log.wtf(LogClass, "removeAction " + action, T); }
    return array.toString();
    }

  /**
   * Runs the whole list as one queued task. Each action's success or failure is passed to onApply
   * only as an update message, because applyAction catches per-action exceptions; so onComplete
   * still follows failed actions.
   */
  public static void apply(final Context context,final String name,final Action[] actions,final OnApply onApply)
    {
    executor.execute(new Runnable()
      {
      @Override
      public void run()
        {
        try
          {
          if(onApply != null)
            onApply.onUpdate("applying actions for " + name + "...");
          // The wrapper listener adds the action's name to its completion and error messages
          // before forwarding them.
          for(final Action action : actions)
            action.applyAction(context, new OnApply()
              {
              private void update(String message)
                {
                if(onApply != null)
                  onApply.onUpdate(message);
                }

              @Override
              public void onComplete()
                { update(action.getName() + " complete."); }

              @Override
              public void onError(String error)
                { update(action.getName() + "failed: " + error); }

              @Override
              public void onUpdate(String message)
                { update(message); }
              });
          UserLog.writeLog("actions for " + name + " applied.");
          if(onApply != null)
            onApply.onComplete();
          }
        catch(Exception E)
          {
          UserLog.writeLog("actions for " + name + " failed: " + E.toString());
          if(onApply != null)
            onApply.onError(E.toString());
          }
        }
      });
    }

  /**
   * Catches only Exception; an Error escapes to the calling task.
   */
  private void applyAction(Context context,OnApply listener)
    {
    try
      {
      if(listener != null)
        listener.onUpdate("applying action " + getName() + "...");
      executeAction(context, listener);
      UserLog.writeLog("action " + getName() + " applied.");
      if(listener != null)
        listener.onComplete();
      }
    catch(Exception E)
      {
      UserLog.writeLog("action " + getName() + " failed: " + E.toString());
      if(listener != null)
        listener.onError(E.toString());
      }
    }

  private void doHttpRequest(final OnApply listener)
    {
    // Up to 5 attempts. Timeouts retry at once; other failures wait (tries+1)*5 s, i.e. 5, 10, 15,
    // 20, 25 s, including after the last attempt. If every attempt fails the method throws, and
    // applyAction reports the error.
    for(int tries=0; tries < 5; tries++)
      {
      // URL and method are read again from the parameters on each attempt.
      String url = get(PARAMETERS.URL);
      String method = get(PARAMETERS.METHOD);
      HttpURLConnection connection = null;
      try
        {
        connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(SocketTimeOut);
        // Connect timeout is 5 s and read timeout 10 s.
        connection.setReadTimeout(SocketTimeOut * 2);
        connection.setRequestMethod(method);
        connection.setDoInput(true);

        String user = get(PARAMETERS.USER);
        String password = get(PARAMETERS.PASSWORD);
        // Basic authentication is added only when both user and password are non-blank; user "u"
        // and password "p" send Base64 of "u:p".
        if(isSpecified(user) && isSpecified(password))
          {
          String credentials = user + ":" + password;
          connection.setRequestProperty("Authorization","Basic " + new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP)));
          }
        String body = get(PARAMETERS.BODY);
        if(isSpecified(body))
          {
          // Output must be enabled before getOutputStream; the body is written and the stream
          // closed before the response is read.
          connection.setDoOutput(true);
          writeStream(connection.getOutputStream(), body.getBytes());
          }
        // For an HTTP error status getInputStream throws an IOException, so that attempt takes the
        // delayed-retry path.
        String response = readStream(connection.getInputStream());
        if(listener != null)
          listener.onUpdate(method + " to " + url + " complete: " + response);
        UserLog.writeLog(method + " to " + url + " complete: " + response);
        // Returning skips the final throw; the finally block still closes the connection.
        return;
        }
      catch(SocketTimeoutException E)
        {
        if(listener != null)
          listener.onUpdate(method + " to " + url + " failed: " + E);
        UserLog.writeLog(method + " to " + url + " failed: " + E);
        }
      catch(Exception E)
        {
        if(listener != null)
          listener.onUpdate(method + " to " + url + " failed: " + E);
        UserLog.writeLog(method + " to " + url + " failed: " + E);
        try
          { Thread.sleep((tries + 1) * 5000); }
        catch(InterruptedException I)
          {}
        }
      finally
        { Util.closeConnection(connection); }
      }
    throw new IllegalStateException(get(PARAMETERS.METHOD) + " to " + get(PARAMETERS.URL) + " failed");
    }

  private void executeAction(Context context,OnApply listener)
    {
    switch(getType())
      {
      case BluetoothProximity:
      case DscCommand:
      case WemoEvent:
      case WemoRemoteEvent:
      case WemoSwitch:
        // A null or blank action string, such as a WemoSwitch command other than on, off or
        // toggle, sends nothing.
        String action = getAction();
        if(action != null && action.trim().length() > 0)
          {
          action = action.trim();
          UserLog.writeLog("Executing " + getName() + ": " + action);
          Intent intent = new Intent();
          intent.setAction(action);
          Extras extras = getParameters();
          // Every parameter is copied as a string extra under its key name.
          for(String key : extras.keySet())
            intent.putExtra(key, extras.get(key));
          // RETRIES is sent as an int; a non-numeric value, including the empty default, throws
          // NumberFormatException, which applyAction reports.
          if(intent.hasExtra(PARAMETERS.RETRIES.toString()))
            intent.putExtra(PARAMETERS.RETRIES.toString(),Integer.parseInt(intent.getStringExtra(PARAMETERS.RETRIES.toString())));
          // The COMMAND text becomes the int extra command_id; the empty default throws
          // NumberFormatException in the same way.
          if(getType() == Type.DscCommand)
            intent.putExtra("command_id",Integer.parseInt(extras.get(PARAMETERS.COMMAND)));
          context.sendBroadcast(intent);
          }
        break;

      case HttpRequest:
        doHttpRequest(listener);
        break;

      case WifiChange:
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null)
          wifiManager.setWifiEnabled("ON".equals(get(PARAMETERS.WIFI)));
      }
    }

  /**
   * Null input or a parse failure yields an empty array; a failure is also logged. Parsed actions
   * come back sorted by name.
   */
  public static Action[] getActions(String json)
    {
    Action[] actions = null;
    if(json == null)
      actions = new Action[0];
    else try
      {
      JsonArray array = new JsonParser().parse(json).getAsJsonArray();
      actions = new Action[array.size()];
      for(int a=0; a < array.size(); a++)
        actions[a] = new Action(Extras.fromJson(array.get(a).getAsJsonObject()));
      actions = sort(actions);
      }
    catch(Exception E)
      {
      Util.Log.wtf(LogClass,"getActions " + json,E);
      actions = new Action[0];
      }
    return actions;
    }

  private static  boolean isSpecified(String value)
    { return value != null && value.trim().length() > 0; }

  private static String readStream(InputStream input) throws IOException
    { return Util.readStream(input); }

  /**
   * Each entry is tried on its own, so one failing entry is dropped without losing the others.
   */
  public static String removeAction(Action action,Action[] actions)
    {
    JsonArray array = new JsonArray();
    for(Action act : actions)
      try
        {
        if(act.getId() != action.getId())
          array.add(act.toJsonObject());
        }
      catch(Throwable T)
        { Util.Log.wtf(LogClass, "removeAction " + action, T); }
    return array.toString();
    }

  /**
   * Sorts in place and returns the same array; a null name compares equal to any other name.
   */
  private static Action[] sort(Action[] actions)
    {
    Arrays.sort(actions,new Comparator<Action>()
      {
      @Override
      public int compare(Action lhs, Action rhs)
        {
        String lh = lhs.getName();
        String rh = rhs.getName();
        return lh != null && rh != null ? lh.compareTo(rh) : 0;
        }
      });
    return actions;
    }

  private JsonObject toJsonObject()
    { return extras.toJsonObject(); }

  /**
   * Same as addAction: the entry with a matching id is replaced and moved to the end.
   */
  public static String updateAction(Action action,Action[] actions)
    {
    return addAction(action, actions);
    }

  /**
   * The stream is closed even when the write fails.
   */
  private static void writeStream(OutputStream output, byte[] bytes) throws IOException
    {
    try
      { output.write(bytes); }
    finally
      { output.close(); }
    }

  /**
   * Queues just this action on the shared executor; the caller returns before it runs.
   */
  public void apply(final Context context,final OnApply listener)
    {
    executor.execute(new Runnable()
      {
      @Override
      public void run()
        { applyAction(context, listener); }
      });
    }

  public String get(Enum<?>  key)
    { return getParameters().get(key); }

  /**
   * Gives the broadcast action string for intent-based types; HttpRequest and WifiChange return
   * null because executeAction handles them directly.
   */
  public String getAction()
    {
    String action = null;
    switch(getType())
      {
      case BluetoothProximity: action = "ON".equals(get(PARAMETERS.BLUETOOTH)) ? "mpp.android.geofence.BluetoothService.Start" : "mpp.android.geofence.BluetoothService.Stop"; break;
      case DscCommand: action = "mpp.dsc.DscCommand.Trigger"; break;
      case WemoEvent: action = "mpp.android.WemoRules.ExternalEvent"; break;
      case WemoRemoteEvent: action = "mpp.android.WemoRemoteDeviceWidget.SendEvent"; break;

      case WemoSwitch:
        String command = getParameters().get(PARAMETERS.COMMAND);
        if(command != null)
          switch(command)
            {
            case "on": action = "mpp.android.WemoManager.TurnSwitchOn"; break;
            case "off": action = "mpp.android.WemoManager.TurnSwitchOff"; break;
            case "toggle": action = "mpp.android.WemoManager.ToggleSwitch"; break;
            }
        break;

      case HttpRequest:
      case WifiChange:
        break;

      default: Util.Log.wtf(LogClass,"Unknown action " + getType());
      }
    return action;
    }

  /**
   * Read from the outer record, not from the parameters.
   */
  public int getId()
    { return extras.getInt(Columns.id); }

  public String getName()
    { return extras.get(Columns.name); }

  /**
   * Returns null when no parameters have been stored; otherwise a fresh copy parsed from the
   * stored JSON.
   */
  Extras getParameters()
    {
    Extras extras = null;
    String params = this.extras.get(Columns.parameters);
    if(params != null)
      extras = Extras.fromJson(params);
    return extras;
    }

  /**
   * Only DscCommand and the three Wemo types get a picker; the other types return null. For
   * WemoRemoteEvent, SERVER is passed only when it is non-blank.
   */
  Intent getPickerIntent()
    {
    Intent intent = null;
    String server;
    switch(getType())
      {
      case DscCommand:
        intent = new Intent();
        intent.setClassName(DscPackage,DscCommandPicker);
        break;

      case WemoEvent:
        intent = new Intent();
        intent.setClassName(WemoPackage,WemoEventPicker);
        break;

      case WemoSwitch:
        intent = new Intent();
        intent.setClassName(WemoPackage,WemoSwitchPicker);
        break;

      case WemoRemoteEvent:
        intent = new Intent();
        intent.setClassName(WemoPackage,WemoRemoteEventPicker);
        server = get(PARAMETERS.SERVER);
        if(server != null && server.trim().length() > 0)
          intent.putExtra(PARAMETERS.SERVER.toString(),server);
        break;
      }
    return intent;
    }

  /**
   * An unrecognised stored type name makes valueOf throw IllegalArgumentException.
   */
  public Type getType()
    { return Type.valueOf(extras.get(Columns.type)); }

  public void setName(String name)
    { extras.put(Columns.name,name); }

  /**
   * If serialising fails, the error is logged and the stored parameters stay unchanged.
   */
  void setParameters(Extras parameters)
    {
    try
      { this.extras.put(Columns.parameters,parameters.toJson()); }
    catch (Throwable T)
      { Util.Log.wtf(LogClass,"Couldn't save action parameters " + parameters); }
    }
  }
