/*
 * Tests Action: a list of actions kept as a JSON string and edited with addAction, updateAction
 * and removeAction, and Action.apply, which runs actions and reports through an OnApply callback.
 * An HTTP request action runs against a local HttpServer that fails the first call. Broadcast-type
 * actions are checked through the intents recorded by the Robolectric shadow. Picker intents for
 * each action type are checked last.
 */
package mpp.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mpp.library.Action.PARAMETERS;
import mpp.library.Action.Type;

@RunWith(RobolectricTestRunner.class)
public class ActionTest
  {
  /**
   * Builds an action and fills its parameters from name/value pairs; each name must be a
   * PARAMETERS constant or valueOf throws. The parameters are read, changed and set back through
   * setParameters.
   */
  private static Action action(int id,Type type,String name,String... parameters)
    {
    Action action = new Action(id,type,name);
    Extras extras = action.getParameters();
    for(int p=0; p < parameters.length; p += 2)
      extras.put(PARAMETERS.valueOf(parameters[p]),parameters[p + 1]);
    action.setParameters(extras);
    return action;
    }

  /** Applies the actions as a trigger does; returns the updates. */
  private static List<String> apply(Action... actions) throws InterruptedException
    {
    // One latch count is released by onComplete or by onError, whichever arrives; updates collects
    // both error text and progress messages.
    List<String> updates = new ArrayList<>();
    CountDownLatch done = new CountDownLatch(1);
    Action.apply(RuntimeEnvironment.getApplication(),"test",actions,new Action.OnApply()
      {
      public void onComplete() { done.countDown(); }
      public void onError(String error) { updates.add(error); done.countDown(); }
      public void onUpdate(String message) { updates.add(message); }
      });
    // Fails the test if apply has not finished within 60 seconds.
    assertTrue(done.await(60,TimeUnit.SECONDS));
    return updates;
    }

  @Test
  public void actionsKeptAsJson()
    {
    // Each edit returns the whole list as a new JSON string, which getActions parses back for the
    // next edit.
    String json = Action.addAction(action(1,Type.HttpRequest,"b","URL","http://x/"),new Action[0]);
    json = Action.addAction(action(2,Type.WemoSwitch,"a","UDN","uuid:1"),Action.getActions(json));
    Action[] actions = Action.getActions(json);
    // The list comes back sorted by name, so a (id 2), added later, is first.
    assertEquals(2,actions.length);
    assertEquals(2,actions[0].getId());
    assertEquals(Type.WemoSwitch,actions[0].getType());
    assertEquals("uuid:1",actions[0].get(PARAMETERS.UDN));
    assertEquals("http://x/",actions[1].get(PARAMETERS.URL));
    assertNull(actions[1].get(PARAMETERS.USER));

    // The rename keeps id 1 and moves ahead of a, since "0" sorts before "a"; the update is
    // matched by id.
    Action renamed = action(1,Type.HttpRequest,"0");
    actions = Action.getActions(Action.updateAction(renamed,actions));
    assertEquals(2,actions.length);
    assertEquals("0",actions[0].getName());
    assertEquals(1,actions[0].getId());
    // Removing by the same action leaves only a.
    actions = Action.getActions(Action.removeAction(renamed,actions));
    assertEquals(1,actions.length);
    assertEquals("a",actions[0].getName());

    // an id stored as a string reads back as the int; bad input gives no actions
    actions = Action.getActions("[{\"id\":\"7\",\"name\":\"n\",\"type\":\"WifiChange\",\"parameters\":\"{\\\"WIFI\\\":\\\"ON\\\"}\"}]");
    assertEquals(7,actions[0].getId());
    assertEquals("ON",actions[0].get(PARAMETERS.WIFI));
    assertEquals(0,Action.getActions(null).length);
    // An unterminated object parses as no actions instead of throwing.
    assertEquals(0,Action.getActions("{").length);
    }

  @Test
  public void httpRequestWithAuthIsRetried() throws Exception
    {
    List<String> requests = new CopyOnWriteArrayList<>();
    // Port 0 lets the OS choose a free port, and the loopback bind keeps the server off other
    // interfaces.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),0),0);
    server.createContext("/",exchange ->
      {
      String body = new String(exchange.getRequestBody().readAllBytes());
      // Each request is recorded as method, Authorization header and body, so the two attempts can
      // be compared in full.
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
      byte[] answer = "done".getBytes();
      // the first attempt fails
      exchange.sendResponseHeaders(requests.size() == 1 ? 500 : 200,answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
      });
    server.start();
    try
      {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/switch";
      List<String> updates = apply(action(1,Type.HttpRequest,"web","URL",url,"METHOD","POST","USER","user","PASSWORD","pass","BODY","on"));
      // Basic auth of user:pass, expected on both attempts along with the body, so the retry must
      // resend credentials and body.
      String expected = "POST Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes()) + " on";
      assertEquals(List.of(expected,expected),requests);
      // The second attempt's 200 answer body, done, appears in the completion update.
      assertTrue(updates.toString(),updates.contains("POST to " + url + " complete: done"));
      }
    finally
      { server.stop(0); }
    }

  @Test
  public void broadcastsAndPickers() throws Exception
    {
    Application app = RuntimeEnvironment.getApplication();
    // Seven actions in one apply: the second DscCommand has no COMMAND and fails, and WifiChange
    // sends no broadcast, so five intents are expected.
    List<String> updates = apply(action(1,Type.DscCommand,"dsc","COMMAND","12"),
      action(2,Type.DscCommand,"bad"),
      action(3,Type.WemoSwitch,"switch","UDN","uuid:1","COMMAND","toggle"),
      action(4,Type.WemoRemoteEvent,"remote","SERVER","srv","EVENT","door","RETRIES","3"),
      action(5,Type.WemoEvent,"event","EVENT","door"),
      action(6,Type.BluetoothProximity,"bt","BLUETOOTH","OFF"),
      action(7,Type.WifiChange,"wifi","WIFI","OFF"));
    // Broadcasts come in send order, so the indices follow the action order minus the failed and
    // wifi actions.
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    assertEquals(5,sent.size());
    assertEquals("mpp.dsc.DscCommand.Trigger",sent.get(0).getAction());
    assertEquals(12,sent.get(0).getIntExtra("command_id",0));
    assertEquals("12",sent.get(0).getStringExtra("COMMAND"));
    // the DscCommand without a command fails alone
    assertTrue(updates.toString(),updates.contains("badfailed: java.lang.NumberFormatException: For input string: \"\""));
    assertEquals("mpp.android.WemoManager.ToggleSwitch",sent.get(1).getAction());
    assertEquals("uuid:1",sent.get(1).getStringExtra("UDN"));
    assertEquals("mpp.android.WemoRemoteDeviceWidget.SendEvent",sent.get(2).getAction());
    assertEquals(3,sent.get(2).getIntExtra("RETRIES",0));
    assertEquals("door",sent.get(2).getStringExtra("EVENT"));
    assertEquals("srv",sent.get(2).getStringExtra("SERVER"));
    assertEquals("mpp.android.WemoRules.ExternalEvent",sent.get(3).getAction());
    assertEquals("door",sent.get(3).getStringExtra("EVENT"));
    assertEquals("mpp.android.geofence.BluetoothService.Stop",sent.get(4).getAction());
    // The wifi action shows only in the WifiManager state, not in the broadcasts.
    assertFalse(((WifiManager)app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());

    // The DscCommand picker is an activity in another package, hence the full flattened name; the
    // others use the short form.
    assertEquals("mpp.android.server/mpp.dsc.commands.CommandPickerActivity",action(1,Type.DscCommand,"").getPickerIntent().getComponent().flattenToString());
    assertEquals("mpp.android.wemo/.SwitchPickerActivity",action(1,Type.WemoSwitch,"").getPickerIntent().getComponent().flattenToShortString());
    assertEquals("mpp.android.wemo/.EventPickerActivity",action(1,Type.WemoEvent,"").getPickerIntent().getComponent().flattenToShortString());
    // A WemoRemoteEvent picker carries SERVER only when that parameter is set.
    Intent remote = action(1,Type.WemoRemoteEvent,"","SERVER","srv").getPickerIntent();
    assertEquals("mpp.android.wemo/.remote.RemoteEventPickerActivity",remote.getComponent().flattenToShortString());
    assertEquals("srv",remote.getStringExtra("SERVER"));
    assertFalse(action(1,Type.WemoRemoteEvent,"").getPickerIntent().hasExtra("SERVER"));
    // HttpRequest has no picker, so null.
    assertNull(action(1,Type.HttpRequest,"").getPickerIntent());
    }
  }
