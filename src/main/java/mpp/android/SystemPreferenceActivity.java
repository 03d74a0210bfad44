/*
 * Shows the system preference screen from an XML resource under the app theme. On each resume it
 * puts a listener on the SSID list preference, so a non-blank new list asks for location
 * permission while a blank one asks for nothing. Every pause, whether or not anything was edited,
 * sends the service a reconfigure intent.
 */
package mpp.android;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import mpp.library.AndroidUtil;

public class SystemPreferenceActivity extends PreferenceActivity {

    private void requestPermission(String homeSsidList) {
        // A list of only spaces counts as empty, so no permission prompt appears.
        if (homeSsidList != null && homeSsidList.trim().length() > 0)
            AndroidUtil.checkLocationPermission(this, true, "Background Location permission is used to find the current Wifi SSID when limiting execution to specific SSIDs.\nIf you do not allow those permissions widgets will not run in the background on wifi unless this list is empty.\nLocation permission is required at all times for correct operation.\nYour actual location is not determined, saved, or used by this app.");
    }

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, so the screen's content view is built with it.
        setTheme(mpp.dsc.R.style.AppTheme);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.system);
    }

    protected void onPause() {
        DscService.sendReconfigureIntent(this);
        super.onPause();
    }

    protected void onResume() {
        // Returning true lets the preference save the new value whether or not permission is
        // granted.
        findPreference(getString(mpp.dsc.R.string.connectSSID)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                requestPermission((String) newValue);
                return true;
            }
        });
        super.onResume();
    }
}
