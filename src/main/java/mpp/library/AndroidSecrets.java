package mpp.library;

import android.content.Context;
import android.preference.PreferenceManager;

import mpp.common.R;

/**
 * The client secret kept in the app's preferences.
 */
public class AndroidSecrets {
    /**
     * Drops the stored client secret; nothing stored is fine.
     */
    public static void removeSecretKey(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(context.getString(R.string.secretKey)).apply();
    }
}
