package mpp.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import mpp.library.AndroidLed;

/**
 * The host's part of running the app in Robolectric, what Android does on a device: grants the
 * install-time permissions, creates DscService, hands its binder to bindService and calls its
 * onBind / onRebind / onUnbind as screens bind and unbind, delivers each started-service intent to
 * its onStartCommand, runs the main looper and takes a finishing activity down; WidgetHost is the
 * launcher's widget host. Used by the launcher and the tests.
 */
public class Host {
    /** The manifest's install-time (normal) permissions; location is a runtime permission. */
    static final String[] InstallPermissions = { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE, Manifest.permission.CHANGE_NETWORK_STATE };
    static final long Step = 20;

    public final Application app = RuntimeEnvironment.getApplication();
    public final DscService service;
    public ActivityController<DscActivity> activity;
    private final ShadowApplication shadow = shadowOf(app);
    private final Intent bindIntent;
    private int bound = 0, startId = 0;
    private boolean everBound = false;

    /** The app's own settings point it at the panel stand-in on this machine's port. */
    public Host(int port) {
        shadow.grantPermissions(InstallPermissions);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(mpp.dsc.R.string.localhost), true)
                .putString(app.getString(mpp.dsc.R.string.localPort), Integer.toString(port)).commit();
        service = Robolectric.buildService(DscService.class).create().get();
        bindIntent = new Intent(app, DscService.class);
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, DscService.class), DscService.getService());
    }

    /**
     * The home screen's widget host (use with @Config(shadows = Host.WidgetHost.class)). On a device
     * updateAppWidget hands the views to the launcher, which applies them one at a time on its own
     * thread; the app calls it from its connection and flasher threads too, so the views are applied
     * on the main looper here. remove takes a widget off as the launcher does.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        private final Set<Integer> removed = new HashSet<>();

        @Implementation
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(appWidgetId, views));
        }

        @Implementation
        protected int[] getAppWidgetIds(ComponentName provider) {
            return IntStream.of(super.getAppWidgetIds(provider)).filter(id -> !removed.contains(id)).toArray();
        }

        /** The system tells the provider the widget is deleted and, if it was the last, disabled. */
        public void remove(int appWidgetId) {
            Application app = RuntimeEnvironment.getApplication();
            AppWidgetProvider provider = getAppWidgetProviderFor(appWidgetId);
            removed.add(appWidgetId);
            provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
            if (getAppWidgetIds(new ComponentName(app, provider.getClass())).length == 0)
                provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        }
    }

    /** Launches DscActivity as the launcher icon does. */
    public DscActivity start() {
        activity = Robolectric.buildActivity(DscActivity.class).setup();
        idle();
        return activity.get();
    }

    /** Pauses, stops and destroys the screen, as leaving it does. */
    public void close() {
        if (activity != null && !activity.get().isDestroyed()) activity.pause().stop().destroy();
        deliver();
    }

    /**
     * Leaves the screen and disconnects the service (end of a run). A screen's DscService.bindService
     * sets the service's static bound even for a bind the host never delivered (bound and unbound
     * between two deliveries); onUnbind clears it for the next run.
     */
    public void stop() {
        close();
        if (activity != null) service.onUnbind(bindIntent);
        DscService.forceDisconnect();
        idle();
    }

    /** What the host owes the app right now: bind calls, started-service intents, finishing screens. */
    public void deliver() {
        if (activity != null && activity.get().isFinishing() && !activity.get().isDestroyed())
            activity.pause().stop().destroy();
        int now = shadow.getBoundServiceConnections().size();
        if (now > 0 && bound == 0) {
            if (everBound) service.onRebind(bindIntent);
            else service.onBind(bindIntent);
            everBound = true;
        } else if (now == 0 && bound > 0) {
            everBound = service.onUnbind(bindIntent);
        }
        bound = now;
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; )
            service.onStartCommand(intent, 0, ++startId);
        idle();
    }

    /** Runs the main looper for what is due now. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app for ms, the main looper's clock going along with real time. */
    public void run(long ms) {
        until(() -> false, ms);
    }

    /** Runs the app until done holds, at most ms; returns done. */
    public boolean until(BooleanSupplier done, long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        while (true) {
            deliver();
            if (done.getAsBoolean()) return true;
            if (SystemClock.uptimeMillis() >= end) return false;
            try {
                Thread.sleep(Step);
            } catch (InterruptedException e) {
                return done.getAsBoolean();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Step, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** An LED image's state by its drawable: red, green, yellow, off or unknown. */
    public static String led(ImageView view) {
        Drawable.ConstantState shown = view.getDrawable() == null ? null : view.getDrawable().getConstantState();
        int[] drawables = { AndroidLed.RedDrawable, AndroidLed.GreenDrawable, AndroidLed.YellowDrawable, AndroidLed.OffDrawable, AndroidLed.UnknownDrawable };
        String[] names = { "red", "green", "yellow", "off", "unknown" };
        for (int i = 0; i < drawables.length; i++)
            if (shown != null && shown.equals(view.getContext().getDrawable(drawables[i]).getConstantState())) return names[i];
        return "?";
    }

    private static String text(View view) {
        return view instanceof ImageView ? led((ImageView) view) : view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private static String texts(ViewGroup group) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++)
            s.append(i == 0 ? "" : " ").append(group.getChildAt(i) instanceof ViewGroup ? texts((ViewGroup) group.getChildAt(i)) : text(group.getChildAt(i)));
        return s.toString();
    }

    /** What the keypad screen shows: title, message line, LEDs, partition rows, zone rows. */
    public static String screen(DscActivity a) {
        StringBuilder s = new StringBuilder("title: " + a.getTitle() + "\nmessage: " + text(a.findViewById(mpp.dsc.R.id.message)) + "\nleds:");
        ViewGroup names = a.findViewById(mpp.dsc.R.id.ledNameRow), leds = a.findViewById(mpp.dsc.R.id.ledRow);
        for (int i = 0; i < leds.getChildCount(); i++)
            s.append(' ').append(text(names.getChildAt(i))).append('=').append(text(leds.getChildAt(i)));
        ViewGroup partitions = a.findViewById(mpp.dsc.R.id.partitionsTable);
        for (int i = 1; i < partitions.getChildCount(); i++)
            s.append("\npartition: ").append(texts((ViewGroup) partitions.getChildAt(i)));
        ViewGroup zones = a.findViewById(mpp.dsc.R.id.zones);
        for (int i = 0; i < zones.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) zones.getChildAt(i);
            s.append("\nzones:");
            for (int j = 0; j < row.getChildCount(); j++) {
                ViewGroup zone = (ViewGroup) row.getChildAt(j);
                s.append(' ').append(text(zone.getChildAt(1))).append('=').append(text(zone.getChildAt(0)));
            }
        }
        return s.toString();
    }

    /** Saves a PNG of the activity's window. */
    public static void screenshot(DscActivity a, String file) throws IOException {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
