/*
 * Bridges push-messaging traffic to a fanout server: subclasses supply the transport through the
 * abstract do* hooks and pass incoming upstream messages, acks, nacks and control messages to the
 * handle* methods. Upstream requests carry an authentication blob encrypted with this server's
 * public key. That blob is checked against the fanout server's registered clients, and replies and
 * events are encrypted with the client's AES key. Every outgoing message goes through sendMessage,
 * which wraps it in the downstream envelope. One single-thread scheduler runs the watchdog pings,
 * the reconnect retries and any received commands. connect(long, String) must come first, because
 * connect() and reconnect() do nothing while the project number is zero.
 */
package mpp.dsc.library;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;

import mpp.dsc.Commands;
import mpp.dsc.Events;
import mpp.library.Secrets;
import mpp.library.UserLog;
import mpp.library.Util;

/**
 * Server side of GCM push messaging for fanout clients
 */
public abstract class GcmServer {
	/**
	 * Constants are used through toString() as JSON field names and values, so renaming one
	 * changes the wire format; the same holds for the other enums here.
	 */
	public enum GcmMessage { 
		category, type, from, message_id, control_type, data, message_type, delay_while_idle, time_to_live, collapse_key, 
		to, ack, error_description, error, DEVICE_UNREGISTERED, total_deleted, send_event, sent, event }
    public enum GcmData { REQUEST, RESPONSE, EVENT, total, key, count, log, serverKey, clientName, clientKey, time, authentication, events, event, reason, command, serverName, panelLeds, zoneStates, zoneRestores, currentEvent, connected }
    public enum GcmRequest { getStatus, sendCommand, exception, fetchLog, register, getServerKey, ping }
	public enum GcmEvent { connected, disconnected, event, status }
	
	/**
	 * 1000*60*30 = 1,800,000 ms, thirty minutes; getClientDefinition rejects credentials whose
	 * embedded time is older than this.
	 */
	private static final long CREDENTIALS_TIME_TO_LIVE = 1000*60*30;
    public static final String INVALID_REGISTRATION = "Invalid registration";
    public static final String NOT_CONNECTED = "Envisalink not connected";
	public static final String LogClass = Util.getLogClass(GcmServer.class);
	protected static final String GCM_ELEMENT_NAME = "gcm";
    protected static final String GCM_NAMESPACE = "google:mobile:data";
    protected static final String GCM_SERVER = "gcm.googleapis.com";
    protected static final int GCM_PORT = 5235;
    /**
     * Shared by all instances and combined with MessageId in getNextMessageId.
     */
    private static final AtomicInteger msgId = new AtomicInteger();
    private static int PingTimer = 30;
    private static int ConnectionCheck = 30;
    private static TimeUnit ConnectionUnit = TimeUnit.SECONDS;
    /**
     * Random prefix, so ids from separate runs of the process differ even though the counter
     * restarts at zero.
     */
    private static final String MessageId = "s-" + UUID.randomUUID().toString();

    private FanoutServer fanoutServer;
    /**
     * Set by a CONNECTION_DRAINING control message and cleared in connect(); while it is set,
     * sendMessage drops messages and requests a reconnect.
     */
    private volatile boolean connectionDraining = false;
    /**
     * Zero means not configured: connect() returns early, reconnect() does nothing, and
     * disconnect() resets it to zero.
     */
    private long projectNumber;
    private String serverApiKey = null;
    /**
     * One thread runs the watchdog, reconnect attempts and received commands in sequence, so a
     * slow command delays the next ping.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set by reconnect() and cleared only after a scheduled connect() succeeds, so only one retry
     * chain runs at a time.
     */
    private AtomicBoolean reconnecting = new AtomicBoolean(false);
    /**
     * A running watchdog keeps rescheduling itself only while it is still the object held here.
     */
    private Runnable watchdog = null;
	/**
	 * The public half is sent to clients in ping, register and getServerKey replies, and the
	 * private half decrypts their authentication blobs; it stays null if generation fails.
	 */
	private KeyPair serverKey = null;
    
    public GcmServer(FanoutServer fanoutServer) {
        this.fanoutServer = fanoutServer;
		try {
			this.serverKey = Secrets.generateKeyPair();
		} catch (Exception e) {
            UserLog.writeException("Error generating keypair", e);
		}
    }

	/**
	 * Clients with a null id are skipped, so a null argument matches nothing.
	 */
	private GcmFanoutClient getClientByGcmId(String id) {
        for (FanoutClient client : fanoutServer.getClients()) {
        	// clients whose device is no longer registered have no id
        	if (client instanceof GcmFanoutClient && client.getId() != null && client.getId().equals(id)) {
            	return (GcmFanoutClient) client;
        	}
        }
        return null;
	}

	/**
	 * Returns the first GCM client with this name; other client types with the same name are
	 * ignored.
	 */
	private GcmFanoutClient getClientByName(String name) {
        for (FanoutClient client : fanoutServer.getClients()) {
        	if (client instanceof GcmFanoutClient && client.getName().equals(name)) {
            	return (GcmFanoutClient) client;
        	}
        }
        return null;
	}

    /**
     * Decrypts the blob with the private key and expects JSON with clientName, clientKey and time.
     * It passes only if the name is registered, the key equals the registered key, and the time is
     * at most thirty minutes old. For example, time 1,000,000 is accepted until the clock passes
     * 2,800,000. Every failure throws, and handleUpstreamMessage turns the exception into an error
     * reply.
     */
    private ClientDefinition getClientDefinition(String authentication) throws Exception {
        JsonParser parser = new JsonParser();
        String decrypted = Secrets.decrypt(authentication, serverKey.getPrivate());
        JsonObject auth = parser.parse(decrypted).getAsJsonObject();
        String clientName = auth.get(GcmData.clientName.toString()).getAsString();
        ClientDefinition client = fanoutServer.getRegisteredClient(clientName);
        if (client != null) {
	        long clientTime = auth.get(GcmData.time.toString()).getAsLong();
	        
	        String clientKey = auth.get(GcmData.clientKey.toString()).getAsString();
	        String secretKey = client.getKey();
	        
	        if (!secretKey.equals(clientKey)) {
	        	// client key did not match
	        	throw new Exception("Not authorized");
	        }
	        if ((clientTime + CREDENTIALS_TIME_TO_LIVE) < System.currentTimeMillis()) {
	        	// expired authorization
	        	throw new Exception("Authorization expired, try again");
	        }
	        
    	} else {
	    	throw new Exception("Client " + clientName + " is not registered");
    	}
		return client;
	}

	/**
	 * Authenticates first, then finds or creates the GCM client for that name and points it at the
	 * sender's id. With a null gcmId it only validates and returns null.
	 */
	private GcmFanoutClient getGcmFanoutClient(String authentication, String gcmId) throws Exception {
		GcmFanoutClient client = null;
		if (authentication == null) {
        	throw new Exception("missing authentication");
		}

		ClientDefinition clientDefinition = getClientDefinition(authentication);
        String clientName = clientDefinition.getName();
        
        if (gcmId != null) {
	        // reuse the client with this name, or create a new one
	        client = getClientByName(clientName);
	        if (client == null) {
	        	client = new GcmFanoutClient(fanoutServer, clientName, gcmId);
	        	fanoutServer.addClient(client);
	        } else {
	        	client.setId(gcmId);
	        }
	        // Rebuilt on each authenticated request, so a changed registered key applies from the
	        // next request on.
	        client.clientKey = Secrets.getAesSecretKey(clientDefinition.getKey());
        }
        
        return client;
	}

	/**
	 * Gives ids such as "s-<uuid>-1", then "-2"; incrementAndGet makes the first suffix 1.
	 */
	private static String getNextMessageId() {
		return MessageId + "-" + msgId.incrementAndGet();
	}

	/**
	 * Drops the current connection, then runs connect() after retryTimer ms. Each failure
	 * reschedules with double the delay, capped at 300000 ms: 1000, 2000, 4000 and so on up to
	 * 256000, then 300000 thereafter.
	 */
	private void reconnect(final int retryTimer) {
    	try {
    		doDisconnect();
    	} catch (Exception e) {
            UserLog.writeLog("GCM Disconnect error", e);
    	}
        UserLog.writeLog("GCM Connect in " + retryTimer + "ms");
		executor.schedule(new Runnable() {
			public void run() {
				try {
					connect();
    				// Cleared only on success, so reconnect() calls made while retries are still
    				// failing are ignored.
    				reconnecting.set(false);
				} catch (Throwable e) {
					// failed to reconnect, try again
					UserLog.writeWarning("GCM Could not reconnect", e);
					int retry = Math.min(retryTimer+retryTimer, 300000);
					reconnect(retry);
				}
			}
		}, retryTimer, TimeUnit.MILLISECONDS);
    }

	/**
	 * Notification only: it carries no type field and no time-to-live or idle option.
	 */
	private void sendConnected(String gcmId) {
		JsonObject message = new JsonObject();
		message.addProperty(GcmData.EVENT.toString(), GcmEvent.connected.toString());
		sendMessage(gcmId, message, null, null, false);
	}
	
	private void sendDisconnected(String gcmId, String reason) {
		JsonObject message = new JsonObject();
		message.addProperty(GcmData.EVENT.toString(), GcmEvent.disconnected.toString());
		if (reason != null) {
    		message.addProperty(GcmData.reason.toString(), reason);
		}
		sendMessage(gcmId, message, null, null, false);
	}
	
	/**
	 * Reuses the caller's message, so the echoed category and message_id stay. The RESPONSE value
	 * is overwritten from the request name to "exception", and the text is added under
	 * "exception".
	 */
	private void sendErrorResponse(String from, String error, JsonObject message) {
		message.addProperty(GcmMessage.type.toString(), GcmData.RESPONSE.toString());
		message.addProperty(GcmData.RESPONSE.toString(), GcmRequest.exception.toString());
		message.addProperty(GcmRequest.exception.toString(), error);
		sendResponse(from, message);
	}
	
	/**
	 * The event number is the same per-client counter that ping, fetchLog, getStatus and
	 * sendCommand replies report as currentEvent.
	 */
	private void sendEvent(String gcmId, Events.Event event, Secrets.AesSecretKey clientKey, int currentEvent) {
		JsonObject message = new JsonObject();
		try {
			// we don't expect a response, so we don't send the type
			message.addProperty(GcmData.EVENT.toString(), GcmEvent.event.toString());
	        message.addProperty(GcmData.event.toString(), Secrets.encrypt(event.getContent(), clientKey));
			message.addProperty(GcmData.currentEvent.toString(), currentEvent);
        	// alarms or low priority
			Long timeToLive = (event.isAlarm()) ? null : 0L;
			Boolean delayWhileIdle = (event.isAlarm()) ? Boolean.FALSE : Boolean.TRUE;
			sendMessage(gcmId, message, null, timeToLive, delayWhileIdle);
    	} catch (Exception e) {
            UserLog.writeException("GCM Could not send " + message, e);
    	}
	}

	/**
	 * Null entries are dropped; the contents go through the chunking sendResponse under the events
	 * key.
	 */
	private void sendEvents(String from, JsonObject response, List<Events.Event> events, Secrets.AesSecretKey clientKey) {
		ArrayList<String> array = new ArrayList<String>();
        for (Events.Event event : events) {
        	if (event != null) {
            	array.add(event.getContent());
        	}
        }
		sendResponse(from, response, GcmData.events, array, clientKey);
	}

	/**
	 * A time_to_live of 0 means the reply is delivered at once or not at all.
	 */
	private void sendResponse(String from, JsonObject message) {
		Long timeToLive = 0L;
		Boolean delayWhileIdle = Boolean.FALSE;
		sendMessage(from, message, null, timeToLive, delayWhileIdle);
	}

	/**
	 * Encrypts each string and groups the results into packets of roughly 3KB. Each packet goes
	 * out as its own message with count (1-based), total and key naming the array field. An empty
	 * list still sends one message with an empty array and no count.
	 */
	private void sendResponse(String from, JsonObject message, GcmData key, ArrayList<String> array, Secrets.AesSecretKey clientKey) {
		ArrayList<JsonArray> packets;
		try {				
	        if (array.size() == 0) {
	        	JsonArray emptyArray = new JsonArray();
	        	message.add(key.toString(), emptyArray);
		        sendResponse(from, message);
	        } else {
	        	ArrayList<String> data = new ArrayList<String>();
	        	
		        for (String a : array) {
		            data.add(Secrets.encrypt(a, clientKey));
		        }
		        packets = new ArrayList<JsonArray>();
		        // break up the data into chunks of about 3KB
		        while (data.size() > 0) {
		        	JsonArray partial = new JsonArray();
		        	int n = 0;
		        	// The size check runs before adding, so a packet can exceed 3072 characters.
		        	// Entries that serialize to about 1000 characters give about 3010 after three,
		        	// still under the limit, so a fourth is added.
		        	while (partial.toString().length() < (3*1024) && n < data.size()) {
			        	partial.add(data.get(n));
			        	n++;
		        	}
		        	if (n == 0) {
		        		UserLog.writeError("GCM Event too large, could not send " + array);
		        		return;
		        	}
		        	// Moves the first partial.size() items out of data so the outer loop advances;
		        	// partial itself is only used for measuring.
		        	JsonArray packet = new JsonArray();
		        	for (int i = 0; i < partial.size(); i++) {
		        		packet.add(data.remove(0));
		        	}
		        	packets.add(packet);
		        }
	            int count = 0;		        
		        for (JsonArray packet: packets) {
		        	// The same message object is reused, and add replaces the previous packet
		        	// under this key before each send.
		        	message.add(key.toString(), packet);
		        	message.addProperty(GcmData.count.toString(), ++count);
		        	message.addProperty(GcmData.total.toString(), packets.size());
		        	message.addProperty(GcmData.key.toString(), key.toString());
		        	sendResponse(from, message);
		        }
	        }
    	} catch (Exception e) {
            UserLog.writeException("Could not send " + message, e);
    	}
	}

	/**
	 * Opens the transport with the stored settings and starts a watchdog that pings every
	 * ConnectionCheck units (30 seconds). A false or throwing ping calls reconnect(). It returns
	 * early while the project number is 0, that is, before connect(long, String) or after
	 * disconnect().
	 */
	public void connect() {
		if (projectNumber == 0) {
			// no connection allowed
			return;
		}
		UserLog.writeLog("Connecting " + projectNumber);
		connectionDraining = false;
		doConnect(projectNumber, serverApiKey);
		UserLog.writeLog("GCM Connect complete to " + projectNumber);
        // create watchdog task
        watchdog = new Runnable() {
        	public void run() {
        		// check if we are watching
        		if (watchdog == this) {
	        		try {
						if (doPingServer()) {
							// schedule another ping
				    		executor.schedule(this, ConnectionCheck, ConnectionUnit);
						} else {
		        			throw new Exception("pingServer failed");
		        		}
	                } catch (Throwable e) {
	                    UserLog.writeWarning("Ping - not connected", e);
	        			reconnect();
	                }
        		}
	    	}
        };
        // check to be sure we are still connected
		executor.schedule(watchdog, ConnectionCheck, ConnectionUnit);
	}

	/**
	 * Configures and starts a connection to the connection server.
	 */
    public void connect(long projectNumber, String serverApiKey) {
    	// disconnect() zeroes projectNumber, which is why the new values are stored only
    	// afterwards.
    	if (isConnected()) {
    		disconnect();
    	}
    	this.projectNumber = projectNumber;
    	this.serverApiKey = serverApiKey;
        doConfigure(PingTimer);
        connect();
    }
    
    /**
     * connect() calls doConnect, reconnect and disconnect call doDisconnect, the watchdog treats
     * false from doPingServer as a lost link, and sendMessage passes each serialized message to
     * doSend.
     */
    protected abstract void doConnect(long projectNumber, String serverApiKey);
    
    protected abstract void doConfigure(int pingTimer);
    
    protected abstract void doDisconnect();
    
    protected abstract boolean doPingServer();
    
    protected abstract void doSend(String data);
    
	protected long getProjectNumber() {
		return projectNumber;
	}

	/**
     * Creates a JSON ack message.
     */
    protected String createJsonAck(String to, String messageId) {
    	JsonObject message = new JsonObject();
		try {
			message.addProperty(GcmMessage.message_type.toString(), GcmMessage.ack.toString());
			message.addProperty(GcmMessage.to.toString(), to);
			message.addProperty(GcmMessage.message_id.toString(), messageId);
    	} catch (Exception e) {
            UserLog.writeException("Error creating ack to " + to + " message_id " + messageId, e);
    	}
    	return message.toString();
    }

    /**
     * The finally block zeroes projectNumber and drops the watchdog even if doDisconnect throws,
     * so reconnects stop until connect(long, String) is called again.
     */
    public void disconnect() {
    	try {
    		UserLog.writeLog(LogClass, "Disconnecting " + projectNumber);
    		doDisconnect();
    	} catch (Exception e) {
            UserLog.writeException("Disconnect failed", e);
    	} finally {
    		projectNumber = 0;
    		watchdog = null;
    	}
    }

    /**
     * Handles an ACK.
     *
     * <p>
     * By default, it only logs a verbose message, but subclasses could override it
     * to properly handle ACKS.
     */
    protected void handleAckReceipt(JsonObject jsonObject) {
        Util.Log.v(LogClass, "handleAck:\n" + jsonObject.toString());
    }

    /**
     * Handles a CONTROL message
     *
     * <p>
     * Marks the connection as draining on CONNECTION_DRAINING and logs an error
     * for any other control type.
     */
    protected void handleControlMessage(JsonObject jsonObject) {
    	Util.Log.i(LogClass, "handleControlMessage:\n" + jsonObject.toString());
        String controlType = Util.get(jsonObject, GcmMessage.control_type.toString());
        // Draining lasts until the next connect(); until then every send triggers reconnect().
        if ("CONNECTION_DRAINING".equals(controlType)) {
            connectionDraining = true;
        } else {
            UserLog.writeError("Unrecognized control type. This could happen if new features are added to the CCS protocol: " + controlType);
        }
    }

    /**
     * Handles a NACK.
     *
     * <p>
     * Clears the GCM id of a client whose device is no longer registered.
     */
    protected void handleNackReceipt(JsonObject jsonObject) {
    	Util.Log.v(LogClass, "handleNackReceipt\n" + jsonObject.toString());
    	String from = Util.get(jsonObject, GcmMessage.from.toString());
        String errorCode = Util.get(jsonObject, GcmMessage.error.toString());
        // The client's id is cleared but the client is kept; transmit then skips it and
        // getClientByGcmId no longer finds it.
        if (GcmMessage.DEVICE_UNREGISTERED.toString().equals(errorCode)) {
        	// this device does not exist anymore, stop sending to it
        	GcmFanoutClient client = getClientByGcmId(from);
            UserLog.writeLog(from + " is no longer registered via GCM, removing " + client);
        	if (client != null) {
        		client.setId(null);
        	}
        }
    }

    /**
     * Handles an upstream data message from a client and sends the response.
     */
	protected void handleUpstreamMessage(JsonObject jsonObject) {
        Util.Log.v(LogClass, "Received Message:\n" + jsonObject.toString());

        GcmMessage category = GcmMessage.category;
        String messageCategory = jsonObject.get(category.toString()).getAsString();
        String from = jsonObject.get(GcmMessage.from.toString()).getAsString();
        JsonObject data = jsonObject.get(GcmMessage.data.toString()).getAsJsonObject();
        GcmMessage messageId = GcmMessage.message_id;
        String messageIdData = jsonObject.get(messageId.toString()).getAsString();
        
        String request = data.get(GcmData.REQUEST.toString()).getAsString();
        String authentication = Util.get(data, GcmData.authentication.toString(), (String)null);
        
        JsonObject message = new JsonObject();
        // Preset so that the BadPaddingException handler, which sets nothing, reports an invalid
        // registration.
        String errorMessage = INVALID_REGISTRATION;
        try {
			message.addProperty(category.toString(), messageCategory);
			message.addProperty(messageId.toString(), messageIdData);
			message.addProperty(GcmData.RESPONSE.toString(), request);
			// An unknown request name makes valueOf throw IllegalArgumentException, which is
			// caught below and returned as an error reply.
			switch (GcmRequest.valueOf(request)) {
				case ping: {
					GcmFanoutClient client = getGcmFanoutClient(authentication, from);
		        	message.addProperty(GcmData.serverKey.toString(), Secrets.getKeyString(serverKey.getPublic()));
		        	message.addProperty(GcmData.serverName.toString(), getProjectNumber()+"");
		        	message.addProperty(GcmData.currentEvent.toString(), client.getEventNumber());
		        	message.addProperty(GcmData.connected.toString(), fanoutServer.isConnected()+"");
		        	break;
				}
				case exception: {
					throw new Exception("Unused request type " + request);
				}
				case fetchLog: {
					GcmFanoutClient client = getGcmFanoutClient(authentication, from);
					ArrayList<String> array = new ArrayList<String>();
				    for (SecurityLogEntry entry : fanoutServer.getLogForClient(0)) {
				    	array.add(entry.getEntryString(fanoutServer.getPartitionLabels(), fanoutServer.getZoneLabels(), fanoutServer.getUserMap()));
				    }
		        	message.addProperty(GcmData.currentEvent.toString(), client.getEventNumber());
					// This branch returns because the chunking sendResponse already sent the
					// reply, and the shared send at the end must not repeat it.
					sendResponse(from, message, GcmData.log, array, client.clientKey);
					return;
				}
		        case register: {
		            // Decrypts directly instead of using getClientDefinition, since the name need
		            // not be registered yet. It needs a non-blank name and key plus the fanout
		            // server's acceptance. On success, existing clients with this name are
		            // removed, and the next authenticated request recreates one with the new key.
		            String decrypted = Secrets.decrypt(authentication, serverKey.getPrivate());
		            JsonObject auth = new JsonParser().parse(decrypted).getAsJsonObject();
		            String key = auth.get(GcmData.clientKey.toString()).getAsString();
		            String clientName = auth.get(GcmData.clientName.toString()).getAsString();
		            if (clientName != null && clientName.trim().length() > 0 
		            		&& key != null && key.trim().length() > 0 ) {
		        		if (fanoutServer.acceptClient(null, clientName, key, clientName)) {
		        			// remove all clients with this name
		        			for (FanoutClient client : fanoutServer.getClients()) {
		        				if (clientName.equals(client.getName())) {
		        					fanoutServer.removeClient(client);
		        				}
		        			}
		        			message.addProperty(GcmData.serverKey.toString(), Secrets.getKeyString(serverKey.getPublic()));
		        			message.addProperty(GcmData.serverName.toString(), getProjectNumber()+"");
		        			errorMessage = null;
		            	} else {
		            		errorMessage = "Server registration is disabled";
		        		}
		            } else {
		            	errorMessage = "Invalid registration request";
		            }
					if (errorMessage != null) {
						sendErrorResponse(from, errorMessage, message);
						return;
					}
			        break;
		        }
		        case getServerKey: {
		        	message.addProperty(GcmData.serverKey.toString(), Secrets.getKeyString(serverKey.getPublic()));
		        	message.addProperty(GcmData.serverName.toString(), getProjectNumber()+"");
		        	break;
		        }
			    case getStatus: {
					GcmFanoutClient client = getGcmFanoutClient(authentication, from);
			        if (fanoutServer.isConnected()) {
			            ArrayList<Events.Event> array = new ArrayList<Events.Event>();
						// Label events go first, then cached events, all in one chunked events
						// reply.
						array.addAll(Arrays.asList(fanoutServer.getLabelEvents()));
						array.addAll(Arrays.asList(fanoutServer.getCachedEvents()));
			        	message.addProperty(GcmData.currentEvent.toString(), client.getEventNumber());
						sendEvents(from, message, array, client.clientKey);
						return;
			        } else {
						sendErrorResponse(from, NOT_CONNECTED, message);
						return;
			        }
			    }
			    case sendCommand: {
					final GcmFanoutClient client = getGcmFanoutClient(authentication, from);
			        if (fanoutServer.isConnected()) {
			            String command = Util.get(data, GcmData.command.toString());
			            // If decryption yields null, nothing runs but the reply still reports
			            // currentEvent. The command runs on the executor, so the reply does not
			            // wait for it.
			            command = Secrets.decrypt(command, client.clientKey);
			            if (command != null) {
				            final Commands.Command c = Commands.newCommandInstance(command);
			            	executor.execute(new Runnable() {
			            		public void run() {
			            			client.handleCommand(c);
			            		}
			            	});
			            }
			        	message.addProperty(GcmData.currentEvent.toString(), client.getEventNumber());
			        } else {
						sendErrorResponse(from, NOT_CONNECTED, message);
						return;
			        }
	            	break;
			    }
				default: {
					UserLog.writeError("Unknown GCM request " + request);
					return;
				}
	        }
			sendResponse(from, message);
			return;
		} catch (BadPaddingException e) {
			// invalid key, could happen when the message was not encrypted 
			// with this server's public key; reported as an invalid registration
		} catch (Exception ex) {
			errorMessage = ex.toString();
		}
		if (errorMessage != null) {
			sendErrorResponse(from, errorMessage, message);
		}
	}

	public abstract boolean isAuthenticated();
	
	public abstract boolean isConnected();

	protected void reconnect() {
		// Skipped when unconfigured or when a retry chain is already running; the first attempt
		// comes after 1000 ms.
		if (projectNumber > 0 && reconnecting.compareAndSet(false, true)) {
			UserLog.writeLog("GCM Reconnecting...");
			executor.execute(new Runnable() {
				public void run() {
					reconnect(1000);
				}
			});
		}
	}

    /**
     * Sends a downstream GCM message.
     */
    public void sendMessage(String to, JsonObject data, String collapseKey, Long timeToLive,
            Boolean delayWhileIdle) {
		// When not connected the message is only logged and dropped; only the draining and
		// send-failure paths request a reconnect.
		if (isConnected()) {
			if (!connectionDraining) {
		    	JsonObject message = new JsonObject();
		        try {
			        message.addProperty(GcmMessage.to.toString(), to);
			        if (collapseKey != null) {
			        	message.addProperty(GcmMessage.collapse_key.toString(), collapseKey);
			        }
		            if (timeToLive != null) {
		            	message.addProperty(GcmMessage.time_to_live.toString(), timeToLive);
		            }
		            // delay_while_idle is written only when true; false and null both omit it.
		            if (delayWhileIdle != null && delayWhileIdle) {
		            	message.addProperty(GcmMessage.delay_while_idle.toString(), delayWhileIdle);
		            }
		            String messageId = getNextMessageId();
		            message.addProperty(GcmMessage.message_id.toString(), messageId);
		        	message.add(GcmMessage.data.toString(), data);
			        Util.Log.v(LogClass, "sendMessage:\n" + message.toString());
		            doSend(message.toString());
		        } catch (Exception e) {
		        	UserLog.writeWarning("Could not send to " + to + " " + Util.get(message, GcmMessage.message_id.toString()), e);
	            	reconnect();
		        }
			} else {
				UserLog.writeLog("Could not send " + data.toString() + " to " + to, "GCM connection is draining");
		        reconnect();
			}
		} else {
			UserLog.writeLog("Could not send " + data.toString() + " to " + to, "GCM connection is closed");
		}
    }

	/**
	 * Fanout client bound to a registration id. Events go out as encrypted numbered messages, and
	 * connect/disconnect notices go out as events. Its clientKey is assigned by getGcmFanoutClient
	 * on each authenticated request.
	 */
	protected class GcmFanoutClient extends FanoutClient {

        private final AtomicInteger eventNumber = new AtomicInteger();
		private String gcmId;
		
		public GcmFanoutClient(FanoutServer server, String clientName, String gcmId) {
			super(server, clientName, GcmServer.this.serverKey);
			this.gcmId = gcmId;
		}
				
		@Override
		protected void doDisconnect() {
			sendDisconnected(gcmId, null);
		}
		
        /**
         * Returns the number of the last event sent to this client
         */
		public final int getEventNumber() {
			return eventNumber.get();
		}

		@Override
		protected String getId() {
			return gcmId;
		}
		
	    @Override
		protected void handleClientKey(String clientKey) {
	        // no way to do this over GCM
		}

	    @Override
		protected void handleLogin(Commands.NetworkLogin login) {
	        // no way to do this over GCM
		}

		@Override
		protected boolean isConnected() {
			// Counts as connected while a GCM client with its name is in the server's list, even
			// if its id has been cleared.
			return getClientByName(getName()) != null;
		}

		@Override
		protected void notifyConnected() {
		    sendConnected(gcmId);
		}

		public void setId(String gcmId) {
			this.gcmId = gcmId;
		}

		@Override
		public String toString() {
			return "GCM: " + getName();
		}

		@Override
		protected void transmit(Events.Event event) {
			// Time broadcasts are never forwarded and do not advance the counter.
			if (event instanceof Events.TimeBroadcast) {
				return;
			}
			// send this event to the GCM client
	        if (gcmId != null) {
			    // The counter advances only when a send is attempted, so the first event sent is
			    // number 1 and skipped events leave the numbering unchanged.
			    int eventNumber = this.eventNumber.incrementAndGet();
		        sendEvent(gcmId, event, this.clientKey, eventNumber);
	        }
		}
	}
	
}
