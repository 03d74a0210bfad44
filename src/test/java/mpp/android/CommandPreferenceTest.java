/*
 * Runs CommandPreference inside a bare PreferenceActivity under Robolectric. Two preferences built
 * from attribute sets that carry only a key are put on one screen. The first is opened over a
 * stored command, changed through its spinner and saved; the second, with nothing stored, is
 * opened to see what it starts with. The main looper is idled after each action so work the click
 * or selection posted has run before the latest dialog is read.
 */
package mpp.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommandPreferenceTest {
    /**
     * Nested here, it hides the package's Host class inside this test and only gives the
     * preferences an activity and window.
     */
    public static class Host extends PreferenceActivity {
    }

    @Test
    public void dialogShowsStoredCommandAndChoiceFillsField() {
        PreferenceActivity activity = Robolectric.buildActivity(Host.class).setup().get();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // commit writes synchronously, so the value is stored before the preference is created and
        // opened.
        preferences.edit().putString("chimeCommand", "0710*0").commit();
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        for (String key : new String[]{"chimeCommand", "exitCommand"})
            screen.addPreference(new CommandPreference(activity,
                    Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, key).build()));
        activity.setPreferenceScreen(screen);

        // Position 0 is the chimeCommand row, opened as a tap on it would be.
        screen.onItemClick(null, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(mpp.dsc.R.id.commandSpinner);
        EditText value = dialog.findViewById(mpp.dsc.R.id.commandValue);
        assertEquals("0710*0", value.getText().toString());
        assertEquals("Quick Arm/Exit", spinner.getSelectedItem().toString());

        // Choosing entry 6 fills the field with that entry's command, and the positive button then
        // saves the field under chimeCommand.
        spinner.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("02001", value.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("02001", preferences.getString("chimeCommand", null));

        // exitCommand has nothing stored, so the field and spinner show what the preference starts
        // with.
        screen.onItemClick(null, null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("0320", ((EditText) dialog.findViewById(mpp.dsc.R.id.commandValue)).getText().toString());
        assertEquals("Arm No Delay", ((Spinner) dialog.findViewById(mpp.dsc.R.id.commandSpinner)).getSelectedItem().toString());
    }
}
