package mpp.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
    @Test
    public void permissionsServiceStartChannelAndIntents() {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = new Intent("mpp.test.SERVICE").setPackage(app.getPackageName());
        AndroidUtil.startForegroundService(app, service);
        assertNull("dropped without the permission", shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        AndroidUtil.startForegroundService(app, service);
        assertSame(service, shadowOf(app).getNextStartedService());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(AndroidUtil.checkLocationPermission(activity, true, "for the SSID"));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(AndroidUtil.checkLocationPermission(activity, true, "for the SSID"));

        AndroidUtil.createNotificationChannel(app, "Panel", "Connection", "dsc");
        assertEquals("Panel", app.getSystemService(NotificationManager.class).getNotificationChannel("dsc").getName());

        AndroidUtil.startMarketActivity(activity);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
