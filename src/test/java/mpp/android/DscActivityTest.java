/*
 * Drives DscActivity end to end under Robolectric against a PanelStandIn on a local port. Host
 * launches the screen, delivers binds and started-service intents to DscService and steps the main
 * looper alongside real time, so every action is followed by a deliver or an until loop. Tests act
 * through views, menu items and dialogs, then wait until Host.screen shows some text or
 * panel.received holds the expected commands. Each test gets a new panel and Host, and tearDown
 * stops Host before the panel.
 */
package mpp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import mpp.library.AndroidUtil;
import mpp.library.LogViewerActivity;
import mpp.library.UserLog;
import mpp.library.Util;
import stubs.PanelStandIn;

/** The keypad screen as the launcher runs it, against the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DscActivityTest {
    private PanelStandIn panel;
    private Host host;
    private DscActivity a;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        panel = new PanelStandIn("user", "1234");
        panel.start(0, 0);
        // Host writes the panel's port into the app's settings and creates DscService, so each
        // test begins with a service and no screen.
        host = new Host(panel.getTpiPort());
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // a returning user: this version's welcome was seen
        set(mpp.common.R.string.welcome, AndroidUtil.getApplicationTitle(host.app));
    }

    @After
    public void tearDown() {
        host.stop();
        panel.stop();
    }

    private void set(int key, String value) {
        // commit writes synchronously, so the setting is in place before host.start creates the
        // screen that reads it.
        prefs.edit().putString(host.app.getString(key), value).commit();
    }

    private void connect() {
        a = host.start();
        // Waits up to 10 s for the Rdy LED to turn green; on failure the message is the full
        // screen dump.
        assertTrue(Host.screen(a), host.until(() -> Host.screen(a).contains("Rdy=green"), 10000));
    }

    private void shows(String text) {
        assertTrue(Host.screen(a), host.until(() -> Host.screen(a).contains(text), 5000));
    }

    /** The commands reach the panel in this order (others may come between). */
    private void sent(int from, String... commands) {
        // Walks the new commands once and advances through the expected list on each match, so
        // order counts but extras in between do not: expecting 07111 then 0711< against [07111,
        // 001, 0711<] reaches i = 2 and passes, while [0711<, 07111] stops at i = 1 and keeps
        // waiting.
        assertTrue(panel.received.toString(), host.until(() -> {
            List<String> got = panel.received.subList(from, panel.received.size());
            int i = 0;
            for (String c : got) if (i < commands.length && c.equals(commands[i])) i++;
            return i == commands.length;
        }, 5000));
    }

    private void click(int id) {
        // Whatever the click asked of the service reaches it only when deliver hands it over.
        a.findViewById(id).performClick();
        host.deliver();
    }

    private void key(int row, String text) {
        ViewGroup group = a.findViewById(row);
        for (int i = 0; i < group.getChildCount(); i++)
            if (((Button) group.getChildAt(i)).getText().toString().equals(text)) group.getChildAt(i).performClick();
        host.deliver();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        host.deliver();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void button(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        host.deliver();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first; returns the first view of the type in child order, or null when the tree
        // has none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    private void passcode(String code, int which) {
        find(dialog().getWindow().getDecorView(), EditText.class).setText(code);
        button(dialog(), which);
    }

    @Test
    public void statusFillsScreenZoneOpensRedDisconnectIsUnknown() throws Exception {
        connect();
        shows("partition: unknown Partition 1 Ready");
        shows("Zone 3=green");
        panel.event("609003");
        shows("Zone 3=red");
        // Stopping the panel drops the connection; every LED, partition and zone must fall back to
        // unknown, with no green, red or off left on the screen.
        panel.stop();
        shows("Rdy=unknown");
        String screen = Host.screen(a);
        assertFalse(screen, screen.contains("=green") || screen.contains("=red") || screen.contains("=off"));
        assertTrue(screen, screen.contains("Partition 1 Unknown") && screen.contains("Zone 3=unknown"));
    }

    @Test
    public void keypadAndNavigationKeysSendKeystrokes() {
        connect();
        int from = panel.received.size();
        key(mpp.dsc.R.id.keypadLayout1, "1");
        key(mpp.dsc.R.id.navigationLayout, "<");
        // The expected strings show each key going out as 0711 followed by its label.
        sent(from, "07111", "0711<");
    }

    @Test
    public void partitionRowSelectsAndAwayArmsIt() {
        connect();
        ViewGroup table = a.findViewById(mpp.dsc.R.id.partitionsTable);
        // Host.screen skips child 0 as well; child 1 is the Partition 1 row, and selecting it
        // changes the title to that name.
        table.getChildAt(1).performClick();
        assertEquals("Partition 1", a.getTitle().toString());
        int from = panel.received.size();
        click(mpp.dsc.R.id.awayButton);
        sent(from, "0301");
        shows("Partition 1 Armed");
    }

    @Test
    public void fireAsksFirstCancelSendsNothing() {
        connect();
        int from = panel.received.size();
        click(mpp.dsc.R.id.fireButton);
        assertEquals("Fire! Are you sure?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        button(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Gives any command the cancel might have sent 300 ms to reach the panel before checking
        // that 0601 is absent.
        host.run(300);
        assertFalse(panel.received.subList(from, panel.received.size()).contains("0601"));
        click(mpp.dsc.R.id.fireButton);
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        sent(from, "0601");
    }

    @Test
    public void chimeSendsItsCommandsFromSettingsUnderItsLabel() {
        set(mpp.dsc.R.string.chimeName, "Bell");
        set(mpp.dsc.R.string.chimeCommand, "0710*4, 0710*9");
        // The chime button takes its label and commands from the settings: the two comma-separated
        // entries go out in order, each with 0710 sent as 0711, while reset and exit keep their
        // own label and command.
        connect();
        assertEquals("Bell", ((Button) a.findViewById(mpp.dsc.R.id.chimeButton)).getText().toString());
        assertEquals("Quick", ((Button) a.findViewById(mpp.dsc.R.id.resetButton)).getText().toString());
        int from = panel.received.size();
        click(mpp.dsc.R.id.chimeButton);
        sent(from, "0711*4", "0711*9");
        from = panel.received.size();
        click(mpp.dsc.R.id.exitButton);
        sent(from, "0321");
    }

    @Test
    public void passcodeDisarmsAnswersCodeRequestAndCancelSendsHash() {
        connect();
        int from = panel.received.size();
        // The disarm code goes out after 0401; event 900 makes the app show a second code dialog
        // whose answer goes out after 200; cancelling an empty dialog sends 0711#. One ordered
        // search from before the first click checks all three.
        click(mpp.dsc.R.id.passwordButton);
        passcode("1234", DialogInterface.BUTTON_POSITIVE);
        sent(from, "04011234");
        Dialog disarm = dialog();
        panel.event("900");
        // The new dialog must be another instance than the disarm one and be showing, so a reshown
        // disarm dialog does not pass.
        assertTrue(host.until(() -> dialog() != disarm && dialog().isShowing(), 5000));
        passcode("4321", DialogInterface.BUTTON_POSITIVE);
        click(mpp.dsc.R.id.passwordButton);
        passcode("", DialogInterface.BUTTON_NEGATIVE);
        sent(from, "04011234", "2004321", "0711#");
    }

    @Test
    public void panelBeepsAndEntryDelayPlayTones() {
        connect();
        ShadowToneGenerator.reset();
        panel.event("904003");
        assertTrue(host.until(() -> played(ToneGenerator.TONE_PROP_BEEP), 5000));
        // Event 6571 must show entry delay on Partition 1 and play the DTMF D tone, after event
        // 904003 played the beep.
        panel.event("6571");
        shows("Partition 1 EntryDelayInProgress");
        assertTrue(host.until(() -> played(ToneGenerator.TONE_DTMF_D), 5000));
    }

    private static boolean played(int tone) {
        for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones()) if (t.type() == tone) return true;
        return false;
    }

    @Test
    public void menuTimeSyncBypassAndReconnect() {
        set(mpp.dsc.R.string.zoneNames, "Front,Back,Garage,Hall,Kitchen,Den,Patio,Basement,Attic,Office,Bath,Porch");
        connect();
        int from = panel.received.size();
        menu(R.id.timeSync);
        // the panel's 550 answer may already have replaced "Time set to" with its own time
        assertTrue(host.until(() -> Host.screen(a).matches("(?s).*message: (Time set to|Last System Time: ).*"), 5000));
        // A command of 010 and ten digits must reach the panel at some point; the regex fixes only
        // its shape.
        assertTrue(panel.received.toString(), host.until(() -> panel.received.stream().anyMatch(c -> c.matches("010\\d{10}")), 5000));
        menu(R.id.bypass);
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        ListView zones = dialog().getListView();
        assertEquals(12, zones.getCount());
        // Positions 2 and 11 are Garage and Porch in the twelve names set above; the sequence sent
        // is framed by 070* and 070#.
        zones.performItemClick(null, 2, 2);
        zones.performItemClick(null, 11, 11);
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        sent(from, "070*", "0701", "0700", "0700", "0700", "0703", "0701", "0702", "070#");
        from = panel.received.size();
        menu(R.id.bypass);
        button(dialog(), DialogInterface.BUTTON_NEUTRAL);
        sent(from, "070*", "0701", "0700", "0700", "070#");
        from = panel.received.size();
        menu(R.id.connect);
        sent(from, "005user", "001");
    }

    @Test
    public void bypassAndDisconnectBeforeTheServiceHasStatus() {
        a = host.start(); // bound; the service has not yet handled the connect request
        // The menu item and positive button run with no deliver between, before any status has
        // come back.
        shadowOf(a).clickMenuItem(R.id.bypass);
        AlertDialog bypass = dialog();
        bypass.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sent on LocalBroadcastManager under the service's disconnected action name; afterwards
        // the session must still reach green.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(DscService.IntentAction.disconnected.name()));
        host.idle();
        assertEquals(bypass, dialog()); // no zones to choose from yet
        shows("Rdy=green");
    }

    @Test
    public void menuOpensHelpLiveLocalLogAndSettings() throws Exception {
        connect();
        menu(R.id.help);
        View logging = dialog().findViewById(R.id.loggingSwitch);
        // Long-clicking the logging switch makes Util.Log open a log file; the finally block
        // closes it and resets the static log and debug flags, which would otherwise stay set for
        // later tests in the same JVM.
        assertTrue(logging.isLongClickable());
        try {
            logging.performLongClick();
            assertNotNull(Util.Log.logfile);
        } finally {
            if (Util.Log.logStream != null) Util.Log.logStream.close();
            Util.Log.logStream = null;
            Util.Log.logfile = null;
            Util.Log.attachFile = false;
            Util.Log.debug = false;
            UserLog.setDebug(false);
        }

        menu(R.id.hostAddress);
        // getNextStartedActivity removes the intent it returns, so each menu item is matched with
        // the activity it started.
        assertEquals(ConnectionPreferenceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.system);
        assertEquals(SystemPreferenceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.localLog);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(LogViewerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LogViewerActivity> log = Robolectric.buildActivity(LogViewerActivity.class, intent).setup();
        ListView list = find(log.get().getWindow().getDecorView(), ListView.class);
        // The record is written on another thread, as the viewer's watcher may be called from one;
        // idling the main looper runs the refresh it posted with runOnUiThread.
        Thread writer = new Thread(() -> UserLog.writeLog("written while the log is open"));
        writer.start();
        writer.join();
        shadowOf(Looper.getMainLooper()).idle();
        // other threads log too: some row shows the record
        assertTrue(IntStream.range(0, list.getCount()).anyMatch(i -> list.getItemAtPosition(i).toString().endsWith("written while the log is open")));
        log.pause().stop().destroy();
    }

    @Test
    public void wrongPasswordRetryPlainDisconnectAndPublicAddress() {
        set(R.string.password, "wrong");
        a = host.start();
        // With the wrong password the login fails and a dialog offering Retry appears within 10 s.
        assertTrue(host.until(() -> dialog() != null && dialog().isShowing(), 10000));
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("Login failed (invalid password)"));
        assertEquals("Retry", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        set(R.string.password, "user");
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        shows("Rdy=green");

        Dialog shown = dialog();
        int from = panel.received.size();
        DscService.forceDisconnect();
        shows("Rdy=unknown");
        // Ten seconds of looper time let the app reconnect by itself: 005user goes out again, Rdy
        // turns green and no new dialog is shown.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        sent(from, "005user");
        shows("Rdy=green");
        assertEquals(shown, dialog());

        host.close();
        prefs.edit().putBoolean(host.app.getString(mpp.dsc.R.string.localhost), false)
                .putString(host.app.getString(R.string.hostAddress), "127.0.0.1").commit();
        a = host.start();
        // Clears the connect request this start queued, so Host never delivers it to the service.
        shadowOf(host.app).clearStartedServices(); // nothing connects to that address
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("The envisalink API is not safe"));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        // Declining the warning finishes the screen; it is destroyed by hand since no deliver
        // follows.
        assertTrue(a.isFinishing());
        host.activity.pause().stop().destroy();
        shadowOf(host.app).clearStartedServices();
    }

    @Test
    public void welcomeOncePerVersion() throws Exception {
        Field welcomed = AndroidUtil.class.getDeclaredField("welcomed");
        welcomed.setAccessible(true);
        // Reflection resets AndroidUtil's static welcomed flag as a new process would, and an
        // older version string is stored as the one last welcomed.
        welcomed.set(null, false); // a new process
        set(mpp.common.R.string.welcome, "mpp.android 0.9-0");
        a = host.start();
        assertNotNull(dialog().findViewById(R.id.textView1));
        assertEquals(AndroidUtil.getApplicationTitle(a), ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Accepting stores the current title as welcomed, so the next start in a fresh process
        // shows no dialog and the shown count stays the same.
        assertEquals(AndroidUtil.getApplicationTitle(a), prefs.getString(a.getString(mpp.common.R.string.welcome), null));
        host.close();
        welcomed.set(null, false);
        int shown = ShadowDialog.getShownDialogs().size();
        a = host.start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void watchdogEndsIdleSession() {
        connect();
        // Four minutes idle, a key press, four more minutes with the screen still up, then one
        // more minute ends it: counted from the key press, the limit is over four and at most five
        // minutes.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.MINUTES);
        key(mpp.dsc.R.id.keypadLayout1, "2");
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.MINUTES);
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        assertTrue(a.isFinishing());
        // until keeps delivering, which destroys the finishing screen; the service must then
        // disconnect.
        assertTrue(host.until(() -> !DscService.isAnyConnected(), 5000));
        assertTrue(a.isDestroyed());
    }
}
