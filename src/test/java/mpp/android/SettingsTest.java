package mpp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import mpp.dsc.Status;
import mpp.library.AndroidUtil;
import stubs.PanelStandIn;

/** The settings screens, opened from the keypad screen's menu, and the connection test they start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private PanelStandIn panel;
    private Host host;

    private void start(int tpiPort, int webPort) throws IOException {
        PanelStandIn panel = new PanelStandIn("user", "1234");
        panel.start(tpiPort, webPort);
        this.panel = panel;
        host = new Host(panel.getTpiPort());
        // a returning user: this version's welcome was seen, so no welcome dialog is the latest dialog
        preferences().edit().putString(host.app.getString(mpp.common.R.string.welcome), AndroidUtil.getApplicationTitle(host.app)).commit();
        host.start();
        assertTrue(host.until(() -> logins() == 1 && DscService.isAnyConnected(), 5000));
    }

    @After
    public void stop() {
        if (host != null) host.stop();
        if (panel != null) panel.stop();
    }

    private int logins() {
        return Collections.frequency(panel.received, "005user");
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /** Taps the keypad screen's menu item; the screen it starts covers (pauses) the keypad. */
    private <T extends PreferenceActivity> ActivityController<T> open(int item, Class<T> screen) {
        assertTrue(shadowOf(host.activity.get()).clickMenuItem(item));
        Intent intent = shadowOf(host.activity.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        host.activity.pause();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        host.deliver();
        return controller;
    }

    /** Taps the preference's row in the screen's list. */
    private void click(PreferenceActivity screen, String key) {
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                screen.getListView().performItemClick(null, i, i);
                host.deliver();
                return;
            }
        fail("no preference " + key);
    }

    /** Taps an EditTextPreference, types the text and presses OK. */
    private void enter(PreferenceActivity screen, String key, String text) {
        click(screen, key);
        ((EditTextPreference) screen.findPreference(key)).getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.deliver();
    }

    private static String text(ViewGroup group) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++)
            s.append(((TextView) group.getChildAt(i)).getText()).append('\n');
        return s.toString();
    }

    /** Taps the connection screen's test item and runs DscTest with the intent it starts. */
    private DscTest runTest(PreferenceActivity screen) {
        click(screen, "dscTest");
        DscTest test = Robolectric.buildActivity(DscTest.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ViewGroup results = test.findViewById(mpp.dsc.R.id.results);
        assertTrue(host.until(() -> text(results).contains("complete") && test.findViewById(mpp.dsc.R.id.emailButton).isEnabled(), 15000));
        return test;
    }

    @Test
    public void connectionScreenOpensTheCardPageAndStartsTheTestWithAddressAndPassword() throws Exception {
        start(0, 0);
        ConnectionPreferenceActivity screen = open(R.id.hostAddress, ConnectionPreferenceActivity.class).get();
        enter(screen, "hostAddress", "127.0.0.1");
        assertEquals("127.0.0.1", preferences().getString("hostAddress", null));

        click(screen, "testConnection");
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1", web.getDataString());
        click(screen, "moreServerInfo");
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());

        // the password was never entered: its default is the card's
        click(screen, "dscTest");
        Intent test = shadowOf(screen).getNextStartedActivity();
        assertEquals(DscTest.class.getName(), test.getComponent().getClassName());
        assertEquals("127.0.0.1", test.getStringExtra("address"));
        assertEquals("user", test.getStringExtra("password"));
    }

    @Test
    public void connectionTestChecksTheWebPageAndTheTpiLogin() throws Exception {
        // DscTest reaches the card at http://<address> and at port 4025 of the same address: the
        // stand-in's defaults on 127.0.0.1
        start(4025, 80);
        ConnectionPreferenceActivity screen = open(R.id.hostAddress, ConnectionPreferenceActivity.class).get();
        enter(screen, "hostAddress", "127.0.0.1");

        DscTest test = runTest(screen);
        String shown = text(test.findViewById(mpp.dsc.R.id.results));
        assertTrue(shown, shown.contains("Device: Envisalink 4 stand-in\n") && shown.contains("Web connection test succeeded."));
        assertTrue(shown, shown.contains("SENT 005user54") && shown.contains("accepted login") && shown.endsWith("Test completed successfully.\n"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // only the address dialog was shown
        test.findViewById(mpp.dsc.R.id.emailButton).performClick();
        Intent email = shadowOf(test).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(shown, email.getStringExtra(Intent.EXTRA_TEXT));
        test.findViewById(mpp.dsc.R.id.deviceWebButton).performClick();
        assertEquals("http://user:user@127.0.0.1", shadowOf(test).getNextStartedActivity().getDataString());

        enter(screen, "password", "wrong");
        test = runTest(screen);
        shown = text(test.findViewById(mpp.dsc.R.id.results));
        assertTrue(shown, shown.contains("401") && shown.contains("reported incorrect password") && shown.endsWith("Test did not complete successfully.\n"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Invalid Password", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // the card takes the password, answers nothing and closes the connection
        enter(screen, "password", "user");
        panel.acking = false;
        click(screen, "dscTest");
        DscTest closed = Robolectric.buildActivity(DscTest.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ViewGroup results = closed.findViewById(mpp.dsc.R.id.results);
        assertTrue(host.until(() -> text(results).contains("SENT 005user"), 15000));
        panel.stop();
        assertTrue(host.until(() -> text(results).contains("complete"), 15000));
        shown = text(results);
        assertTrue(shown, shown.contains("disconnected unexpectedly") && shown.endsWith("Test did not complete successfully.\n"));
        assertEquals("The remote device disconnected unexpectedly", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void systemScreenSavesAsksForLocationWithAnSsidAndReconfiguresOnLeaving() throws Exception {
        start(0, 0);
        ActivityController<SystemPreferenceActivity> controller = open(R.id.system, SystemPreferenceActivity.class);
        SystemPreferenceActivity screen = controller.get();
        assertTrue(host.until(() -> !DscService.isAnyConnected(), 5000)); // the keypad unbound
        enter(screen, "zoneNames", "Front,Back,Garage");
        assertEquals("Front,Back,Garage", preferences().getString("zoneNames", null));

        enter(screen, "connectSSID", "  ");
        assertNull(shadowOf(screen).getLastRequestedPermission());
        enter(screen, "connectSSID", "home");
        assertEquals("home", preferences().getString("connectSSID", null));
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        controller.pause();
        assertTrue(host.until(() -> logins() == 2 && DscService.isAnyConnected(), 5000));
        Status.Zone[] zones = DscService.getService().getZones();
        assertEquals(3, zones.length);
        assertEquals("Garage", zones[2].getName());
        host.activity.resume();
    }

    @Test
    public void commandPickerShowsAndStoresTheChimeCommand() throws Exception {
        start(0, 0);
        preferences().edit().putString("chimeCommand", "0710*2").commit();
        SystemPreferenceActivity screen = open(R.id.system, SystemPreferenceActivity.class).get();
        click(screen, "chimeCommand");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner choices = dialog.findViewById(mpp.dsc.R.id.commandSpinner);
        EditText command = dialog.findViewById(mpp.dsc.R.id.commandValue);
        assertEquals("Trouble Display", choices.getSelectedItem().toString());
        assertEquals("0710*2", command.getText().toString());

        command.setText("0710*9");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.deliver();
        assertEquals("0710*2", preferences().getString("chimeCommand", null));

        click(screen, "chimeCommand");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(mpp.dsc.R.id.commandValue)).setText("0710*9");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.deliver();
        assertEquals("0710*9", preferences().getString("chimeCommand", null));
        click(screen, "chimeCommand");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Custom", ((Spinner) dialog.findViewById(mpp.dsc.R.id.commandSpinner)).getSelectedItem().toString());
        assertEquals("0710*9", ((EditText) dialog.findViewById(mpp.dsc.R.id.commandValue)).getText().toString());
    }
}
