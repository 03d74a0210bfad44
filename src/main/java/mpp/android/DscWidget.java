/*
 * Home-screen app widget that mirrors the alarm panel LEDs and zone LEDs reported by DscService.
 * Every redraw goes through updateAll, which builds one RemoteViews from the service status and
 * pushes it to each placed widget. Redraws are triggered by widget lifecycle callbacks, by status
 * broadcasts caught by the nested receiver, by a repeating alarm and by the shared Flasher's
 * half-second ticks. configureWidget registers that receiver and alarm and asks the service to
 * connect when allowed; disableWidget undoes this once no widget remains. The static preferences
 * field is filled by updateAll before zone drawing reads it.
 */
package mpp.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import mpp.dsc.R;
import mpp.dsc.Status;
import mpp.library.AndroidLed;
import mpp.library.AndroidUtil;
import mpp.library.Util;

public class DscWidget extends AppWidgetProvider
{
    public static final String Copyright = "Copyright (c) 2021. Copyright for Example Works, all rights reserved.";

    /**
     * Indexed by position in the service's LED status array, so slot 0 and the zero entries stand
     * for LEDs with no view on the widget and are skipped when drawing.
     */
    private static final int[] ledIds = { 0, R.id.ready, R.id.armed, R.id.memory, R.id.bypass, R.id.trouble, 0, 0, 0, R.id.ac, R.id.ch };
    private static final int[] zoneIds = { R.id.zone01, R.id.zone02, R.id.zone03, R.id.zone04, R.id.zone05, R.id.zone06, R.id.zone07, R.id.zone08 };

    /**
     * Both values are in seconds: the wakeup alarm first fires 30 s after registration, then
     * repeats every 300 s (five minutes).
     */
    private static final int ConnectThreshold = 30;
    private static final int ConnectRetry = 300;
    private static final String LogClass = "mpp" + DscWidget.class.getSimpleName();
    public static final String PERIODIC_WAKEUP = "mpp.android.DscWidget.WidgetUpdate";
    public static final String NETWORK_DISCONNECTED = "networkDisconnected";
    public static final String NETWORK_CONNECTED = "networkConnected";
    /**
     * Set by updateAll on each redraw before showZoneLeds reads it, so showZoneLeds must not run
     * before an updateAll has stored it.
     */
    private static SharedPreferences updateWidgetPreferences;

    /**
     * Shared flash driver: every half-second tick redraws all widgets, so flashing LEDs alternate
     * between their colour and the off image.
     */
    private static Flasher flasher = new Flasher()
    {
        @Override
        protected void onFlash(Context context)
        {
            updateAll(context);
        }
    };

    /**
     * Setup that can be repeated on each update or periodic wakeup. The receiver registers only
     * once, and a connect request is sent only when the service is not already connected and the
     * network rules allow it. The widgets are then redrawn.
     */
    public static void configureWidget(Context context)
    {
        Util.Log.v(LogClass, "configureWidget");

        DscStaticReceiver.DscServiceReceiver.register(context);

        if (!isServiceConnected() && DscWidget.isNetworkConnected(context))
        {
            DscService.sendConnectIntent(context);
        }

        updateAll(context);
    }

    /**
     * Built the same way for setting and for cancelling the alarm; with request code 0 and the
     * same action the two match, which is what lets unregister cancel the repeating alarm.
     */
    protected static PendingIntent getPeriodicWakeupIntent(Context context)
    {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, DscWidget.class).setAction(PERIODIC_WAKEUP),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private static RemoteViews getRemoteViews(Context context)
    {
        return new RemoteViews(context.getPackageName(), R.layout.widget);
    }

    /**
     * Returns the configured SSID with surrounding whitespace removed, or null when the preference
     * is unset or blank; for example, "  " becomes null.
     */
    public static String getSSIDPreference(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String ssid = preferences.getString(context.getString(R.string.connectSSID), null);

        if (ssid != null)
        {
            ssid = ssid.trim();

            if (ssid.length() == 0)
            {
                ssid = null;
            }
        }

        return ssid;
    }

    public static boolean isAnyWidgetActive(Context context)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DscWidget.class));
        return appWidgetIds.length > 0;
    }

    private static boolean isConnectAnytime(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.connectAnytime), false);
    }

    /**
     * The connect-anytime preference overrides the SSID check; otherwise a connection is allowed
     * only while the device is on the configured SSID as AndroidUtil judges it.
     */
    public static boolean isNetworkConnected(Context context)
    {
        if (isConnectAnytime(context))
        {
            return true;
        }

        return AndroidUtil.isOnSSID(context, getSSIDPreference(context));
    }

    /**
     * Checks for a service instance first, so a stopped service counts as disconnected.
     */
    protected static boolean isServiceConnected()
    {
        return (DscService.getService() != null) && (DscService.getService().isConnected());
    }

    /**
     * When connected, each mapped LED gets its state image, and a flashing LED shows its colour
     * only during the on half of the Flasher cycle. When not connected, every mapped LED shows the
     * unknown image.
     */
    private static void showPanelLeds(Context context, RemoteViews remoteViews)
    {
        if (isServiceConnected())
        {
            // connected
            DscService.DscServiceBinder serviceInstance = DscService.getService();
            Status.LedStatus[] leds = serviceInstance.getStatus().getLeds();

            for (int index = 1; index < leds.length; index++)
            {
                if (ledIds[index] != 0)
                {
                    int ledId;
                    int drawable;

                    if (leds[index].isFlashing())
                    {
                        ledId = ledIds[index];

                        // Calling isFlashOn restarts the half-second cycle when it is idle, so
                        // redraws keep coming while any LED still flashes.
                        if (flasher.isFlashOn(context))
                        {
                            drawable = PanelLed.getDrawable(leds[index]);
                        }
                        else
                        {
                            drawable = AndroidLed.OffDrawable;
                        }
                    }
                    else
                    {
                        ledId = ledIds[index];
                        drawable = PanelLed.getDrawable(leds[index]);
                    }

                    remoteViews.setImageViewResource(ledId, drawable);
                }
            }
        }
        else
        {
            // unknown
            for (int ledId : ledIds)
            {
                if (ledId != 0)
                {
                    remoteViews.setImageViewResource(ledId, AndroidLed.UnknownDrawable);
                }
            }
        }
    }

    /**
     * Rebuilds the zone area from scratch: existing rows are removed, then each non-null zone is
     * placed in the next of eight slots per row. Any exception, for instance when there is no
     * service instance, is logged and leaves the zone area empty because the rows were already
     * removed.
     */
    private static void showZoneLeds(Context context, RemoteViews remoteViews)
    {
        try
        {
            remoteViews.removeAllViews(R.id.zonesLayout);

            DscService.DscServiceBinder serviceInstance = DscService.getService();
            Status.Zone[] zones = serviceInstance.getZones();

            if (zones == null)
            {
                return;
            }

            final boolean hideUnused = updateWidgetPreferences.getBoolean(context.getString(R.string.hideUnusedZones), false);

            Util.Log.d(LogClass, "showing " + zones.length + " zone LEDs");

            RemoteViews zoneLedRemoteViews = null;
            int zoneId;
            int zonesDisplayed = 0;

            for (Status.Zone zone : zones)
            {
                // Starts a new row every eight displayed zones, at a zone that takes a slot. All
                // slots start GONE, so a partial last row shows only its filled slots. For example,
                // 11 zones give one full row and a second row with 3 visible slots.
                if (zone != null && (zonesDisplayed % 8) == 0)
                {
                    zoneLedRemoteViews = new RemoteViews(context.getPackageName(), R.layout.zone_leds1);
                    remoteViews.addView(R.id.zonesLayout, zoneLedRemoteViews);

                    for (int id : zoneIds)
                    {
                        zoneLedRemoteViews.setViewVisibility(id, View.GONE);
                    }
                }

                // Null zones take no slot, since zonesDisplayed grows only for non-null zones. The
                // row views are created at the first non-null zone, so they exist whenever a slot
                // is filled.
                zoneId = zoneIds[zonesDisplayed % 8];

                if (zone != null)
                {
                    if (zone.isHidden())
                    {
                        // INVISIBLE keeps the slot's space so later zones stay aligned; GONE,
                        // chosen by the hide-unused preference, collapses that space.
                        zoneLedRemoteViews.setViewVisibility(zoneId, hideUnused ? View.GONE : View.INVISIBLE);
                    }
                    else
                    {
                        zoneLedRemoteViews.setViewVisibility(zoneId, View.VISIBLE);
                    }

                    int drawable;

                    if (isServiceConnected())
                    {
                        if (zone.isFlashing())
                        {
                            if (flasher.isFlashOn(context))
                            {
                                drawable = ZoneLed.getDrawable(zone);
                            }
                            else
                            {
                                drawable = AndroidLed.OffDrawable;
                            }
                        }
                        else
                        {
                            drawable = ZoneLed.getDrawable(zone);
                        }
                    }
                    else
                    {
                        // Without a connection every zone shows the unknown image.
                        drawable = AndroidLed.UnknownDrawable;
                    }

                    zoneLedRemoteViews.setImageViewResource(zoneId, drawable);

                    zonesDisplayed++;
                }
            }

            Util.Log.d(LogClass, "Zone LEDs displayed");
        }
        catch (Throwable ex)
        {
            Util.Log.w(LogClass, "Zone status not available", ex);
        }
    }

    /**
     * Does nothing when no widget is placed. Otherwise it draws the panel LEDs, draws zones unless
     * the no-zones preference is set, hides the reason text, and makes a tap open DscActivity. It
     * then pushes the one RemoteViews to every widget.
     */
    public static void updateAll(Context context)
    {
        Util.Log.v(LogClass, "updateAll");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DscWidget.class));

        if (appWidgetIds.length == 0)
        {
            return;
        }

        updateWidgetPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        RemoteViews remoteViews = getRemoteViews(context);

        showPanelLeds(context, remoteViews);

        if (!updateWidgetPreferences.getBoolean(context.getString(R.string.noZones), false))
        {
            showZoneLeds(context, remoteViews);
        }

        remoteViews.setViewVisibility(R.id.reasonText, View.GONE);

        Intent intent = new Intent(context, DscActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent);

        // setInt calls setVisibility by name on the remote view; a true widgetIcon preference
        // gives GONE.
        remoteViews.setInt(R.id.security, "setVisibility", updateWidgetPreferences.getBoolean(context.getString(R.string.widgetIcon), false) ? View.GONE : View.VISIBLE);

        updateWidgets(context, remoteViews);
    }

    /**
     * Re-reads the widget ids and sends the same RemoteViews to each, so all placed widgets look
     * identical.
     */
    private static void updateWidgets(Context context, RemoteViews remoteViews)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DscWidget.class));

        for (int appWidgetId : appWidgetIds)
        {
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Tears down only when no widget remains and the receiver is still registered, so repeated
     * calls after teardown do nothing. The order is disconnect, stop the service, then unregister,
     * which also cancels the wakeup alarm.
     */
    protected void disableWidget(Context context)
    {
        Util.Log.v(LogClass, "disableWidget");

        if (!isAnyWidgetActive(context) && DscStaticReceiver.DscServiceReceiver.isRegistered())
        {
            DscService.sendDisconnectIntent(context);

            DscService.stopService(context);

            DscStaticReceiver.DscServiceReceiver.unregister(context);
        }
    }

    /**
     * Same count as isAnyWidgetActive, but keyed on the runtime class.
     */
    public boolean isWidgetActive(Context context)
    {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, getClass());
        return widgetManager.getAppWidgetIds(widgetComponent).length > 0;
    }

    @Override
    public void onDisabled(Context context)
    {
        Util.Log.i(LogClass, "onDisabled");

        disableWidget(context);

        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context)
    {
        Util.Log.i(LogClass, "onEnabled");

        // Starts the service and requests a connection without conditions for the first widget,
        // before configureWidget applies its own connected and network checks.
        DscService.startService(context);

        DscService.sendConnectIntent(context);

        configureWidget(context);

        super.onEnabled(context);
    }

    /**
     * Central dispatcher for both system widget broadcasts and the status events forwarded by the
     * nested receiver. Periodic wakeups and update requests run the full configureWidget, which
     * may reconnect; any other intent only redraws. If no widget is placed, the broadcast tears
     * everything down instead.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Util.Log.i(LogClass, "onReceive active=" + isWidgetActive(context) + " " + intent);

        if (isWidgetActive(context))
        {
            if (((intent.getAction() != null) && PERIODIC_WAKEUP.equals(intent.getAction())) ||
                    ((intent.getAction() != null) && AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())))
            {
                configureWidget(context);
            }
            else
            {
                updateAll(context);
            }
        }
        else
        {
            disableWidget(context);
        }

        // The base class routes standard widget actions on to onUpdate, onEnabled, onDisabled and
        // similar callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Util.Log.i(LogClass, "onUpdate for " + appWidgetIds.length + " widgets");

        configureWidget(context);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Base for receivers that feed events into the widget; both helpers act only while at least
     * one widget is placed.
     */
    private static abstract class DscStaticReceiver extends BroadcastReceiver
    {
        protected final void handleReceive(Context context, Intent intent)
        {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DscWidget.class));

            if (appWidgetIds.length > 0)
            {
                // A fresh provider instance is enough because onReceive works only from static
                // state and the given context.
                DscWidget widget = new DscWidget();
                widget.onReceive(context, intent);
            }
        }

        protected final void handleUpdateAll(Context context)
        {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DscWidget.class));

            if (appWidgetIds.length > 0)
            {
                updateAll(context);
            }
        }

        private static class DscServiceReceiver extends DscStaticReceiver
        {
            private static String LogClass = "mpp" + DscWidget.class.getSimpleName() + DscStaticReceiver.class.getSimpleName();
            /**
             * The single registered receiver, or null when none. register and unregister are
             * synchronized on the class, so only one can exist.
             */
            private static DscStaticReceiver current;

            public static boolean isRegistered()
            {
                return current != null;
            }

            public static synchronized void register(Context context)
            {
                if (current == null)
                {
                    IntentFilter intentFilter = new IntentFilter();

                    intentFilter.addAction(DscService.IntentAction.leds.toString());
                    intentFilter.addAction(DscService.IntentAction.led.toString());
                    intentFilter.addAction(DscService.IntentAction.zone.toString());
                    intentFilter.addAction(DscService.IntentAction.disconnected.toString());
                    intentFilter.addAction(DscService.IntentAction.connected.toString());

                    current = new DscServiceReceiver();

                    // A local broadcast manager delivers only broadcasts sent within this app's
                    // process.
                    LocalBroadcastManager.getInstance(context).registerReceiver(current, intentFilter);

                    Util.Log.i(LogClass, "Registered for status events");

                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // RTC alarms do not wake a sleeping device, so a wakeup may wait until it is
                    // awake. For example, registration at time T gives wakeups at T+30 s, T+330 s,
                    // T+630 s and so on.
                    alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 1000L * ConnectThreshold,
                            1000L * ConnectRetry, getPeriodicWakeupIntent(context));

                    Util.Log.i(LogClass, "Started periodic alarm every " + ConnectRetry + "s");
                }
            }

            public static synchronized void unregister(Context context)
            {
                if (current != null)
                {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(current);

                    // Clearing current lets a later register run its full setup again.
                    current = null;

                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(getPeriodicWakeupIntent(context));
                }

            }

            @Override
            public void onReceive(Context context, Intent intent)
            {
                handleReceive(context, intent);
            }
        }

        public static class DscConnectionStatusReceiver extends DscStaticReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectManager == null ? null : connectManager.getActiveNetworkInfo();

                // With an active, connected network the service is asked to connect; otherwise the
                // widgets are only redrawn, so they show the lost connection.
                if ((connectManager != null) && (info != null) && info.isConnected())
                {
                    DscService.sendConnectIntent(context);
                }
                else
                {
                    handleUpdateAll(context);
                }
            }
        }
    }
}
