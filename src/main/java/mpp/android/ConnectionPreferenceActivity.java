/*
 * Shows the connection settings screen from an XML preference resource and wires three clickable
 * entries to actions. One opens the entered host in a web view, one opens a fixed info page, and
 * one starts the DscTest activity with the entered address and password. On pause, it removes a
 * stored secret key and turns off the use-server flag. It then asks DscService to reconfigure.
 */
package mpp.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import mpp.library.AndroidSecrets;
import mpp.library.AndroidUtil;

public class ConnectionPreferenceActivity extends PreferenceActivity {
   /**
    * Created with the activity, so posted runnables run on the thread that built it.
    */
   Handler handler = new Handler();

   private void testDscHttpConnection(Preference preference) {
      // Read at click time, so the latest text typed in the field is used.
      final String hostAddress = ((EditTextPreference)this.findPreference(this.getString(R.string.hostAddress))).getText();
      this.handler.post(new Runnable() {
         public void run() {
            AndroidUtil.startWebActivity(ConnectionPreferenceActivity.this, "http://" + hostAddress);
         }
      });
   }

   public void onCreate(Bundle bundle) {
      // The theme is set before super.onCreate so that it is in effect when the preference views
      // are built.
      this.setTheme(mpp.dsc.R.style.AppTheme);
      super.onCreate(bundle);
      this.addPreferencesFromResource(R.xml.connection);
      this.findPreference(this.getString(mpp.dsc.R.string.testConnection)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
         public boolean onPreferenceClick(Preference preference) {
            ConnectionPreferenceActivity.this.testDscHttpConnection(preference);
            // Returning true marks the click as handled.
            return true;
         }
      });
      this.findPreference(this.getString(mpp.dsc.R.string.moreServerInfo)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
         public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("http://server-info.example/"));
            ConnectionPreferenceActivity.this.startActivity(intent);
            return true;
         }
      });
      this.findPreference(this.getString(mpp.dsc.R.string.dscTest)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
         public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(ConnectionPreferenceActivity.this, DscTest.class);
            // Both values come from the current field contents rather than from anything stored on
            // pause, and they reach DscTest as the "address" and "password" extras.
            String address = ((EditTextPreference)ConnectionPreferenceActivity.this.findPreference(ConnectionPreferenceActivity.this.getString(R.string.hostAddress))).getText();
            String password = ((EditTextPreference)ConnectionPreferenceActivity.this.findPreference(ConnectionPreferenceActivity.this.getString(R.string.password))).getText();
            intent.putExtra("address", address);
            intent.putExtra("password", password);
            ConnectionPreferenceActivity.this.startActivity(intent);
            return true;
         }
      });
   }

   protected void onPause() {
      AndroidSecrets.removeSecretKey(this.getApplicationContext());
      // The editor is committed synchronously, so the cleared flag is stored before the
      // reconfigure request below is sent.
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
      editor.putBoolean(this.getString(mpp.dsc.R.string.useDscServer), false);
      editor.commit();
      DscService.sendReconfigureIntent(this);
      super.onPause();
   }
}
