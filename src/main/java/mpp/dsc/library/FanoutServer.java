/*
 * Relays events from one panel connection to many TCP clients. startServing(host, ...) stores the
 * key pair and calls connect, which builds the event cache and the panel connection once. Once the
 * panel connection is up, it opens one plain and/or one secure listener, and each listener runs on
 * its own thread, wrapping accepted sockets as clients in the shared, lock-guarded client list.
 * Each panel event is logged, passed to onEvent, filtered and cached by broadcastEvent, sent to
 * clients, and only then applied to Status. A panel disconnect or listener failure disconnects
 * clients and tears down every listener and the connection; subclasses supply the abstract
 * callbacks.
 */
package mpp.dsc.library;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import mpp.dsc.Commands;
import mpp.dsc.Connect2DS;
import mpp.dsc.Events;
import mpp.dsc.Status;
import mpp.library.Secrets;
import mpp.library.UserLog;
import mpp.library.Util;

public abstract class FanoutServer
{
	/** Whether this server runs in restricted mode. */
	boolean restricted = false;
	/**
	 * The constructor replaces this default with the prefix plus the runtime subclass's simple
	 * name, so log tags and thread names name the concrete server.
	 */
	private String LogClass = Util.getLogClass(FanoutServer.class);
	/** Connection to the panel interface. */
	private Connect2DS connection = null;
	/** Cache of events from the event stream to create a snapshot of the current security system status. */
	private EventCache eventCache;
	/** Data structures for holding the server status. */
	private Status status = new Status();
	/** Clients that have connected to this server. */
	private ArrayList<FanoutClient> fanoutClients = new ArrayList<FanoutClient>();

	/**
	 * A server has a list of servers for incoming connections.  A
	 * server can have a regular (TCP) connection and a secure
	 * connection.
	 */
	private ArrayList<Server> servers = new ArrayList<Server>();
	/** Executor for background tasks of this server. */
	private ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			// Each name is built when the pool creates a thread, so threads made before a
			// connection exists carry "Not Connected" from getTargetName.
			return new Thread(r, LogClass + " Server: " + getTargetName());
		}
	});
	/** Security log database. */
	private AbstractSecurityLog log;
	/** Key pair used by the secure server. */
	private KeyPair serverKeyPair = null;

	protected FanoutServer(String classPrefix, AbstractSecurityLog log)
	{
		// Delegates with restricted set to false.
		this(classPrefix, log, false);
	}

	public FanoutServer(String classPrefix, AbstractSecurityLog log, boolean restricted) {
		LogClass = classPrefix + this.getClass().getSimpleName();
		this.log = log;
		this.restricted = restricted;
	}

	public abstract void onEvent(Events.Event event);
	public abstract void onOperatingProperties(String operatingProperties);
	public abstract String onOperatingPropertiesRequest();
	public abstract void onClientsChanged(int clients);
	public abstract void onBroadcastEvent(Events.Event event);
	public abstract void onConnected(String target);
	public abstract void onDisconnected(Exception ex);
	public abstract boolean acceptClient(FanoutClient client, String accessId, String key, String name);
	public abstract String supplyPassword();
	protected abstract boolean isActive();

	/**
	 * The result tells handleEvent whether the event passed every filter, and only then is it
	 * applied to Status and reported through onBroadcastEvent. The cache sees the event first, and
	 * a false answer from it suppresses the broadcast.
	 */
	private boolean broadcastEvent(Events.Event event)
	{
		boolean broadcast = true;

		if (eventCache != null && !eventCache.cacheEvent(event))
		{
			broadcast = false;
		}

		// Null events, command acknowledgements, login responses and system errors are never
		// forwarded, whatever the cache decided.
		if (event == null || (event instanceof Events.CommandAcknowledge) || (event instanceof Events.LoginResponse) || (event instanceof Events.SystemError))
		{
			broadcast = false;
		}

		if (eventCache != null)
		{
			// Suppress zone or partition events that are not part of the current configuration.
			if (event instanceof Events.ZoneEvent && ((Events.ZoneEvent) event).getZone() > eventCache.getNumberOfZones())
			{
				// For example, with a cache configured for 8 zones, an event for zone 12 is
				// dropped while zones 1 to 8 pass.
				broadcast = false;
			}
			if (event instanceof Events.PartitionEvent && ((Events.PartitionEvent) event).getPartition() > eventCache.getNumberOfPartitions())
			{
				broadcast = false;
			}
		}

		// When the subclass reports inactive, nothing is sent, yet the method can still return
		// true, so Status is updated anyway.
		if (broadcast && isActive())
		{
			// getClients returns a copy, so sending happens without holding the server lock while
			// clients may be added or removed.
			FanoutClient[] cList = getClients();
			if (cList.length > 0)
			{
				Util.Log.i(LogClass, "Broadcasting " + event + " to " + cList.length + " clients...");
				for (FanoutClient c : cList)
				{
					c.send(event);
				}
				Util.Log.i(LogClass, "Broadcasting complete.");
			}
		}

		return broadcast;
	}

	private void connect(String host, int port, final int servicePort, final int secureServicePort, final InetAddress bindAddr,
						 String[] partitionLabels, String[] zoneLabels, Status.UserMap userMap, String versionString)
	{
		// The cache and the connection are created only on the first call; later calls reuse them
		// and the label arguments are ignored.
		if (connection == null)
		{
			eventCache = new EventCache(partitionLabels, zoneLabels, userMap, versionString);
			connection = new Connect2DS(LogClass, null, null)
			{
				// Set when the status request goes out after connecting and cleared on disconnect
				// or by the follow-up task, so the follow-up command batch runs at most once per
				// connect.
				private final AtomicBoolean statusing = new AtomicBoolean(false);

				@Override
				public boolean isAllowRestricted()
				{
					return false;
				}

				private boolean isActive() {
					// True only while this instance is still the server's current connection;
					// stopServing sets the field to null, which makes queued tasks from an old
					// connection do nothing.
					return connection == this;
				}

				@Override
				public void handleConnect(String versionString) {
					// Listeners are opened before anything is announced; if that fails, the other
					// startServing overload has already torn down and reported, so no status
					// request is sent.
					if (startServing(servicePort, secureServicePort, bindAddr))
					{
						log.writeLog("Connected to " + versionString);
						UserLog.writeLog("Connected to " + versionString);
						onConnected(versionString);

						statusing.set(true);
						send(new Commands.StatusRequest());
						notifyConnected();
					}
				}

				@Override
				public void handleDisconnect(Exception exception) {
					statusing.set(false);
					disconnectClients();
					stopServing();
					handleDisconnected(exception);
				}

				@Override
				public void handleEvent(final Events.Event event) {
					Util.Log.i(LogClass, event.toString());
					// The first keypad LED state after the status request schedules the follow-up
					// batch on the executor instead of running it on the connection's event
					// callback.
					if (statusing.get() && (event instanceof Events.KeypadLedState)) {
						executor.execute(new Runnable() {
							@Override
							public void run() {
								// compareAndSet lets only one of several queued tasks send the
								// batch when more LED events arrive before the first task runs.
								if (isActive() && isConnected() && statusing.compareAndSet(true, false)) {
									Commands.Command command;

									command = new Commands.SetDateAndTime();
									send(command);
									command = new Commands.TimeBroadcastControl(true);
									send(command);
									command = new Commands.DumpZoneTimers();
									send(command);
									if (!hasChimeState()) {
										// If we don't have a chime state, check it with keystrokes.
										command = new Commands.KeyStrokes(1, "*4*4");
										send(command);
									}
									command = new Commands.KeyStrokes(1, "*2#");
									send(command);
								}
							}
						});
					}

					// Every event is written to the log and handed to onEvent; status processing
					// and onBroadcastEvent happen only for events broadcastEvent let through.
					if (log != null) {
						log.writeLog(event);
					}
					onEvent(event);
					if (broadcastEvent(event)) {
						status.processEvent(event);
						onBroadcastEvent(event);
					}
				}

				@Override
				public void handleSent(Commands.Command command) {
					if (log != null) {
						log.writeLog(command);
					}
				}

				@Override
				public boolean handleKeyRelease(String label) {
					return false;
				}

				@Override
				public String handleSupplyPassword() {
					return supplyPassword();
				}
			};
		}

		// On a repeat call with the panel already connected, the subclass and clients are told
		// again without reconnecting; while a connect is in progress nothing happens.
		if (connection.isConnected()) {
			log.writeLog("Connected to " + connection.getTargetName());
			onConnected(connection.getTargetName());
			notifyConnected();
		} else if (!connection.isConnecting()) {
			connection.connect(host, port);
		}
	}

	private void disconnectClients() {
		FanoutClient[] cList = getClients();
		if (cList.length > 0) {
			Util.Log.i(LogClass, "disconnecting clients");
			for (FanoutClient c : cList) {
				// Only clients that are not GCM clients leave the list, but every client gets
				// disconnect() called.
				if (!(c instanceof GcmServer.GcmFanoutClient)) {
					// GCM clients stay registered across disconnects.
					removeClient(c);
				}
				c.disconnect();
			}
		}
	}

	private void handleDisconnected(Exception exception) {
		if (exception != null) {
			log.writeLog("Disconnected due to " + exception);
			UserLog.writeLog("Disconnected", exception);
		} else {
			log.writeLog("Disconnected");
			UserLog.writeLog("Disconnected", UserLog.Type.warning);
		}

		onDisconnected(exception);
	}

	private boolean hasChimeState() {
		return eventCache != null && eventCache.hasChimeState();
	}

	/**
	 * Uses a snapshot copy, so clients added while notifying are not told.
	 */
	private void notifyConnected()
	{
		// Notify all clients that we are connected.
		for (FanoutClient c : getClients()) {
			c.notifyConnected();
		}
	}

	/**
	 * Create a new inbound server and start serving clients.
	 * @param serverSocket server socket to listen for incoming client connections.
	 */
	private void startServing(ServerSocket serverSocket, KeyPair keyPair)
	{
		// The listener thread starts before the server is added to the list that stopServing
		// walks.
		Server server = new Server(serverSocket, keyPair);
		server.start();
		servers.add(server);
	}

	/**
	 * A port of -1 skips that listener; with a bind address the backlog is 50. On any failure,
	 * listeners already opened are closed through stopServing, which also drops the panel
	 * connection, and false is returned.
	 */
	private synchronized boolean startServing(int servicePort, int secureServicePort, InetAddress bindAddr) {
		UserLog.writeLog("Starting server on port " + servicePort + " secure server on port " + secureServicePort);

		try {
			if (servicePort != -1)
			{
				// A null key pair marks the plain listener; the secure one gets the stored server
				// key pair.
				startServing(bindAddr == null ? new ServerSocket(servicePort) : new ServerSocket(servicePort, 50, bindAddr), null);
			}
			if (secureServicePort != -1) {
				startServing(bindAddr == null ? new ServerSocket(secureServicePort) : new ServerSocket(secureServicePort, 50, bindAddr), serverKeyPair);
			}
			return true;
		} catch (Exception e) {
			clearClients();
			stopServing();
			UserLog.writeLog("Server terminated on port " + servicePort + " and secure server on port " + secureServicePort, e);
			handleDisconnected(e);
		}
		return false;
	}

	/**
	 * Add a client connection.
	 */
	/* pkg */ synchronized void addClient(FanoutClient client)
	{
		// onClientsChanged runs under the server lock with the new count, so its calls follow the
		// order of list changes.
		fanoutClients.add(client);
		onClientsChanged(fanoutClients.size());
	}

	/**
	 * Removes a client connection.
	 */
	public synchronized void removeClient(FanoutClient client)
	{
		// Besides leaving the list, the client is disconnected here, and onClientsChanged reports
		// the reduced count.
		Util.Log.i(LogClass, "Removing client " + client.getName());

		// Cleanup and remove the FanoutClient connection.
		fanoutClients.remove(client);
		client.disconnect();
		onClientsChanged(fanoutClients.size());
	}

	/**
	 * Disconnect all current clients. Used when server disconnects.
	 */
	public void clearClients() {
		FanoutClient[] cList = getClients();
		if (cList.length > 0)
		{
			Util.Log.i(LogClass, "Clearing all clients");
			for (FanoutClient c : cList)
			{
				removeClient(c);
				c.disconnect();
			}
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Runs the same teardown as a panel disconnect when the object is collected.
		clearClients();
		stopServing();
		super.finalize();
	}

	public Events.Event[] getCachedEvents() {
		// An empty array, not null, when no cache exists yet.
		return eventCache == null ? new Events.Event[0] : eventCache.getStatusEvents();
	}

	public int getClientCount()
	{
		return fanoutClients.size();
	}
	
	public String[] getClientList()
	{
		FanoutClient[] clientsList = getClients();
		List<String> clientStrings = new ArrayList<String>(clientsList.length);
		for (FanoutClient c : clientsList) {
			clientStrings.add(c.toString());
		}
		return clientStrings.toArray(new String[0]);
	}

	protected synchronized FanoutClient[] getClients()
	{
		// Copies under the lock so callers can iterate without holding it.
		return fanoutClients.toArray(new FanoutClient[0]);
	}

	public abstract ClientDefinition getRegisteredClient(String clientId);

	/**
	 * Lookup a FanoutClient.
	 * @param id an id of a client.
	 * @return the client or null.
	 */
	public FanoutClient getFanoutClient(String id)
	{
		// Linear scan over a snapshot; the first client whose id matches wins, and a null id
		// always yields null.
		if (id != null) {
			for (FanoutClient client : getClients()) {
				if (id.equals(client.getId())) {
					return client;
				}
			}
		}
		return null;
	}

	public Events.Event[] getLabelEvents() {
		return eventCache == null ? new Events.Event[0] : eventCache.getLabelEvents();
	}

	List<SecurityLogEntry> getLogForClient(int maxLogEntries) {
		List<SecurityLogEntry> logList = log.getLog(log.getMotionZones());

		// Zero means use the log's own maximum; a negative limit trims the list to empty because
		// Math.max clamps it to 0.
		if (maxLogEntries == 0) {
			maxLogEntries = log.getMaxEntries();
		}
		// Removes entries from the end; for example, 120 entries with a limit of 50 drops the last
		// 70 and keeps the first 50.
		while (logList.size() > Math.max(maxLogEntries, 0)) {
			logList.remove(logList.size() - 1);
		}

		return logList;
	}

	public Status.LedStatus[] getPanelLeds() {
		return eventCache == null ? null : eventCache.getPanelLeds();
	}

	public String[] getPartitionLabels() {
		return eventCache == null ? null : eventCache.getPartitionLabels();
	}

	public String getPrivateKey() {
		return Secrets.getKeyString(serverKeyPair.getPrivate());
	}
	public String getPublicKey() {
		return serverKeyPair == null ? null : Secrets.getKeyString(serverKeyPair.getPublic());
	}

	public KeyPair getServerKey() {
		return serverKeyPair;
	}

	public Status getStatus() {
		return status;
	}

	public List<Events.Event> getStatusEvents() {
		List<Events.Event> list = new ArrayList<Events.Event>();

		// Label events come before cached status events in the returned list.
		list.addAll(Arrays.asList(getLabelEvents()));
		list.addAll(Arrays.asList(getCachedEvents()));

		return list;
	}

	public String getStatusString() {
		return eventCache == null ? null : eventCache.getStatusString();
	}
	public JsonObject getStatusToJson() {
		return status == null ? null : status.toJson();
	}

	public String getTargetName() {
		return connection != null ? connection.getTargetName() : "Not Connected";
	}
	public Status.UserMap getUserMap() {
		return eventCache == null ? null : eventCache.getUserMap();
	}
	public String[] getZoneLabels() {
		return eventCache == null ? null : eventCache.getZoneLabels();
	}

	Events.ZoneTimerDump getZoneRestores() {
		return eventCache == null ? null : eventCache.getZoneRestores();
	}

	/* pkg */ synchronized boolean isClient(FanoutClient fanoutClient)
	{
		return fanoutClients.contains(fanoutClient);
	}

	public boolean isConnected() {
		return connection != null && connection.isConnected();
	}

	/**
	 * Issue a command to the control panel.
	 */
	public void sendCommand(Commands.Command command) {
		// Commands are dropped silently when there is no panel connection.
		if (connection != null) {
			connection.send(command);
		}
	}

	/**
	 * The log list is read on the caller's thread; converting entries with the current labels and
	 * sending happen on the executor. A LogEnd event is always appended, so a client gets it even
	 * when there are no entries.
	 */
	void sendLog(final FanoutClient client, int maxLogEntries) {
		if (log != null) {
			final List<SecurityLogEntry> logForClient = getLogForClient(maxLogEntries);

			executor.execute(new Runnable() {

				@Override
				public void run() {
					List<Events.Event> logEvents = new ArrayList<Events.Event>();

					for (SecurityLogEntry logEntry : logForClient) {
						logEvents.add(Events.newEventInstance(Events.LogEvent.class,
								logEntry.getEntryString(getPartitionLabels(), getZoneLabels(), getUserMap())));
					}
					logEvents.add(Events.newEventInstance(Events.LogEnd.class, null));
					client.send(logEvents.toArray(new Events.Event[0]));
				}
			});
		}
	}

	/** Useful for testing with simulated events. */
	public void simulateEvent(Events.Event event) {
		// Only the cache and clients see a simulated event; it skips the security log, onEvent and
		// Status.
		broadcastEvent(event)/* store the event and send as necessary */;
	}

	public void startServing(String host, int port, final int servicePort, final int secureServicePort, final InetAddress bindAddr,
							 KeyPair serverKeyPair, String[] partitionLabels, String[] zoneLabels, Status.UserMap userMap, String versionString)
	{
		// Stored before connecting because the secure listener reads this field when it opens.
		this.serverKeyPair = serverKeyPair;

		connect(host, port, servicePort, secureServicePort, bindAddr, partitionLabels, zoneLabels, userMap, versionString);
	}

	public synchronized void stopServing()
	{
		// The field is cleared before disconnecting, so the old connection's inner isActive check
		// becomes false and a later connect builds a fresh connection.
		Connect2DS connectionToClose = connection;
		connection = null;
		if (connectionToClose != null) {
			connectionToClose.disconnect();
		}

		// Clear servers.
		for (Server server : servers) {
			if (server != null) {
				try {
					// A failing stop is ignored so the rest of the listeners still get stopped.
					server.stop();
				} catch (IOException e) {
				}
			}
		}
		servers.clear();
	}

	/**
	 * Used by the server.  Checks to see if the clientId is registered with a key.
	 * @param clientId a client that established a connection to the server.
	 * @return the aes key or null.
	 */
	Secrets.AesSecretKey verifyIdentity(String clientId)
	{
		// Returns null when the client is not registered or its stored key cannot be converted.
		ClientDefinition clientDefinition = getRegisteredClient(clientId);
		Secrets.AesSecretKey aesSecretKey = null;
		if (clientDefinition == null) {
			Util.Log.i(LogClass, "Verifying client: " + clientId + " not found");
		} else {
			try {
				Util.Log.i(LogClass, "Verifying client: " + clientId + " Name: " + clientDefinition.getName() + " was found");
				aesSecretKey = Secrets.getAesSecretKey(clientDefinition.getKey());
			} catch (Exception ex) {
				Util.Log.e(LogClass, "Error converting key for client " + clientId, ex);
				aesSecretKey = null;
			}
		}
		return aesSecretKey;
	}

	/**
	 * Accepts sockets on one listener and turns each into a client; serverKeyPair is null for the
	 * plain listener.
	 */
	private class Server implements Runnable
	{
		private ServerSocket serverSocket;
		private KeyPair serverKeyPair;
        private boolean running = true;

        public Server(ServerSocket serverSocket, KeyPair serverKeyPair) {
			this.serverSocket = serverSocket;
			this.serverKeyPair = serverKeyPair;
        }

		public void run()
		{
			try
			{
				// The loop ends when the subclass reports inactive or stop() was called; stop
				// closes the socket, which makes a blocked accept throw and lands in the catch.
				while (isActive() && running)
				{
					// Accept incoming connections.
					Util.Log.i(LogClass, "Waiting for incoming connections on " + serverSocket);
					Socket connection = serverSocket.accept();
					try {
						// Keep-alive and no-delay are set on every accepted socket before it is
						// wrapped as a client.
						connection.setKeepAlive(true);
						connection.setTcpNoDelay(true);
						Util.Log.i(LogClass, "Accepted incoming connection from " + connection);
						// A new client comes to life...and events are "broadcasted" to client (see broadcastEvent).
						FanoutClient fanoutClient = new FanoutClient.TcpClient(FanoutServer.this, connection, serverKeyPair);
						addClient(fanoutClient);
					} catch (Exception ex) {
						// A client that can't be set up (e.g. it dropped at once) is closed; the listener goes on.
						Util.Log.w(LogClass, "Could not set up " + connection, ex);
						Util.close(connection);
					}
				}
			}
			catch (Exception ex)
			{
				// The failure is written to the user log only while the subclass is active.
				if (isActive()) {
					UserLog.writeLog("FanoutServer terminated", ex);
				}
				if (isConnected()) {
					// Still connected to the panel, so report the disconnect.
					handleDisconnected(ex);
				}
			}
			// Clean up as server terminates.
			disconnectClients();
			stopServing();
			UserLog.writeLog("FanoutServer stopped");
		}

		public void start()
		{
			new Thread(this, LogClass + " Server for " + getTargetName()).start();
		}

        void stop() throws IOException {
            // Cleared before closing so the loop does not try to accept again after the socket
            // closes.
            running = false;
            serverSocket.close();
        }
	}
}
