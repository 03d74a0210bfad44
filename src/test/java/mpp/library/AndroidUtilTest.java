/*
 * Checks several AndroidUtil helpers on a Robolectric application: foreground service start gated
 * by permission, location permission requests, notification channel creation, matching the current
 * Wi-Fi SSID against a comma-separated list, and opening the store page. Each step first sets
 * shadow state, then calls the helper, then reads back what the shadow recorded.
 */
package mpp.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
    @Test
    public void serviceStartPermissionsChannelSsidAndIntents() {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = new Intent("mpp.test.SERVICE").setPackage(app.getPackageName());
        AndroidUtil.startForegroundService(app, service);
        assertNull("dropped without the permission", shadowOf(app).getNextStartedService());
        // Once granted, the same intent is started, and the shadow hands back that very instance.
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        AndroidUtil.startForegroundService(app, service);
        assertSame(service, shadowOf(app).getNextStartedService());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without the grants the check returns false and asks for coarse and fine location
        // together.
        assertFalse(AndroidUtil.checkLocationPermission(activity, true, "for the SSID"));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(AndroidUtil.checkLocationPermission(activity, true, "for the SSID"));

        // The first string becomes the channel's visible name and the last its id.
        AndroidUtil.createNotificationChannel(app, "Panel", "Connection", "dsc");
        assertEquals("Panel", app.getSystemService(NotificationManager.class).getNotificationChannel("dsc").getName());

        // the SSID limit: the current Wi-Fi name (quotes stripped) must stand in the list
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"home\"");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // An empty list sets no limit, so any network passes.
        assertTrue(AndroidUtil.isOnSSID(app, ""));
        // Each comma-separated name is tried; home matches the second.
        assertTrue(AndroidUtil.isOnSSID(app, "office,home"));
        assertFalse(AndroidUtil.isOnSSID(app, "office"));

        AndroidUtil.startMarketActivity(activity);
        // The store link is built from the package name.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
