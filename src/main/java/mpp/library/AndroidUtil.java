/*
 * Static helpers an Android app calls for network state, cached preferences, dialogs, intents,
 * alarms, permissions and mailing logs. Wi-Fi access goes through useWifiManager, which caches one
 * WifiManager and runs a WifiManagerAction callback on it at once; getIpAddress, getMac and
 * isOnSSID each pass such a callback that writes a static field the caller then reads. The ssid,
 * isJustWifi and isOnlyCharging preferences are cached in static fields on first read and reload
 * only after resetPreferences clears them. Detailed logging shares the Util.Log fields:
 * startLogging opens the file and stream, and sendLog mails the file and resets those fields.
 * sendLog and the two email-log methods hand their mail to sendData, which opens a chooser through
 * a short AlarmManager delay.
 */
package mpp.library;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.speech.RecognizerIntent;
import android.text.TextUtils.TruncateAt;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import mpp.common.R;

/**
 * Every member is static, so the cached managers, preferences and lookup results live for the
 * whole process and are shared by all callers.
 */
@SuppressWarnings("unused")
public class AndroidUtil {
    /**
     * Kept Base64-encoded; getMPP decodes it with default flags and returns the bytes as a String.
     */
    private static final String MPP = "TUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUFwRi9nVHh6S29tc0sySmhHNEdibXRkWTR4N241b2pXU0FyS0tXVHEwWis0RjI3b211bnhMRkhQUS9RMHplNTQweDlGL0dwemRXQkhYbUxhbXR0aDg2RWJyV0RrRUk2a2J5c2x2clRZbG5NU0tyOFpZZk1uQ1dkR2Z4b2xyaVZCd2l1ZEI5NkcwdVhTYjBBRHc5eVZocW9xQ1dLK1M1S1l6b0JtQXRhYUtKUm1DY2psVm1IZ21WYkx1Y0Z2eVpkenBmMjVpZTBBQlZnSENVWHgzUHB2NmZMQmJxZUx6TEhOV2dTQUo1Q3lRSUozb1kzcUpFVUNoa0VVak1veExXNjVhY3pUY1F2QjdIdWNGSWtYZlpXZitaM1NiMmppT3JkczNBQStjUUgxdTJ5bVJIQjJ5dmVtVGNIdTdPTEtVREVnYUJrbEVHL1FHcHFtMi9qR25Rdlh4MHdJREFRQUI=";
    /**
     * Recipient list used by sendLog, startEmailMeActivity, emailRemoteLog and emailUserLog.
     */
    public static final String[] MppEmail = {"feedback@apps.example"};
    public static final String RetagIntent = "com.widgapp.NFC_ReTAG.SIMPLE_RETAG_BROADCAST";
    public static final String RetagExtra = "RETAG_MYVAR";
    /**
     * Boxed so that null means not yet read; isOnlyWifi fills it from preferences and
     * resetPreferences sets it back to null.
     */
    private static Boolean isJustWifi;
    /**
     * Same lazy cache as isJustWifi, filled by isOnlyCharging and cleared by resetPreferences.
     */
    private static Boolean isOnlyCharging;
    /**
     * Set when the welcome dialog is first shown in this process, so later calls return null even
     * before the user taps Ok.
     */
    private static boolean welcomed;

    /**
     * Flag 0 is Base64.DEFAULT, which ends the output with a newline; trim removes it at the ends
     * only. The bytes come from the platform default charset.
     */
    @TargetApi(8)
    private static String encodeToString(String input) {
        return new String(Base64.encode(input.getBytes(), 0)).trim();
    }

    private static Semaphore wifiManagerSemaphore = new Semaphore(1);
    /**
     * Filled lazily by useWifiManager from the application context and reused by every later call.
     */
    private static WifiManager wifiManager = null;

    /**
     * Callback that useWifiManager runs synchronously on the caller's thread; getIpAddress may
     * also call it directly with null, so implementations that can see that path must check for
     * null.
     */
    public interface WifiManagerAction {
        void useWifiManager(WifiManager w);
    }

    /**
     * Last address returned by getNetworkAddress, kept only so a log line is written when the
     * address changes.
     */
    private static String lastNetworkAddress;

    /**
     * Uses the Wi-Fi address when Wi-Fi is on and an address is assigned; a null manager, Wi-Fi
     * turned off, or an address of 0 fall back to scanning the network interfaces.
     */
    private static synchronized String findIpAddress(WifiManager mgr) {
        WifiInfo wInfo = mgr == null ? null : mgr.getConnectionInfo();
        String ipAddr;
        if (mgr == null || !mgr.isWifiEnabled())
            ipAddr = getNetworkAddress();
        else {
            // WifiInfo packs the IPv4 address as an int with the first octet in the lowest byte,
            // so the octets are read in reverse below.
            int unsiged = wInfo.getIpAddress();
            if (unsiged == 0)
                ipAddr = getNetworkAddress();
            else {
                String binary = Integer.toBinaryString(unsiged);
                // toBinaryString drops leading zeros, so short values are padded to 32 characters
                // to keep the 8-bit slices aligned; negative ints already give 32 characters.
                while (binary.length() < 32)
                    binary = "0" + binary;
                String o1 = binary.substring(0, 8);
                String o2 = binary.substring(8, 16);
                String o3 = binary.substring(16, 24);
                String o4 = binary.substring(24, 32);

                // Example: 0x0100A8C0 gives o1=1, o2=0, o3=168, o4=192, printed as 192.168.0.1.
                ipAddr = Integer.parseInt(o4, 2) + "." + Integer.parseInt(o3, 2) + "." + Integer.parseInt(o2, 2)
                        + "." + Integer.parseInt(o1, 2);
            }
        }

        return ipAddr;
    }

    /**
     * Builds "packageName versionName-versionCode", for example "com.x 1.2-12"; if the package
     * lookup fails, both parts stay empty and the result is a single space. showWelcomeDialog
     * compares this string with the stored one, so any version change counts as a new title.
     */
    public static String getApplicationTitle(Context context) {
        String version = "";
        String packageName = "";
        try {
            PackageManager pManager = context.getPackageManager();
            PackageInfo pInfo = pManager.getPackageInfo(context.getPackageName(), 0);
            packageName = pInfo.packageName;
            version = pInfo.versionName + "-" + pInfo.versionCode;
        } catch (NameNotFoundException e) {
        }
        return packageName + " " + version;
    }

    /**
     * Returns null when the context is null or when the lookup throws anything.
     */
    public static String getDeviceId(Context context) {
        String deviceid = null;
        if (context != null)
            try {
                deviceid = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
            } catch (Throwable t) {
            }
        return deviceid;
    }

    /**
     * Last address found, shared between getIpAddress and the callback it installs.
     */
    private static String ipAddress = null;
    /**
     * Holds the pending lookup callback; while it is non-null, other getIpAddress calls skip the
     * lookup and return the current ipAddress. The callback clears it in a finally block.
     */
    private static AtomicReference<WifiManagerAction> ipCheck = new AtomicReference<>();

    /**
     * The first call seeds ipAddress from the interface scan so something is returned even when no
     * lookup can run. Because useWifiManager runs the callback synchronously, the return value
     * reflects this call's lookup unless another lookup was already in progress.
     */
    public static String getIpAddress(Context context) {
        if (ipAddress == null)
            ipAddress = getNetworkAddress();

        if (ipCheck.compareAndSet(null, new WifiManagerAction() {

            @Override
            public void useWifiManager(WifiManager w) {
                try {
                    ipAddress = findIpAddress(w);
                } finally {
                    ipCheck.set(null);
                }
            }
        }))
            if (!useWifiManager(context, ipCheck.get()))
                ipCheck.get().useWifiManager(null);

        return ipAddress;
    }

    /**
     * Coarse and fine location are checked and requested together by checkLocationPermission.
     */
    private static String[] getLocationPermissions() {
        return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Flag 0 is Base64.DEFAULT; the decoded bytes become a String in the platform default charset.
     */
    public static String getMPP() {
        return new String(Base64.decode(MPP, 0));
    }

    /**
     * Written by getMac's callback and returned by it; it keeps its previous value when no manager
     * can be obtained.
     */
    private static String deviceMac = null;

    /**
     * If useWifiManager cannot get a manager, the callback never runs and the previously stored
     * MAC is returned (null before any successful call).
     */
    public static String getMac(Context context) {
        useWifiManager(context, new WifiManagerAction() {
            @Override
            public void useWifiManager(WifiManager w) {
                WifiInfo wInfo = w.getConnectionInfo();
                deviceMac = wInfo == null ? null : wInfo.getMacAddress();
            }
        });
        return deviceMac;
    }

    /**
     * Get IP address of a site-local IPv4 interface that is up
     *
     * @return address or "0.0.0.0" if none found
     */
    private static String getNetworkAddress() {
        String ipaddr = null;
        try {
            // Every match overwrites ipaddr, so with several up, site-local IPv4 addresses (10/8,
            // 172.16/12, 192.168/16), the last one enumerated is returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (ni.isUp())
                    for (InterfaceAddress ifa : ni.getInterfaceAddresses())
                        if (ifa.getAddress() != null && !ifa.getAddress().isLoopbackAddress()
                                && !ifa.getAddress().isAnyLocalAddress()
                                && ifa.getAddress() instanceof Inet4Address
                                && ifa.getAddress().isSiteLocalAddress())
                            ipaddr = ifa.getAddress().getHostAddress();
        } catch (SocketException ex) {
            // A scan failure is only logged; whatever was found so far, or the fallback below, is
            // still returned.
            UserLog.writeLog("Error getting network interfaces ", ex);
        }
        if (ipaddr == null)
            ipaddr = "0.0.0.0";
        // Logs only on the first call or when the address differs from the previous result.
        if (lastNetworkAddress == null || !lastNetworkAddress.equals(ipaddr))
            UserLog.writeLog("Using network address " + ipaddr);
        lastNetworkAddress = ipaddr;
        return ipaddr;
    }

    public static PendingIntent getPendingIntent(Context context, Class<? extends Activity> activity) {
        return getPendingIntent(context, activity, null, null);
    }

    /**
     * Adds the activity's declared parent activities to a back stack so Back navigates up from it,
     * then puts "title" and "message" extras only when they are non-null. The pending intent uses
     * request code 0 and is immutable.
     */
    public static PendingIntent getPendingIntent(Context context, Class<? extends Activity> activity, String title,
            String message) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(activity);
        Intent resultIntent = new Intent(context, activity);
        if (title != null)
            resultIntent.putExtra("title", title);
        if (message != null)
            resultIntent.putExtra("message", message);
        stackBuilder.addNextIntent(resultIntent);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
    }

    public static String getPreferredSSIDs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset preference yields "", which isOnSSID treats as accepting any Wi-Fi network.
        return prefs.getString(context.getString(R.string.connectionSSID), "").trim();
    }

    /**
     * Returns -1 when the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Defaults to false. When true, isOnSSID counts a network reported as "<unknown ssid>" as a
     * match.
     */
    public static boolean isAcceptUnknownSsid(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.acceptUnknownSsid), false);
    }

    /**
     * Any throwable from the lookup counts as not installed and is logged as a warning, not only a
     * missing-package error.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageMgr = context.getPackageManager();
        boolean installed;
        try {
            packageMgr.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (Throwable t) {
            installed = false;
            UserLog.writeWarning("isAppInstalled: " + packageName, t);
        }

        return installed;
    }

    /**
     * Registering a null receiver for the sticky battery broadcast returns its last intent without
     * staying registered. A missing intent or extra leaves plugged at -1, giving false; AC, USB
     * and wireless all count as charging.
     */
    @TargetApi(17)
    public static boolean isCharging(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = -1;
        if (intent != null)
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
    }

    /**
     * True only when the installed app has FLAG_DEBUGGABLE set.
     */
    public static boolean isDebugable(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        return (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Checks the active network of any type and counts connecting as well as connected.
     */
    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Cached by isOnSSID from the first context passed in and reused afterwards.
     */
    private static ConnectivityManager connectionManager;

    /**
     * SSID from the most recent lookup with quotes removed. It persists between calls, so when
     * isOnSSID skips the lookup because the configured list is empty, the unknown-SSID check below
     * sees the earlier value.
     */
    static String wifiSSID = null;
    /**
     * Last Wi-Fi state that was logged: null while disconnected, "connected" when the SSID was
     * unknown, otherwise the SSID. It makes the method log only transitions.
     */
    private static String currentWifiSSID = null;

    /**
     * Configured SSID list, read once by isOnSSID(Context) and cleared by resetPreferences.
     */
    private static String ssid;

    public static boolean isOnSSID(Context context) {
        if (ssid == null)
            ssid = getPreferredSSIDs(context);

        return isOnSSID(context, ssid);
    }

    /**
     * True when Wi-Fi is connected and either the list is empty, the current SSID is a substring
     * of the list, or the SSID is unknown and unknown SSIDs are accepted. Example: list
     * "home,office" with Wi-Fi "office" gives true. A null list is treated as empty.
     */
    public static boolean isOnSSID(Context context, String inputSSID) {
        boolean onSsid = false;
        if (inputSSID == null)
            inputSSID = "";
        if (connectionManager == null)
            connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the Wi-Fi network info rather than the active network, so Wi-Fi can count as
        // connected while another network is active.
        NetworkInfo wifiInfo = connectionManager == null ? null : connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null && wifiInfo.isConnected()) {
            // An empty list matches any connected Wi-Fi without asking the WifiManager.
            if (inputSSID.length() == 0)
                onSsid = true;
            else {
                useWifiManager(context, new WifiManagerAction() {

                    @Override
                    public void useWifiManager(WifiManager w) {
                        WifiInfo wInfo = w == null ? null : w.getConnectionInfo();
                        wifiSSID = wInfo == null ? null : wInfo.getSSID();
                        // The platform returns a UTF-8 SSID wrapped in double quotes, so
                        // "\"home\"" becomes home before the substring test.
                        wifiSSID = wifiSSID == null ? null : wifiSSID.replaceAll("\"", "");
                    }
                });
            }
            // "<unknown ssid>" is what the platform reports when it withholds the network name.
            // Only when that value is seen and acceptUnknownSsid is on is the match forced to
            // true; otherwise the substring test applies.
            if (!isAcceptUnknownSsid(context) || !"<unknown ssid>".equals(wifiSSID)) {
                if (wifiSSID != null)
                    onSsid |= inputSSID.contains(wifiSSID);
            } else
                onSsid = true; // Unknown SSID accepted
            // The first connection seen is logged once; after that, only a change to a different
            // known SSID is logged.
            if (currentWifiSSID == null) {
                currentWifiSSID = wifiSSID == null ? "connected" : wifiSSID;
                UserLog.writeLog("Wifi connected"
                        + (wifiSSID == null ? " (ssid unknown)" : " to " + wifiSSID));
            } else if (wifiSSID != null && !currentWifiSSID.equals(wifiSSID)) {
                currentWifiSSID = wifiSSID;
                UserLog.writeLog("Wifi connected to " + wifiSSID);
            }
        } else if (currentWifiSSID != null) {
            UserLog.writeWarning("Wifi is disconnected");
            currentWifiSSID = null;
        }
        return onSsid;
    }

    /**
     * Read once from preferences with a default of false; later preference changes are not seen
     * until resetPreferences is called.
     */
    public static boolean isOnlyCharging(Context context) {
        if (isOnlyCharging == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            isOnlyCharging = prefs.getBoolean(context.getString(R.string.onlyWhenCharging),
                    false);
        }
        return isOnlyCharging;
    }

    /**
     * Read once with a default of true, unlike the charging flag; resetPreferences forces a
     * reload.
     */
    public static boolean isOnlyWifi(Context context) {
        if (isJustWifi == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            isJustWifi = prefs.getBoolean(context.getString(R.string.justWifi), true);
        }
        return isJustWifi;
    }

    /**
     * Checks for one fixed package name through isAppInstalled, so a missing package also writes a
     * warning to the log.
     */
    public static boolean isSmserInstalled(Context context) {
        return isAppInstalled(context, "mpp.androidsmser");
    }

    /**
     * False when the connectivity service or the Wi-Fi network info is unavailable.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * Starts speech recognition with a prompt that lists the accepted phrases. Up to 10 candidates
     * come back to the activity's onActivityResult under requestCode, and NO_HISTORY keeps the
     * recognizer out of the back stack.
     */
    public static void listenForCommand(Activity activity, List<String> matches, String packageName,
            int requestCode) {
        Intent i = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        i.putExtra("calling_package", packageName);
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say one of " + matches + " or cancel.");

        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * The text "Not Ready" maps to 0. Any other text that parse3339 cannot read makes it throw
     * TimeFormatException, which reaches the caller.
     */
    public static long parse3339Time(String s) {
        if (s.equals("Not Ready"))
            return 0;
        Time time = new Time();
        time.parse3339(s);
        return time.toMillis(false);
    }

    /**
     * Blank or unparsable text gives null. Double.valueOf trims surrounding whitespace itself, so
     * " 5" parses as 5.0.
     */
    public static Double parseDouble(EditText edit) {
        String input = edit.getText().toString();
        if (input.trim().length() == 0)
            return null;
        try {
            return Double.valueOf(input);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Blank or unparsable text gives null. Integer.valueOf does not trim, so " 5" gives null here
     * while parseDouble accepts it; values beyond the int range also give null.
     */
    public static Integer parseInt(EditText edit) {
        String input = edit.getText().toString();
        if (input.trim().length() == 0)
            return null;
        try {
            return Integer.valueOf(input);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Same rules as parseInt but with long range; for example "9223372036854775808" overflows and
     * gives null.
     */
    public static Long parseLong(EditText edit) {
        String input = edit.getText().toString();
        if (input.trim().length() == 0)
            return null;
        try {
            return Long.valueOf(input);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Registers one context-wide receiver for all the given actions in a single filter and returns
     * it so the caller can unregister it later.
     */
    public static BroadcastReceiver registerBroadcastReceiver(Context context, BroadcastReceiver receiver, String... action) {
        IntentFilter filter = new IntentFilter();
        for (String a : action)
            filter.addAction(a);
        context.registerReceiver(receiver, filter);
        return receiver;
    }

    /**
     * Same as registerBroadcastReceiver, but the receiver only sees broadcasts sent through
     * LocalBroadcastManager inside this process.
     */
    public static BroadcastReceiver registerLocalReceiver(Context context, BroadcastReceiver receiver, String... action) {
        IntentFilter filter = new IntentFilter();
        for (String a : action)
            filter.addAction(a);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    /**
     * Call this after changing the SSID, Wi-Fi-only or charging-only settings so the next reads
     * reload them. The cached connection manager and last SSID are kept.
     */
    public static void resetPreferences() {
        ssid = null;
        isJustWifi = null;
        isOnlyCharging = null;
    }

    /**
     * From Android S on, without the exact-alarm permission, the alarm is dropped and the user is
     * sent to the settings screen at most once per 3 minutes. If the permission turns out to be
     * granted by the time checkCanScheduleAlarms runs, scheduling continues.
     */
    public static void scheduleAlarm(Context context, long atTime, PendingIntent pendingIntent) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !alarmMgr.canScheduleExactAlarms()) {
            // Example: a prompt at time t sets the timestamp, so a call at t+2 min returns here,
            // while a call at t+4 min prompts again.
            if (lastTimerPermissionRequest + TimeUnit.MINUTES.toMillis(3) >= System.currentTimeMillis())
                return; // Prevents multiple requests
            lastTimerPermissionRequest = System.currentTimeMillis();

            if (!checkCanScheduleAlarms(context))
                return;

        }
        if (alarmMgr == null)
            return;
        // Before KitKat, set is already exact; from KitKat on, setExact is needed to avoid
        // batching.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            alarmMgr.set(AlarmManager.RTC_WAKEUP, atTime, pendingIntent);
        else
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, atTime, pendingIntent);
    }

    /**
     * Milliseconds of the last exact-alarm prompt; 0 means no prompt yet in this process.
     */
    private static long lastTimerPermissionRequest = 0;

    /**
     * Does nothing for an empty message. The email chooser is started by a non-wakeup RTC alarm
     * 2000 ms later rather than directly, so it appears about two seconds after the call, once the
     * device is awake.
     */
    public static void sendData(Context context, final String[] recipient, String title, String msg) {
        if (msg.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            if (recipient != null)
                intent.putExtra(Intent.EXTRA_EMAIL, recipient);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, msg);

            PendingIntent pending = PendingIntent.getActivity(context, 0,
                    Intent.createChooser(intent, "Send Email"), PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pending);
        }
    }

    /**
     * Sends msg with file attached; a null file sends nothing and a null title is replaced by
     * getApplicationTitle. The attachment URI uses the authority "<package>.provider", which must
     * be declared as a FileProvider that covers the file's directory, or getUriForFile throws to
     * the caller.
     */
    public static void sendData(Context context, final String[] recipient, String title, String msg, File file) {
        String ourPackageName = "Content";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ourPackageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (title == null)
            title = getApplicationTitle(context);
        if (file != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("text/html");
            if (recipient != null)
                intent.putExtra(Intent.EXTRA_EMAIL, recipient);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, msg);

            // Example: package com.x gives authority com.x.provider. If the package lookup failed,
            // the authority is "Content.provider".
            Uri sendUri = FileProvider.getUriForFile(context, ourPackageName + ".provider", file);

            intent.putExtra(Intent.EXTRA_STREAM, sendUri);
            // setFlags replaces all earlier flags, so only the read grant is set, letting the mail
            // app read the attachment.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            PendingIntent pending = PendingIntent.getActivity(context, 0,
                    Intent.createChooser(intent, "Send Email"), PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pending);
        }
    }

    /**
     * Does nothing unless startLogging has opened a log. The stream is closed first so every
     * buffered line is on disk. The finally block clears all logging state whether sending works
     * or fails, so startLogging can begin a new log.
     */
    public static void sendLog(Activity activity) {
        if (Util.Log.logfile == null)
            return;
        try {
            Util.Log.logStream.flush();
            Util.Log.logStream.close();
            // startLogging sets attachFile to true for the external-cache log and to false for the
            // internal temp-file fallback; in the fallback case the text is put into the email
            // body and the file deleted.
            if (!Util.Log.attachFile) {
                StringBuilder buffer = new StringBuilder();
                BufferedReader reader = new BufferedReader(new FileReader(Util.Log.logfile));
                for (String line; (line = reader.readLine()) != null; ) {
                    buffer.append(line);
                    buffer.append("\n");
                }
                reader.close(); // No longer need it now
                sendData(activity, MppEmail, activity.getPackageName(),
                        buffer.toString());
                Util.Log.logfile.delete();
            } else
                sendData(activity, MppEmail, activity.getPackageName(), "See attachment",
                        Util.Log.logfile);
        } catch (Exception e) {
            // Failures such as an unreadable file show an error dialog; the logging state is still
            // reset below.
            showErrorDialog(activity, "Could not send logfile", e.toString());
        } finally {
            Util.Log.logStream = null;
            Util.Log.logfile = null;
            Util.Log.attachFile = false;
            Util.Log.debug = false;
        }
    }

    /**
     * apply writes asynchronously, so the value is visible to readers at once but may not be on
     * disk yet.
     */
    public static void setBooleanPreference(Context context, String key, boolean val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = prefs.edit();
        edit.putBoolean(key, val);
        edit.apply();
    }

    /**
     * Debug logging is on when the build is debuggable or detailed logging has been started;
     * nothing changes when the application info is null.
     */
    public static void setDebugMode(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        if (appInfo != null)
            UserLog.setDebug(((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    || Util.Log.debug);
    }

    public static void setLongPreference(Context context, String key, long val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = prefs.edit();
        edit.putLong(key, val);
        edit.apply();
    }

    /**
     * Marquee only scrolls while the view is selected and on a single line; -1 repeats it forever.
     * The text color is read before the changes and set again afterwards.
     */
    public static void setMarqueeScrolling(TextView textView) {
        int color = textView.getCurrentTextColor();
        textView.setSelected(true);
        textView.setSingleLine();
        textView.setTextColor(color);
        textView.setMarqueeRepeatLimit(-1);
        textView.setEllipsize(TruncateAt.MARQUEE);
        textView.setHorizontallyScrolling(true);
    }

    public static void setStringPreference(Context context, String key, String val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = prefs.edit();
        edit.putString(key, val);
        edit.apply();
    }

    /**
     * Stores the choice under the key "advert." + id: Never sets it to true so every later call
     * returns null without a dialog, Later changes nothing, and Now opens url.
     */
    public static AlertDialog showAdvertDialog(final Context context, String id, String title, String message,
            final String url) {
        final String idNever = "advert." + id;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(idNever, false))
            return null; // User selected never again
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setNeutralButton("Later", null)
                .setNegativeButton("Never", (dialog, which) -> setBooleanPreference(context, idNever, true))
                .setPositiveButton("Now", (dialog, which) -> AndroidUtil.startWebActivity(context, url)).show();
    }

    /**
     * Resolves the title resource and delegates to the String version.
     */
    public static AlertDialog showErrorDialog(Context context, int titleId, String message) {
        return showErrorDialog(context, context.getString(titleId), message);
    }

    /**
     * The dialog is not cancelable and only dismisses with OK. If show throws, the failure is
     * logged and null is returned, so callers must handle null.
     */
    public static AlertDialog showErrorDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setIcon(android.R.drawable.stat_notify_error).setMessage(message)
                .setCancelable(false).setPositiveButton(android.R.string.ok, null);
        try {
            return builder.show();
        } catch (Exception e) {
            Util.Log.w(Util.getLogClass(context), "Could not show dialog", e);
            return null;
        }
    }

    /**
     * Passes null as the link, which selects the String overload and makes More open the default
     * site; viewId becomes the view whose long press starts logging.
     */
    public static AlertDialog showHelpDialog(final Activity activity, View dialogView, int viewId) {
        return showHelpDialog(activity, dialogView, viewId, null);
    }

    /**
     * marketButtonId must exist in dialogView or the listener call fails. layoutId is then passed
     * on as the long-press view id.
     */
    public static AlertDialog showHelpDialog(final Activity activity, View dialogView, int marketButtonId,
            int layoutId) {
        View marketButton = dialogView.findViewById(marketButtonId);
        marketButton.setOnClickListener((view) -> AndroidUtil.startMarketActivity(activity));
        return AndroidUtil.showHelpDialog(activity, dialogView, layoutId);
    }

    /**
     * A layoutId of 0 or an id not in dialogView means there is no long-press trigger for detailed
     * logging. More opens me, or the default site when me is null.
     */
    public static AlertDialog showHelpDialog(final Activity activity, View dialogView, int layoutId,
            final String me) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String appTitle = AndroidUtil.getApplicationTitle(activity);
        View helpView = layoutId == 0 ? null : dialogView.findViewById(layoutId);
        if (helpView != null)
            helpView.setOnLongClickListener((view) -> {
                AndroidUtil.startLogging(activity);
                return true;
            });
        return builder
                .setTitle(appTitle)
                .setPositiveButton("Ok", null)
                .setNeutralButton(
                        "More",
                        (dialog, which) -> AndroidUtil.startWebActivity(activity, me == null ? "http://appsuite.example/"
                                : me))
                .setNegativeButton("Contact", (dialog, which) -> {
                    // While detailed logging is active, Contact mails the log instead of opening a
                    // plain email.
                    if (Util.Log.logfile == null)
                        startEmailMeActivity(activity, "Question about " + appTitle);
                    else
                        sendLog(activity);
                }).setView(dialogView).show();
    }

    /**
     * Resolves the title resource and delegates to the String version.
     */
    public static AlertDialog showInformationDialog(Context context, int titleId, String message) {
        return showInformationDialog(context, context.getString(titleId), message);
    }

    /**
     * Not cancelable, and unlike showErrorDialog, exceptions from show are not caught.
     */
    public static AlertDialog showInformationDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, null);
        return builder.show();
    }

    /**
     * Shows the prompt only when the SMS helper package is missing; Ok opens the download page and
     * Later just closes it.
     */
    public static void showSmserDialog(final Context context) {
        if (!isSmserInstalled(context))
            new AlertDialog.Builder(context).setTitle("SMS Not Supported")
                    .setMessage(
                            "Google no longer allows SMS Message to be sent by Play applications.\n"
                                    + "To send SMS messages you must download and install the MppSMSer application.\n"
                                    + "Note your device must also be network activated to send SMS messages."
                                    + "Test MppSMSer after installation before continuing.")
                    .setPositiveButton("Ok", (dialog, which) -> AndroidUtil.startWebActivity(context,
                            "https://appsuite.example/downloads/betas"))
                    .setNegativeButton("Later", null).show();
    }

    /**
     * Passes 0 as the button id, so no market button is wired.
     */
    public static AlertDialog showWelcomeDialog(Context context, View dialogView, String me) {
        return showWelcomeDialog(context, dialogView, me, 0);
    }

    /**
     * Shows when the stored title differs from the current one and no welcome was shown in this
     * process. Example: stored "com.x 1.0-1" and current "com.x 1.1-2" shows it again after an
     * update. Only Ok stores the title, so after Later it returns in the next process.
     */
    public static AlertDialog showWelcomeDialog(Context context, View dialogView, String me, int marketButtonId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String appTitle = getApplicationTitle(context);
        if (!prefs.getString(context.getString(R.string.welcome), "").equals(appTitle)
                && !welcomed) {
            // Set before showing, so a second call in the same process, for instance after the
            // activity is recreated, returns null.
            welcomed = true;
            // An id of 0 or less means the view has no market button.
            if (marketButtonId > 0) {
                View marketButton = dialogView.findViewById(marketButtonId);
                marketButton.setOnClickListener((view) -> AndroidUtil.startMarketActivity(context));
            }
            return new AlertDialog.Builder(context).setTitle(AndroidUtil.getApplicationTitle(context))
                    .setNegativeButton("Later", null).setPositiveButton("Ok", (dialog, which) -> {
                        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
                        Editor e = p.edit();
                        e.putString(context.getString(R.string.welcome), appTitle);
                        // commit writes synchronously, so the stored title is on disk before the
                        // dialog closes.
                        e.commit();
                    }).setNeutralButton("More", (dialog, which) -> AndroidUtil.startWebActivity(context, me)).setView(dialogView)
                    .show();
        } else
            return null;
    }

    /**
     * Uses the app name as the subject.
     */
    public static void startEmailMeActivity(Context context) {
        startEmailMeActivity(context, context.getString(R.string.app_name));
    }

    /**
     * Failure to start the chooser is shown in an error dialog rather than thrown.
     */
    public static void startEmailMeActivity(Context context, String subject) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/html");
        i.putExtra(Intent.EXTRA_EMAIL, MppEmail);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, "Hi Alex: ");

        try {
            context.startActivity(Intent.createChooser(i, "Send Email"));
        } catch (Exception e) {
            showErrorDialog(context, "Cannot send email", e.toString());
        }
    }

    /**
     * On Android O and later, the service is started as a foreground service, which must call
     * startForeground promptly as the platform requires. From P on, a missing FOREGROUND_SERVICE
     * permission is only logged and the service is not started. Earlier versions use startService,
     * and any throwable is logged.
     */
    public static void startForegroundService(Context thisContext, Intent intent) {
        Log.d("AndroidUtil", "startForegroundService");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                        ContextCompat.checkSelfPermission(thisContext,
                                Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED)
                    UserLog.writeError("Application requires ForegroundService Permission");
                else
                    thisContext.startForegroundService(intent);
            else
                thisContext.startService(intent);
        } catch (Throwable t) {
            UserLog.writeException("Error starting service " + intent, t);
        }
    }

    /**
     * Runs only when no log is open. It first tries "mpp_debug.log" in the external cache and
     * marks it for attachment; if that file cannot be opened, it falls back to a temp file in the
     * internal cache that sendLog sends inline. Any other exception switches debug and attach off
     * and shows a toast.
     */
    public static void startLogging(Context context) {
        try {
            if (Util.Log.logfile == null) {
                Util.Log.logfile = new File(context.getExternalCacheDir(), "mpp_debug.log");
                try {
                    Util.Log.logStream = new PrintStream(new FileOutputStream(Util.Log.logfile));
                    Util.Log.attachFile = true;
                } catch (FileNotFoundException e) {
                    Util.Log.logfile = File.createTempFile("mpp", ".log", context.getCacheDir());
                    Util.Log.attachFile = false;
                    Util.Log.logStream = new PrintStream(new FileOutputStream(Util.Log.logfile));
                }
                Util.Log.debug = true;
                UserLog.setDebug(true);
                Toast.makeText(context, "Detailed logging enabled, use Contact button when complete", Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
            Util.Log.debug = false;
            Util.Log.attachFile = false;
            Toast.makeText(context, "Could not start logging: " + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the store page for this app's own package.
     */
    public static void startMarketActivity(Context context) {
        startMarketActivity(context, context.getPackageName());
    }

    /**
     * A failure to resolve a store app is shown as an error dialog instead of being thrown.
     */
    public static void startMarketActivity(Context context, String packageName) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=" + packageName));
        try {
            context.startActivity(i);
        } catch (Exception e) {
            showErrorDialog(context, "Cannot open browser", e.toString());
        }
    }

    /**
     * If no app handles the URL, an error dialog is shown instead of throwing.
     */
    public static void startWebActivity(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            context.startActivity(i);
        } catch (Exception e) {
            showErrorDialog(context, "Cannot open browser", e.toString());
        }
    }

    public static void startWebMeActivity(Context context) {
        AndroidUtil.startWebActivity(context, "http://appsuite.example/");
    }

    /**
     * Formats in the default time zone with date, time and offset (allDay false); parse3339Time
     * reads this format back.
     */
    public static String to3339Time(long time) {
        Time t = new Time();
        t.set(time);
        return t.format3339(false);
    }

    /**
     * Runs action synchronously on the calling thread and returns whether it ran. It returns false
     * without running it when no manager can be obtained. A null context works once the manager is
     * cached. The application context is used so the cached manager does not hold an activity.
     */
    public static boolean useWifiManager(Context context, WifiManagerAction action) {
        boolean called = false;
        if (wifiManager == null && context != null)
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            called = true;
            action.useWifiManager(wifiManager);
        }
        return called;
    }


    /**
     * Returns true only when every permission is already granted, and true for an empty list. When
     * request is set, the first missing permission that needs a rationale shows a dialog whose Ok
     * requests all missing ones with code 0, and false is returned at once. Otherwise a toast is
     * shown and the request is made directly. Grants arrive later through
     * onRequestPermissionsResult.
     */
    public static boolean checkPermission(Activity activity, boolean request, String shouldExplain, String... permissions) {
        List<String> notApproved = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                notApproved.add(permission);
            }
        }
        if (notApproved.size() > 0 && request) {
            for (String s : notApproved) {
                // Stops at the first permission needing an explanation; the dialog covers all
                // missing permissions, not just that one.
                if (activity.shouldShowRequestPermissionRationale(s)) {
                    new AlertDialog.Builder(activity).setTitle("Permissions needed")
                            .setMessage(shouldExplain)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(activity,
                                            notApproved.toArray(new String[0]), 0);
                                }
                            })
                            .setNegativeButton("Cancel", null).show();
                    return false;
                }
            }
            // The toast is posted to the UI thread so this also works when called from a
            // background thread.
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, "Requesting " + notApproved.toString() + "\n" + shouldExplain,
                        Toast.LENGTH_SHORT).show();
            });
            ActivityCompat.requestPermissions(activity, notApproved.toArray(new String[0]),
                    0);
        }
        return notApproved.size() == 0;
    }

    /**
     * Same check as the rationale version but never shows an explanation dialog, and it passes the
     * caller's requestCode to the permission request.
     */
    public static boolean checkPermission(Activity activity, boolean request, int requestCode, String... permissions) {
        List<String> notApproved = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                notApproved.add(permission);
            }
        }
        if (notApproved.size() > 0 && request) {
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, "Requesting " + notApproved.toString(), Toast.LENGTH_SHORT).show();
            });
            ActivityCompat.requestPermissions(activity, notApproved.toArray(new String[0]), requestCode);
        }
        return notApproved.size() == 0;
    }

    /**
     * Checks coarse and fine location together, using the rationale dialog when the platform asks
     * for one.
     */
    public static boolean checkLocationPermission(Activity activity, boolean request, String rationale) {
        return AndroidUtil.checkPermission(activity, request,rationale, getLocationPermissions());
    }
    /**
     * On Android S and later without the exact-alarm permission, shows a toast, opens this
     * package's exact-alarm settings screen and returns false; the result does not wait for the
     * user's choice. NEW_TASK allows starting it from a non-activity context.
     */
    public static boolean checkCanScheduleAlarms(Context thisContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            AlarmManager alarmMgr = (AlarmManager) thisContext.getSystemService(Context.ALARM_SERVICE);
            if (!alarmMgr.canScheduleExactAlarms()) {
              Toast.makeText(thisContext, AndroidUtil.getApplicationTitle(thisContext) + " requires permission to set alarms", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("package:" + thisContext.getPackageName()));
                thisContext.startActivity(intent);
                return false;
            }
        }
        return true;
    }


    public static void createNotificationChannel(Context context, String channelName, String channelDesc,
                                                 String channelId) {
        // A null context is ignored so callers can invoke this before a context exists.
        if (context == null)
            return;
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Default importance makes sound but does not pop up on screen.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDesc);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Writes a header (subject, local time, optional description) and the given lines in reverse
     * order, for example ["a","b","c"] gives c, b, a and "3 records", to "mpp_user.log" in the
     * external cache, then mails it as an attachment with the header as body. Any failure sends
     * the text inline instead.
     */
    public static void emailRemoteLog(Context context, String emailSubject, String[] lines, String description) {
        StringBuilder prefix = new StringBuilder(
                "If you have any additional information that may help please add it here.\n\n");
        StringBuilder suffix = new StringBuilder();
        suffix.append(emailSubject);
        suffix.append("\n");
        suffix.append("\nLocal Time: ");
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        suffix.append(dateFormat.format(new Date()));
        if (description != null) {
            suffix.append("\n\n");
            suffix.append(description);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nLog\n");
        sb.append("===\n");

        // Walks the array backwards, so the last element is written first.
        for (int i = lines.length; i > 0; i--) {
            sb.append(lines[i - 1].toString());
            sb.append('\n');
        }
        sb.append(lines.length);
        sb.append(" records\n");
        try {
            // The same file name as emailUserLog, so each send overwrites the previous log.
            File logToSend = new File(context.getExternalCacheDir(), "mpp_user.log");
            PrintStream logOut = new PrintStream(new FileOutputStream(logToSend));
            logOut.println(suffix.toString());
            logOut.println(sb.toString());
            logOut.flush();
            logOut.close();
            sendData(context, MppEmail, emailSubject, prefix.toString() + "\n" + suffix.toString(), logToSend);
        } catch (Throwable t) {
            Util.Log.wtf(Util.getLogClass(AndroidUtil.class), "Sending log mail", t);
            // Each insert goes to the front, so the final body reads prefix, "\nLog send: ", the
            // error, the header, then the log.
            sb.insert(0, suffix);
            sb.insert(0, t.toString());
            sb.insert(0, "\nLog send: ");
            sb.insert(0, prefix);
            sendData(context, MppEmail, emailSubject, sb.toString());
        }
    }

    /**
     * Same flow as emailRemoteLog, but the header also holds the SDK level,
     * brand/manufacturer/model and the current IP, and the log comes from UserLog records.
     * getIpAddress may run a Wi-Fi lookup here.
     */
    public static void emailUserLog(Context context, String emailSubject, String description) {
        StringBuilder prefix = new StringBuilder(
                "If you have any additional information that may help please add it here.\n\n");
        StringBuilder suffix = new StringBuilder();
        suffix.append(emailSubject);
        suffix.append("\n");
        suffix.append("UserLog for android: ");
        suffix.append(Build.VERSION.SDK_INT);
        suffix.append("\nPhone: ");
        suffix.append(Build.BRAND);
        suffix.append("/");
        suffix.append(Build.MANUFACTURER);
        suffix.append("/");
        suffix.append(Build.MODEL);
        suffix.append("\nCurrent IP: ");
        suffix.append(AndroidUtil.getIpAddress(context));
        suffix.append("\nLocal Time: ");
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        suffix.append(dateFormat.format(new Date()));
        if (description != null) {
            suffix.append("\n\n");
            suffix.append(description);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nLog\n");
        sb.append("===\n");
        // Records are written last to first, followed by their count.
        UserLog.LogRecord[] records = UserLog.getLogRecords();
        for (int i = records.length; i > 0; i--) {
            sb.append(records[i - 1].toString());
            sb.append('\n');
        }
        sb.append(records.length);
        sb.append(" records\n");
        try {
            // Sharing the external-cache path with emailRemoteLog means the two methods overwrite
            // each other's file.
            File logToSend = new File(context.getExternalCacheDir(), "mpp_user.log");
            PrintStream logOut = new PrintStream(new FileOutputStream(logToSend));
            logOut.println(suffix.toString());
            logOut.println(sb.toString());
            logOut.flush();
            logOut.close();
            sendData(context, MppEmail, emailSubject, prefix.toString() + "\n" + suffix.toString(), logToSend);
        } catch (Throwable t) {
            Util.Log.wtf(Util.getLogClass(AndroidUtil.class), "Sending log mail", t);
            // Same front-insert order as emailRemoteLog, giving prefix, "\nLog send: ", error,
            // header, log.
            sb.insert(0, suffix);
            sb.insert(0, t.toString());
            sb.insert(0, "\nLog send: ");
            sb.insert(0, prefix);
            sendData(context, MppEmail, emailSubject, sb.toString());
        }

    }


}
