/*
 * Runs as a foreground Android service that owns one Connect2DS connection to an alarm panel and
 * passes data between it and the rest of the app. Callers send start intents through the static
 * send*Intent helpers. onStartCommand maps each intent's action to RequestIntentAction and then
 * connects, disconnects, sends commands or key presses, or feeds in events. Incoming events go
 * through processEvent into a Status object, whose listener turns each change into a local
 * broadcast named by IntentAction, with extras keyed by IntentData. Static fields let activities
 * and widgets query the service without holding the instance, and binding starts a connect while
 * unbinding requests a conditional disconnect.
 */
package mpp.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import mpp.dsc.Commands;
import mpp.dsc.Connect2DS;
import mpp.dsc.Events;
import mpp.dsc.Status;
import mpp.library.AndroidUtil;
import mpp.library.UserLog;
import mpp.library.Util;

public class DscService extends Service {
	public static final String Copyright = "Copyright (c) 2021. Copyright for Example Developer, all rights reserved.";

	/**
	 * Set by bindService, onBind and onRebind, and cleared by onUnbind; it is a single flag, not a
	 * count. inUse and launchApp read it, so an alarm opens the activity only when nothing is
	 * bound.
	 */
	private static boolean bound = false;
	/**
	 * Follows the latest connect and disconnect callbacks and is read statically through
	 * isAnyConnected; disconnect() also clears it directly.
	 */
	private static boolean connected = false;

	private static String LogClass = "mpp" + DscService.class.getSimpleName();
	/**
	 * Holds the binder of the most recently constructed instance, assigned in the constructor;
	 * forceConnect, forceDisconnect and onBind all reach the instance through it.
	 */
	private static DscServiceBinder service = null;
	/**
	 * Filled by LogEvent events and emptied by requestLog; both sides lock the list itself, so
	 * readers of getRemoteLog should lock it as well.
	 */
	private static List<String> remoteLog = new ArrayList<>();
	private final DscServiceBinder binder = new DscServiceBinder();
	/**
	 * Rebuilt from the zone and partition name preferences on each connect attempt, and null until
	 * the first one; processEvent and the binder check for that null.
	 */
	private Status status = null;

	/**
	 * Each change callback puts the item number under IntentData.number and the changed object as
	 * a further extra, so receivers get the item itself along with its number.
	 */
	private Status.StatusListener statusListener = new Status.StatusListener() {

		@Override
		public void ledChanged(Status status, int number) {
			Intent intent = new Intent(IntentAction.led.name());
			intent.putExtra(IntentData.number.name(), number);
			Status.LedStatus led = status.getLed(number);
			intent.putExtra(IntentData.led.name(), led);
			Util.Log.v(LogClass, "Sending " + intent + " for " + led.getName()
					+ "/" + led.getState());
			LocalBroadcastManager.getInstance(DscService.this).sendBroadcast(intent);
			DscWidget.updateAll(DscService.this);
		}

		@Override
		public void ledsChanged(Status status) {
			Intent intent = new Intent(IntentAction.leds.name());
			Util.Log.v(LogClass, "Sending " + intent + " for all Leds");
			LocalBroadcastManager.getInstance(DscService.this).sendBroadcast(intent);
			DscWidget.updateAll(DscService.this);
		}

		@Override
		public void messageChanged(Status status, int number) {
			// Panel messages go through reportMessage, so they use the same message broadcast and
			// widget refresh as the service's own connection messages.
			DscService.this.reportMessage(status.getMessage(number));
		}

		@Override
		public void partitionChanged(Status status, int partitionNumber) {
			Intent intent = new Intent(IntentAction.partition.name());
			Status.Partition partition = status.getPartition(partitionNumber);
			intent.putExtra(IntentData.number.name(), partitionNumber);
			intent.putExtra(IntentData.partition.name(), partition);
			Util.Log.v(LogClass, "Sending " + intent + " partition " + partitionNumber+ "/" + partition.getStatus() + "/" + partition.getTrouble());
			LocalBroadcastManager.getInstance(DscService.this).sendBroadcast(intent);
			DscWidget.updateAll(DscService.this);
		}

		@Override
		public void playBeeps(Status status, int beeps) {
			// The sound callbacks only broadcast and, unlike the led, partition and zone
			// callbacks, do not refresh widgets.
			Intent intent = new Intent(IntentAction.playBeeps.name());
			intent.putExtra(IntentData.count.name(), beeps);
			Util.Log.i(LogClass, "Sending " + intent + " count " + beeps);
			LocalBroadcastManager.getInstance(DscService.this).sendBroadcast(intent);
		}

		@Override
		public void playBuzz(Status status, int duration) {
			Intent intent = new Intent(IntentAction.playBuzz.name());
			intent.putExtra(IntentData.duration.name(), duration);
			Util.Log.i(LogClass, "Sending " + intent + " duration " + duration);
			LocalBroadcastManager.getInstance(DscService.this).sendBroadcast(intent);
		}

		@Override
		public void playTone(Status status, boolean play) {
			Intent intent = new Intent(IntentAction.playTone.name());
			intent.putExtra(IntentData.play.name(), play);
			Util.Log.i(LogClass, "Sending " + intent + " play " + play);
			LocalBroadcastManager.getInstance(DscService.this).sendBroadcast(intent);
		}

		@Override
		public void playTones(Status status, int beeps, int interval) {
			Intent intent = new Intent(IntentAction.playTones.name());
			intent.putExtra(IntentData.count.name(), beeps);
			intent.putExtra(IntentData.interval.name(), interval);
			Util.Log.i(LogClass, "Sending " + intent + " beeps " + beeps + " interval " + interval);
			LocalBroadcastManager.getInstance(DscService.this).sendBroadcast(intent);
		}

		@Override
		public void zoneChanged(Status status, int zoneNumber) {
			Intent intent = new Intent(IntentAction.zone.name());
			Status.Zone zone = status.getZone(zoneNumber);
			intent.putExtra(IntentData.number.name(), zoneNumber);
			intent.putExtra(IntentData.zone.name(), zone);
			Util.Log.v(LogClass, "Sending " + intent + " zone " + zoneNumber + "/" + zone.getState());
			LocalBroadcastManager.getInstance(DscService.this).sendBroadcast(intent);
			DscWidget.updateAll(DscService.this);
		}
	};

	/**
	 * Non-null from the first connect until disconnect(); callbacks compare themselves against
	 * this field to tell whether they still belong to the current connection.
	 */
	private Connect2DS connection = null;
	/**
	 * Holds the latest delayed timer-dump task; an older task finds it replaced after a reconnect
	 * within the delay and then skips its send.
	 */
	private Runnable dumpTimersRunnable = null;

	/**
	 * Publishes this instance's binder statically as soon as Android constructs the service,
	 * before any bind has completed.
	 */
	public DscService() {
		service = binder;
	}

	/**
	 * Sets bound before the bind completes, so inUse already reports true while onBind is still
	 * pending; BIND_AUTO_CREATE creates the service if it is not running.
	 */
	public static void bindService(Context context, ServiceConnection connection) {
		Intent intent = new Intent(context, DscService.class);
		bound = true;
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		Util.Log.v(LogClass, "sending bind " + intent.toString());
	}

	/**
	 * Builds the connection object lazily, once per disconnect cycle. After that it re-requests
	 * status if already connected, starts a new connect if idle, and does nothing while a connect
	 * is in progress.
	 */
	private void connect() {
		if (connection == null) {

			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Detaches the listener from the old Status so that the replaced object no longer
			// produces broadcasts.
			if (status!=null)
				status.removeListener(statusListener);
			status = new Status(settings.getString(getString(R.string.zoneNames), getString(mpp.dsc.R.string.defaultZones)), settings.getString(getString(R.string.partitionNames), null));
			status.addListener(statusListener);
			connection = new Connect2DS(LogClass, getClientIdentity(this), null) {

				// True only while this object is still the service's current connection; after
				// disconnect() nulls the field or a new connection replaces it, its late callbacks
				// see false.
				private boolean isActive() {
					return this == DscService.this.connection;
				}

				@Override
				public void handleConnect(String name) {
					Util.Log.i(LogClass, "Connected to " + name);
					DscService.connected = true;
					DscService.this.reportConnect(name);
					DscService.this.reportMessage("Connected to " + name);
					// On connect, the panel is first asked for a full status and time broadcasts
					// are enabled, before the delayed zone timer dump runs.
					send(new Commands.StatusRequest());
					send(new Commands.TimeBroadcastControl(true));
					// Dump zone timers shortly after connecting, unless a newer connection or runnable took over
					DscService.this.dumpTimersRunnable = new Runnable() {
						@Override
						public void run() {
							try {
								// An interrupt is ignored and only ends the two-second wait early;
								// the checks below still decide whether to send.
								Thread.sleep(2000L);
							} catch (InterruptedException e) {}
							if (DscService.this.dumpTimersRunnable == this && isActive() && isConnected()) {
								send(new Commands.DumpZoneTimers());
							}
						}
					};
					new Thread(DscService.this.dumpTimersRunnable).start();
				}

				@Override
				public void handleDisconnect(Exception ex) {
					DscService.this.reportMessage("Disconnected" + (ex == null ? "" : " " + ex.toString()));
					DscService.connected = false;
					DscService.this.reportDisconnect(ex);
				}

				@Override
				public void handleEvent(Events.Event event) {
					DscService.this.processEvent(event);
				}

				@Override
				public boolean handleKeyRelease(String user) {
					return false;
				}

				@Override
				public void handleSent(Commands.Command cmd) {
					Util.Log.v(LogClass, cmd + " was sent");
				}

				@Override
				public boolean isAllowRestricted() {
					return true;
				}

				@Override
				public String handleSupplyPassword() {
					return PreferenceManager.getDefaultSharedPreferences(DscService.this.getApplicationContext()).getString(DscService.this.getString(R.string.password), DscService.this.getString(mpp.dsc.R.string.EnvisalinkPassword));
				}

			};
		}
		// Runs on every call, whether the connection was just created or already existed.
		if (connection.isConnected()) {
			Util.Log.i(LogClass, "Connect request - already connected to " + connection.getTargetName());
			// Goes back through onStartCommand as a status request, so an already-connected client
			// still receives fresh state broadcasts.
			sendStatusIntent(this);
		}
		else if (!connection.isConnecting()) {
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			if (status!=null)
				status.removeListener(statusListener);
			// The rebuild here also covers an existing idle connection, so edited zone and
			// partition names take effect on each new connect attempt.
			status = new Status(settings.getString(getString(R.string.zoneNames), getString(mpp.dsc.R.string.defaultZones)), settings.getString(getString(R.string.partitionNames), null));
			status.addListener(statusListener);
			String hostName = DscService.getHostAddress(this);
			int port = DscService.getPort(this);
			reportMessage("Connecting to " + hostName + ":" + port + "...");
			connection.connect(hostName, port);
		}
	}

	/**
	 * The local copy avoids reading the field twice, and the finally block clears the field even
	 * if disconnect throws, so the next connect builds a fresh Connect2DS.
	 */
	private synchronized void disconnect() {
		Connect2DS connection = this.connection;
		if (connection != null) {
			try {
				connection.disconnect();
			} finally {
				this.connection = null;
			}
		}
		connected = false;
	}

	/**
	 * Does nothing until a service instance exists; otherwise it calls connect directly on the
	 * caller's thread instead of sending an intent.
	 */
	public static synchronized void forceConnect() {
		UserLog.writeLog("forceConnect");
		if (getService()!=null && getService().getService() != null)
			getService().getService().connect();
	}

	public static synchronized void forceDisconnect() {
		if (getService()!=null && getService().getService()!=null)
			getService().getService().disconnect();
	}

	public static String getClientIdentity(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String result = settings.getString(context.getString(mpp.dsc.R.string.clientId), null);
		// A blank client id, such as "  ", counts as unset and falls back to the device's
		// ANDROID_ID.
		if (result == null || result.trim().length() == 0) {
			result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return result;
	}

	public static String getHostAddress(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The localhost flag takes precedence over the stored host address.
		return (settings.getBoolean(context.getString(mpp.dsc.R.string.localhost), false) ? "localhost" :
				settings.getString(context.getString(R.string.hostAddress), context.getString(mpp.dsc.R.string.EnvisalinkAddress)));
	}

	/**
	 * Only in loopback mode is the localPort preference read; otherwise the default port resource
	 * is always used. For example, loopback with " 4026 " trims to 4026, loopback with "" falls
	 * back to the default, and a non-numeric value makes parseInt throw NumberFormatException.
	 */
	public static int getPort(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String value = (isLoopback(context) ? settings.getString(context.getString(mpp.dsc.R.string.localPort), context.getString(mpp.dsc.R.string.EnvisalinkPort)).trim() :
				context.getString(mpp.dsc.R.string.EnvisalinkPort));
		if (value.length()<=0) value = context.getString(mpp.dsc.R.string.EnvisalinkPort);
		return Integer.parseInt(value);
	}

	/**
	 * Returns the shared live list, not a copy.
	 */
	public static List<String> getRemoteLog() {
		return remoteLog;
	}

	public static DscServiceBinder getService() {
		return service;
	}

	public static boolean isAnyConnected() {
		return connected;
	}

	public static boolean isLoopback(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean(context.getString(mpp.dsc.R.string.localhost), false);
	}

	/**
	 * Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK, and CLEAR_TOP
	 * brings an existing DscActivity to the top instead of stacking another.
	 */
	private void launchApp(Context context) {
		if (!bound) {
			Intent intent = new Intent(context, DscActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}

	/**
	 * Alarm and entry-delay events bring the app forward, and code requests ask the UI for a
	 * password. Log records are collected into remoteLog. Every event, including these, is then
	 * passed on to status, once a connect has created it.
	 */
	private void processEvent(Events.Event event) {
		UserLog.writeDebug("processEvent " + event);
		if (event instanceof Events.EntryDelayInProgress || event instanceof Events.PartitionInAlarm) launchApp(this);
		else
		if (event instanceof Events.CodeRequired)
			sendEnterPassword();
		else
		if (event instanceof Events.LogEvent) {
			// Locked because requestLog clears the same list from whichever thread calls it.
			synchronized (remoteLog) {
				remoteLog.add(event.getData());
			}
		} else if (event instanceof Events.LogEnd) {
			logComplete();
		}

		if (status != null)
			status.processEvent(event);
	}

	private void reportConnect(String name) {
		Util.Log.i(LogClass, "sending Connect");
		Intent intent = new Intent(IntentAction.connected.name());
		intent.putExtra(IntentData.target.name(), name);
		LocalBroadcastManager.getInstance(DscService.this).sendBroadcast(intent);
		DscWidget.updateAll(this);
	}

	private void reportDisconnect(Exception ex) {
		if (ex == null) Util.Log.i(LogClass, "sending Disconnect");
		else UserLog.writeLog("sending Disconnect, exception", ex);
		Intent intent = new Intent(IntentAction.disconnected.name());
		if (ex != null)
			intent.putExtra(IntentData.exception.name(), (ex instanceof SocketTimeoutException ? ex.toString() + ". Did you set the correct device address in menu>Envisalink?" : ex.toString()));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		DscWidget.updateAll(this);
	}

	private void reportMessage(String message) {
		Intent intent = new Intent(IntentAction.message.name());
		intent.putExtra(IntentData.message.name(), message);
		Util.Log.v(LogClass, "Sending " + intent + " for " + message);
		LocalBroadcastManager.getInstance(DscService.this).sendBroadcast(intent);
		DscWidget.updateAll(DscService.this);
	}

	/**
	 * Clears earlier records first, then asks the panel for the number of records in the
	 * logRecords preference, "0" when unset. Replies arrive as LogEvent events, and LogEnd
	 * triggers logComplete.
	 */
	public static void requestLog(Context context) {
		synchronized (remoteLog) {
			remoteLog.clear();
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		sendCommandIntent(context, new Commands.RequestLog(settings.getString(context.getString(mpp.dsc.R.string.logRecords), "0")));
	}

	/**
	 * Silently drops the command when no connection exists.
	 */
	private void sendCommand(Commands.Command command) {
		Connect2DS connection = this.connection;
		if (connection != null) {
			connection.send(command);
		}
	}

	/**
	 * The command travels as its content string and is rebuilt with Commands.newCommandInstance in
	 * onStartCommand. Like every send helper here, it addresses this service explicitly and starts
	 * it through AndroidUtil.startForegroundService.
	 */
	public static void sendCommandIntent(Context context, Commands.Command command) {
		Intent intent = new Intent(RequestIntentAction.command.name(), null, context, DscService.class);
		intent.putExtra(RequestIntentAction.command.name(), command.getContent());
		AndroidUtil.startForegroundService(context, intent);
		Util.Log.v(LogClass, "sending " + intent.toString() + " " + command);
	}

	public static void sendConnectIntent(Context context) {
		Intent intent = new Intent(RequestIntentAction.connect.name(), null, context, DscService.class);
		AndroidUtil.startForegroundService(context, intent);
		Util.Log.v(LogClass, "sending " + intent.toString());
	}

	public static void sendDisconnectIntent(Context context) {
		Intent intent = new Intent(RequestIntentAction.disconnect.name(), null, context, DscService.class);
		AndroidUtil.startForegroundService(context, intent);
		Util.Log.v(LogClass, "sending " + intent.toString());
	}

	public static void sendEventIntent(Context context, String event) {
		Intent intent = new Intent(RequestIntentAction.event.name(), null, context, DscService.class);
		intent.putExtra(IntentData.event.name(), event);
		AndroidUtil.startForegroundService(context, intent);
		Util.Log.v(LogClass, "sending " + intent.toString());
	}

	public static void sendReconfigureIntent(Context context) {
		Intent intent = new Intent(RequestIntentAction.reconfigure.name(), null, context, DscService.class);
		AndroidUtil.startForegroundService(context, intent);
		Util.Log.v(LogClass, "sending " + intent.toString());
	}

	public static void sendReconnectIntent(Context context) {
		Intent intent = new Intent(RequestIntentAction.reconnect.name(), null, context, DscService.class);
		AndroidUtil.startForegroundService(context, intent);
		Util.Log.v(LogClass, "sending " + intent.toString());
	}

	public static void sendStatusIntent(Context context) {
		Intent intent = new Intent(RequestIntentAction.status.name(), null, context, DscService.class);
		AndroidUtil.startForegroundService(context, intent);
		Util.Log.v(LogClass, "sending " + intent.toString());
	}

	/**
	 * onStartCommand turns each character into one KeyPressed command, so "1234" sends four
	 * commands.
	 */
	public static void sendStringIntent(Context context, String string) {
		Intent intent = new Intent(RequestIntentAction.string.name(), null, context, DscService.class);
		intent.putExtra(RequestIntentAction.string.name(), string);
		AndroidUtil.startForegroundService(context, intent);
		Util.Log.v(LogClass, "sending " + intent.toString() + ": " + string);
	}

	public static void sendSyncTimeIntent(Context context) {
		Intent intent = new Intent(RequestIntentAction.syncTime.name(), null, context, DscService.class);
		AndroidUtil.startForegroundService(context, intent);
		Util.Log.v(LogClass, "sending " + intent.toString());
	}

	public static void startService(Context context) {
		Intent intent = new Intent(context, DscService.class);
		AndroidUtil.startForegroundService(context, intent);
		Util.Log.i(LogClass, "sending " + intent.toString());
	}

	public static void stopService(Context context) {
		Intent intent = new Intent(context, DscService.class);
		context.stopService(intent);
		Util.Log.i(LogClass, "sending " + intent.toString());
	}

	/**
	 * On success, the time sent is shown as status message 0. When not connected, the error text
	 * reaches the UI as the exception extra of a disconnect broadcast.
	 */
	private void syncTime() {
		if (isConnected()) {
			Commands.SetDateAndTime cmd = new Commands.SetDateAndTime();
			connection.send(cmd);
			status.setMessage(0, "Time set to " + Util.formatDateTime(cmd.getTime()));
		} else
			reportDisconnect(new Exception("Cannot only set system time when connected"));
	}

	/**
	 * While a client is bound or any widget is active, disconnect requests are ignored.
	 */
	public boolean inUse(Context context) {
		return bound || DscWidget.isAnyWidgetActive(context);
	}

	public boolean  isConnected() {
		Connect2DS connection = this.connection;
		return (connection != null && connection.isConnected());
	}

	public void logComplete() {
		Intent intent = new Intent(IntentAction.logComplete.name());
		Util.Log.v(LogClass, "Sending " + intent);
		LocalBroadcastManager.getInstance(DscService.this).sendBroadcast(intent);
	}

	/**
	 * Connects by sending an intent rather than calling connect, so the work runs in
	 * onStartCommand with the service in the foreground; it returns the statically published
	 * binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Util.Log.i(LogClass, "onBind " + intent.toString());
		bound = true;
		sendConnectIntent(this);
		return getService();
	}

	@Override
	public void onRebind(Intent intent) {
		Util.Log.i(LogClass, "onRebind " + intent.toString());
		bound = true;
		sendConnectIntent(this);
	}

	/**
	 * Enters the foreground on every intent before dispatching. A null intent, such as a
	 * START_STICKY restart, or an unknown action maps to none, which matches no case and does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Util.Log.i(LogClass, "Processing " + intent + " " + startId + " " + (intent == null ? "" : intent.getExtras()));
		ForegroundNotification.startForeground(this, "DscKeypad", "DscKeypad Service", "DscKeypad", mpp.dsc.R.drawable.security, DscActivity.class);
		RequestIntentAction intentAction = RequestIntentAction.getIntentAction(intent);
		switch (intentAction) {
			// reconfigure and reconnect disconnect and then fall through to connect, so a new
			// connection and a new Status are built from the current settings.
			case reconfigure:
			case reconnect:
				disconnect();
			case connect:
				connect();
				break;
			case disconnect:
				// A disconnect arriving after an unbind is skipped while a widget is active, which
				// keeps the connection open for the widget.
				if (!inUse(this))
					disconnect();
				break;
			case status: {
				Connect2DS connection = this.connection;
				if (connection != null)
					connection.send(new Commands.StatusRequest());
				break;
			}
			case syncTime:
				syncTime();
				break;
			case command:
				try {
					sendCommand(Commands.newCommandInstance(intent.getStringExtra(RequestIntentAction.command.name())));
				} catch (Exception ex) {
					UserLog.writeLog("Command instantiation error for " + intent.getStringExtra(RequestIntentAction.command.name()), ex);
				}
				break;
			case string:
				// toString equals name here, because the enum does not override it.
				String text = intent.getStringExtra(RequestIntentAction.string.toString());
				for (int i = 0; i < text.length(); i++)
					sendCommand(new Commands.KeyPressed(text.charAt(i)));
				break;

			case event:
				// The event string is rebuilt by Events.newEventInstance and handled as if it had
				// come from the connection.
				processEvent(Events.newEventInstance(intent.getStringExtra(IntentData.event.name())));

		}
		return START_STICKY;
	}

	/**
	 * Returning true makes later binds call onRebind instead of onBind; the disconnect goes
	 * through an intent and is subject to the inUse check.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Util.Log.i(LogClass, "onUnbind " + intent.toString());
		bound = false;
		sendDisconnectIntent(this);
		return true;
	}

	public void sendEnterPassword() {
		Intent intent = new Intent(IntentAction.enterPassword.name());
		Util.Log.i(LogClass, "Sending " + intent);
		LocalBroadcastManager.getInstance(DscService.this).sendBroadcast(intent);
	}

	/**
	 * Gives in-process clients the service, its connection state and its Status; getZones returns
	 * null before the first connect.
	 */
	public class DscServiceBinder extends Binder {

		boolean isConnected() { return DscService.this.isConnected();}

		DscService getService() {return DscService.this;}

		public Status.Zone[] getZones() { return (status==null ? null : status.getZones());}

		Status getStatus() {return status;}
	}

	/**
	 * Actions of intents sent to this service. A null action maps to none, and so does an unknown
	 * name or a null intent, because the exceptions from valueOf and getAction are caught.
	 */
	protected enum RequestIntentAction {
		none, command, string, connect, reconfigure, reconnect, disconnect, syncTime, event, status;

		public static RequestIntentAction getIntentAction(Intent intent) {
			try {
				String name = intent.getAction();
				if (name == null) return none;
				RequestIntentAction ria = Enum.valueOf(RequestIntentAction.class, name);
				return ria == null ? none : ria;
			} catch (Exception ex) {
				return none;
			}
		}
	}

	/**
	 * Keys for extras in both request intents and outgoing broadcasts, always used through name().
	 */
	public enum IntentData {
		message, number, exception, duration, interval, beeps, play, count, led, zone, partition, target, event;
	}

	/**
	 * Actions of the local broadcasts this service sends; receivers parse incoming broadcasts with
	 * getIntentAction, which maps a null action, an unknown name or a null intent to none.
	 */
	public enum IntentAction {
		none, disconnected, connected, led, leds, message, partition,
		logComplete, enterPassword,
		playBeeps, playBuzz, playTone, playTones, zone;

		public static IntentAction getIntentAction(Intent intent) {
			try {
				String name = intent.getAction();
				if (name == null) return none;
				IntentAction am = Enum.valueOf(IntentAction.class, name);
				return am == null ? none : am;
			} catch (Exception ex) {
				return none;
			}
		}
	}

}
