/*
 * Keeps one client connection to a remote server that exchanges CR/LF-terminated text frames, and
 * runs its login, key exchange, acknowledgement and keep-alive rules. connect builds a
 * SocketManager whose manage task, on the shared closer pool, opens the socket and then runs the
 * receive loop on that same thread; each line becomes an event through Packet and goes to
 * handleEvent. Outgoing commands pass from public send through the single-thread sender into the
 * manager's queue, where only one command at a time waits for its acknowledgement under an
 * AckTimer with retries. The socketManager field is the shared ownership marker: a manager keeps
 * working only while isManaging holds, and disconnect clears it before calling handleDisconnect.
 * Subclasses supply the password, key release decision, restricted-server policy and the sent,
 * event, connect and disconnect callbacks.
 */
package mpp.dsc;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

import mpp.library.Secrets;
import mpp.library.UserLog;
import mpp.library.Util;

public abstract class Connect2DS {
  public static final int ConnectTimeout = 10 * 1000; // 10 seconds
  /**
   * Poll period after login; the socket read timeout is set to twice this, 240000 ms, so a server
   * silent that long ends the blocked read with an exception.
   */
  public static final int PollInterval = 120000; // 2 Minutes
  public static final int AcknowledgementTimeout = 3 * 1000; // 3 seconds
  /**
   * Retry count handed to each transmit; handleRetry post-decrements it, so 2 resends with 1 left,
   * 1 resends with 0 left, and 0 disconnects, giving three sends in all.
   */
  private static final int RetryLimit = 2; // Allow for up to 2 retries (attempt 3 sends)
  public static final String Copyright = "Copyright (c) 2021. Copyright for Example Maker, all rights reserved.";

  /**
   * Static, so shared by every instance: set from a SoftwareVersion event containing "DscServer"
   * and cleared when a SystemError arrives while a LabelsRequest awaits its acknowledgement.
   */
  protected static boolean dscServer = false;

  public static boolean isDscServer() {
    return dscServer;
  }

  protected static boolean javaDscServer = false;

  public static boolean isJavaDscServer() {
    return javaDscServer;
  }

  /**
   * Static but reassigned by every constructor, so all instances log and name threads with the
   * prefix of the most recently built one.
   */
  private static String LogClass = "mpp" + Connect2DS.class.getSimpleName();
  /**
   * Shared by all instances; runs each manager's connect-and-receive task for the life of a
   * connection and the deferred close tasks.
   */
  private static final ExecutorService closer = Executors.newCachedThreadPool();

  /**
   * When null, the identify step disconnects instead of sending the identity; when set together
   * with a server key it encrypts and decrypts frames after login.
   */
  private Secrets.AesSecretKey clientKey;
  /**
   * Set from the login response key and reset on each connect; isRemoteSecure reports whether it
   * is present.
   */
  private PublicKey serverPublicKey = null;
  public class AckTimeoutException extends Exception {
    private static final long serialVersionUID = 1L;
    public AckTimeoutException(String msg) {
      super(msg);
    }
  }

  private SocketManager socketManager;
  /**
   * One thread keeps public send calls in order and keeps callers from blocking on the queue lock
   * or on socket writes.
   */
  private ExecutorService sender = Executors.newSingleThreadExecutor();
  private String identity = null;

  public abstract String handleSupplyPassword();

  public abstract void handleSent(Commands.Command command);

  public abstract void handleEvent(Events.Event event);

  public abstract boolean handleKeyRelease(String remoteEndPoint);

  public abstract void handleConnect(String remoteEndPoint);

  public abstract void handleDisconnect(Exception exception);

  /**
   * Detaching the manager first makes its receive loop and timers see isManaging as false, so they
   * stop without reporting a second disconnect.
   */
  private void closeSocket() {
    SocketManager old = socketManager;
    socketManager = null;
    if (old != null) {
      old.loggedIn = false;
      old.close();
    }
  }

  /**
   * Reopens to the current manager's host and port; with no manager it does nothing.
   */
  private void reconnect() {
    if (socketManager != null) {
      String dst = socketManager.dstName;
      int port = socketManager.dstPort;
      closeSocket();
      connect(dst, port);
    }
  }

  public Connect2DS(String namePrefix, String identity, Secrets.AesSecretKey clientKey) {
    LogClass = namePrefix + this.getClass().getSimpleName();
    this.identity = identity;
    this.clientKey = clientKey;
  }

  private class DscThreadFactory implements ThreadFactory {
    private String name;

    public DscThreadFactory(String name) {
      this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
      // The target name is read when the thread is created, so it shows "Not Connected" if no
      // manager exists then.
      return new Thread(r, LogClass + " " + getTargetName() + " " + name);
    }
  }

  /**
   * One instance per connection attempt; it acts only while it is the outer socketManager and is
   * not reused after being replaced.
   */
  private class SocketManager {
    /**
     * Besides holding queued commands, this list is the lock guarding ackTimer, the queue and
     * every transmit, so sends, acknowledgements and retries never interleave.
     */
    private final List<Commands.Command> transmitQueue = new ArrayList<>();
    private final String dstName;
    private final int dstPort;
    public boolean loggedIn = false;
    private Timer poller = null;
    private AckTimer ackTimer = null;
    /**
     * The reference doubles as the lock held by the manage task for the whole connection and by
     * the close task.
     */
    private final AtomicReference<Socket> socketRef = new AtomicReference<>();
    /**
     * Set only on login success; incoming frames are decrypted only after that.
     */
    private boolean secured = false;

    public SocketManager(String dstName, int dstPort) {
      this.dstName = dstName;
      this.dstPort = dstPort;
    }

    /**
     * Sends the next queued command with a full retry budget; with an empty queue the connection
     * goes idle until send is called.
     */
    private void commandComplete() {
      synchronized (transmitQueue) {
        if (ackTimer != null) ackTimer.cancel();
        ackTimer = null;
        if (transmitQueue.size() > 0) {
          transmit(transmitQueue.remove(0), RetryLimit); // get next message to send from the queue
        }
      }
    }

    private class AckTimer {
      private Commands.Command command;
      private int retries;
      private Timer timer;

      public AckTimer(Commands.Command command, int retries) {
        this.command = command;
        this.retries = retries;
        // Each command gets its own Timer thread, which fires once after AcknowledgementTimeout,
        // 3000 ms, unless cancelled first.
        this.timer = new Timer(this.command.toString() + " AckTimer");
        this.timer.schedule(new TimerTask() {
          @Override
          public void run() {
            handleTimeout();
          }
        }, AcknowledgementTimeout);
      }

      private void handleRetry(String message) {
        synchronized (transmitQueue) {
          // A timer that is no longer current, because its manager was replaced or its command was
          // acknowledged just before it fired, does nothing.
          if ((isManaging()) && (ackTimer == this)) {
            if (retries-- > 0) {
              UserLog.writeLog("Envisalink - retransmit of " + command + ", " + retries + " remaining");
              // transmit creates a new AckTimer carrying the reduced count, which becomes the
              // current ackTimer.
              transmit(command, retries); // Try the command again
            } else {
              UserLog.writeError("Envisalink - error sending " + command + ": " + message);
              disconnect(new AckTimeoutException(message + " for " + command));
            }
          }
        }
      }

      private void handleTimeout() {
        handleRetry("Acknowledgement timeout");
      }

      /**
       * Matches on the command code alone; an acknowledgement for any other code returns false and
       * leaves this timer running, so retries carry on.
       */
      public boolean acknowledges(int command) {
        synchronized (transmitQueue) {
          if ((timer != null) && (ackTimer == this) && (this.command.getCommand() == command)) {
            Util.Log.i(LogClass, "Received ack for " + this.command);
            timer.cancel();
            ackTimer = null;
            return true;
          }
        }
        return false;
      }

      /**
       * The Timer is cancelled outside the lock; the current marker is cleared only if it still
       * points here.
       */
      public void cancel() {
        if (timer != null) timer.cancel();
        synchronized (transmitQueue) {
          if (ackTimer == this) ackTimer = null;
        }
      }
    }

    private Socket getSocket() {
      return socketRef.get();
    }

    private void handleIdentify(Events.LoginResponse event) {
      // Goes on unless the server reports restricted and the subclass refuses restricted servers.
      if (!(event.getLoginState() == Events.LoginResponse.State.restricted) || isAllowRestricted()) {
        try {
          serverPublicKey = Secrets.getPublicKey(event.getKey());
          // A key parsing failure lands in the catch below and disconnects.
          if (clientKey == null)
            disconnect(new Exception("Client is not registered, cannot conect to this secured server"));
          else
            transmit(new Commands.Identity(identity), RetryLimit);
        } catch(Exception e) {
          UserLog.writeException("Error determining server Public Key", e);
          disconnect(e);
        }
      } else {
        disconnect(new Exception("Subscription is required to connect to the DscServer"));
      }
    }

    private boolean isManaging() {
      return socketManager == this;
    }

    /**
     * Builds lines one byte at a time: CR is dropped, LF ends the line and -1 means end of stream;
     * a read timeout or reset throws and ends the loop through the catch.
     */
    private void manageReceiver() {
      try {
        while (isManaging()) {
          StringBuilder input = new StringBuilder();
          for (; isManaging(); ) {
            int i = getSocket().getInputStream().read();
            if (i == -1) { // no more input
              input = null;
              break;
            }
            if (i == 13) continue; // ignore the CR
            if (i == 10) break; // LF marks the end of the line
            input.append((char) i);
          }
          if (input == null) { // inputStream has EOF/closed
            UserLog.writeLog("Remote closed socket, input stream EOF", UserLog.Type.warning);
            break;
          }
          if (isManaging()) {
            Events.Event event;
            // Each line is handled under the queue lock, so event callbacks, acknowledgement
            // matching and transmits from other threads cannot interleave.
            synchronized (transmitQueue) {
              // An empty line, such as a bare CR LF, is only logged.
              if (input.length() == 0) {
                Util.Log.w(LogClass, "No data received");
              } else {
                Util.Log.v(LogClass, "Received(" + input.length() + "): '" + input + "'");
                String rawInput = input.toString();
                String decrypted = rawInput;
                // Decryption starts only after secured is set, which happens on login success, and
                // only when both keys are present.
                if (secured && (serverPublicKey != null) && (clientKey != null)) {
                  decrypted = Secrets.decrypt(rawInput, clientKey);
                }
                event = new Packet(decrypted).getEventInstance();
                Util.Log.i(LogClass, "Received " + (event == null ? "null" : event));
                // That SystemError marks the server as not a DscServer and is not passed to
                // handleEvent.
                if ((event instanceof Events.SystemError) && (ackTimer != null) && (ackTimer.command instanceof Commands.LabelsRequest)) {
                  dscServer = false;
                } else if (event == null) {
                  UserLog.writeDebug("Null event in packet '" + decrypted + "' 0x" + Util.getHexString(decrypted.getBytes()) + " length=" + decrypted.length() + " ignored.");
                  // Skips to the next line; the pending acknowledgement timer keeps running.
                  continue; //skip this packet, it is invalid
                } else {
                  handleEvent(event);
                }
                boolean okToClear = false;
                // Only the current command's acknowledgement, or a system error numbered 15 or
                // more while a command is pending, frees the queue for the next command.
                if (event instanceof Events.CommandAcknowledge) {
                  int acked = ((Events.CommandAcknowledge) event).getAcknowledgedCommand();
                  if ((ackTimer != null) && (ackTimer.acknowledges(acked))) okToClear = true;
                } else if ((event instanceof Events.SystemError) && (ackTimer != null) && (((Events.SystemError) event).getSystemErrorNumber() >= 15))
                  okToClear = true;
                else if (event instanceof Events.SoftwareVersion) {
                  // Both flags come from the version text, e.g. data containing both "DscServer"
                  // and "Java" sets both true.
                  dscServer = event.getData().contains("DscServer");
                  javaDscServer = event.getData().contains("Java");
                  Util.Log.i(LogClass, event.toMessage());
                } else if (event instanceof Events.LoginResponse) {
                  processLoginResponse((Events.LoginResponse) event);
                } else if ((event instanceof Events.BadChecksumEvent) && !loggedIn) {
                  // Before login, a frame with a bad checksum prompts a login attempt using the
                  // subclass password; after login such frames only reach handleEvent.
                  transmit(new Commands.NetworkLogin(Connect2DS.this.handleSupplyPassword()), RetryLimit); // first login attempt
                }
                if (okToClear) commandComplete();
              }
            }
          }
        }
      } catch (Exception e) {
        UserLog.writeLog("Envisalink - read thread exception", e);
        // e.g. a connection reset; caught here to stop the loop
        if (isManaging()) {
          // A security failure, likely from decrypting with the client key, gets a message
          // pointing at the registration with this host.
          if (e instanceof GeneralSecurityException) {
            disconnect(new Exception("Security Exception - this client is improperly registered with " + getSocket().getInetAddress() + ".  Remove the client from the server registry and retry.", e));
          } else {
            disconnect(e);
          }
        }
      }
      // Still managing here only after end of stream or a manager switch race, since the exception
      // path has already disconnected and cleared socketManager.
      if (isManaging()) {
        UserLog.writeLog("Envisalink - Unexpected read thread shutdown on " + getSocket(), UserLog.Type.error);
        disconnect(new Exception("Remote " + getSocket() + " disconnected"));
      } else {
        Util.Log.i(LogClass, "Read thread shutdown compete for " + getSocket());
      }
    }

    /**
     * Runs while the receive loop holds the queue lock, and also locks this manager.
     */
    private synchronized void processLoginResponse(Events.LoginResponse event) {
      switch (event.getLoginState()) {
        case success: {
          socketManager.loggedIn = true;
          secured = true;
          // Cancels the login command's timer and sends whatever was queued meanwhile.
          commandComplete();
          // First poll after 2 minutes and then every 2 minutes; each poll goes through the queue,
          // so it waits behind any pending command.
          poller = new Timer("Connection Poller");
          poller.schedule(new TimerTask() {
            @Override
            public void run() {
              if (isManaging()) send(new Commands.Poll()); // Send out a Poll to ensure the connection is alive
            }
          }, PollInterval, PollInterval);
          // The connect callback fires only after login success, not when the socket opens.
          handleConnect(socketManager.dstName + ":" + socketManager.dstPort);
          break;
        }
        case fail: {
          disconnect(new Exception("Login failed (invalid password)"));
          break;
        }
        case timeout: {
          disconnect(new Exception("Login timeout"));
          break;
        }
        case pending: {
          // The server asks for the password again, so it is fetched from the subclass on every
          // prompt.
          transmit(new Commands.NetworkLogin(Connect2DS.this.handleSupplyPassword()), RetryLimit);
          break;
        }
        case clientKey:
        case clientKeyNew: {
          // Frames both ways keep to plain text and the server public key until login success,
          // which starts the client key.
          if (Connect2DS.this.handleKeyRelease(getTargetName())) {
            transmit(new Commands.PublicKey(Secrets.getKeyString(Connect2DS.this.clientKey)), RetryLimit);
          } else {
            disconnect(new Exception("Client is not registered to this server"));
          }
          break;
        }
        case identify:
        case restricted: {
          handleIdentify(event);
          break;
        }
        default:
          break;
      }
    }

    /**
     * A frame is content plus a two-digit checksum. After login to a server that sent its public
     * key it is encrypted with the client key; before login it uses the server public key once
     * known, otherwise it is sent plain. Any failure disconnects.
     */
    private void transmit(Commands.Command command, int retries) {
      synchronized (transmitQueue) {
        try {
          if (!isManaging())
            throw new Exception("Not managing socket, cannot transmit");
          Util.Log.i(LogClass, "Transmitting: \"" + command + "\"");
          String message = command.getContent();
          message += Packet.checksum(message);
          if (loggedIn && (clientKey != null) && (serverPublicKey != null)) {
            message = Secrets.encrypt(message, clientKey);
          } else if (serverPublicKey != null) {
            message = Secrets.encrypt(message, serverPublicKey);
          }
          byte[] raw = message.getBytes();
          // Copies the encoded frame and appends CR (13) and LF (10) as the line end the server
          // expects.
          byte[] toSend = new byte[raw.length + 2];
          for (int i = 0; i < raw.length; i++) {
            toSend[i] = raw[i];
          }
          toSend[raw.length] = 13;
          toSend[raw.length + 1] = 10;
          getSocket().getOutputStream().write(toSend);
          getSocket().getOutputStream().flush();
          // The acknowledgement wait starts only after a successful flush; a failed write goes to
          // the catch and disconnects without a timer.
          ackTimer = new AckTimer(command, retries);
          handleSent(command);
        }
        catch (Exception e) {
          Util.Log.e(LogClass, "Error transmitting " + command, e);
          UserLog.writeLog("Envisalink - error transmitting", e);
          disconnect(e);
        }
      }
    }

    /**
     * Runs on the closer pool under the socketRef lock. manage holds that lock for the whole
     * connection, so the close runs after the receive loop has returned. A connected socket is
     * closed at once, which ends a read the receive loop waits in.
     */
    public void close() {
      Socket socket = getSocket();
      if (socket == null) return; //exit if no connection to close
      if (socket.isConnected()) Util.close(socket);
      closer.execute(new Runnable() {
        @Override
        public void run() {
          synchronized (socketRef) {
            if (socketRef.get() != null) {
              try {
                if (ackTimer != null) ackTimer.cancel(); // cancel acknowledgement timer
                if (poller != null) poller.cancel(); // cancel connection poller
                Util.close(getSocket());
                UserLog.writeLog("Envisalink - closed " + getSocket());
              } catch (Exception e) {
                UserLog.writeLog("Envisalink - exception closing socket " + getSocket(), e);
              } finally {
                // Cleared in finally so the reference is emptied even when cancelling or closing
                // throws.
                socketRef.set(null);
              }
            }
          }
        }

      });
    }

    public void manage() {
      // A manager whose socket is already set does not open a second one.
      if (getSocket() == null) {
        closer.execute(new Runnable() {
          @Override
          public void run() {
            synchronized (socketRef) {
              // Drops any timer from before, so the first send on this connection is not held
              // back.
              ackTimer = null;
              if (getSocket() == null) {
                long start = System.currentTimeMillis();
                try {
                  socketRef.set(new Socket());
                  getSocket().setKeepAlive(true);
                  getSocket().setSoTimeout(PollInterval * 2); // shuts down reads if no data over twice the server's PollInterval
                  getSocket().setTcpNoDelay(true);          // TX data packets as soon as possible
                  getSocket().connect(new InetSocketAddress(dstName, dstPort), ConnectTimeout);
                  UserLog.writeLog("Envisalink - connected");
                  manageReceiver();
                } catch (Exception e) {
                  UserLog.writeLog("Envisalink - connect Exception", e);
                  // Clearing ownership here lets a new connect start while this task still waits
                  // out the timeout.
                  if (isManaging()) {
                    socketManager = null;
                  }
                  // wait out the rest of the connect timeout before reporting the failure
                  if (System.currentTimeMillis() - start < ConnectTimeout) {
                    try {
                      // A failed connect is reported no sooner than ConnectTimeout, e.g. a refusal
                      // after 200 ms sleeps 9800 ms first.
                      Thread.sleep(ConnectTimeout - (System.currentTimeMillis() - start));
                    } catch (InterruptedException ignored) {
                    }
                  }
                  // With socketManager already cleared, disconnect only logs and calls
                  // handleDisconnect.
                  disconnect(e);
                } finally {
                  // The close task queued here blocks on socketRef until this task returns, then
                  // clears the socket.
                  close();
                }
              }
            }
          }
        });
      }
    }

    /**
     * FIFO queue: the head is sent at once only when no command awaits acknowledgement; otherwise
     * commandComplete sends it later.
     */
    public void send(Commands.Command command) {
      synchronized (transmitQueue) {
        transmitQueue.add(command);
        if (ackTimer == null)
          transmit(transmitQueue.remove(0), RetryLimit); // get next message to send from the queue
      }
    }
  }

  /**
   * Public Methods
   */

  public String getTargetName() {
    return ((socketManager == null) ? "Not Connected" : (socketManager.dstName + ":" + socketManager.dstPort));
  }

  /**
   * Does nothing while a manager exists, even for a different host; reconnect closes the current
   * one first.
   */
  public synchronized void connect(String remote, int port) {
    if (socketManager == null) {
      UserLog.writeLog("Envisalink - connecting to " + remote + ":" + port);
      serverPublicKey = null; // a server sends its key anew on each connection
      socketManager = new SocketManager(remote, port);
      socketManager.manage();
    }
  }

  public void disconnect() {
    disconnect(null);
  }

  /**
   * Clears the pending timer before closing, logs, detaches the manager, then always calls
   * handleDisconnect, even when nothing was connected.
   */
  public void disconnect(Exception e) {
    SocketManager manager = socketManager;
    SocketManager.AckTimer pending = (manager == null) ? null : manager.ackTimer;
    if (pending != null) pending.timer.cancel(); // close no longer finds it, so its thread ends here
    if (manager != null) manager.ackTimer = null; // prevents an AckTimeoutException
    if (e == null)
      UserLog.writeLog("Envisalink - disconnecting");
    else
      UserLog.writeLog("Envisalink - disconnecting", e);
    closeSocket();
    if (e == null)
      UserLog.writeLog("Envisalink - disconnected");
    else
      UserLog.writeWarning("Envisalink - unsolicited disconnect", e);
    handleDisconnect(e);
  }

  /**
   * True only after login success; isConnecting covers the time between connect and login.
   */
  public boolean isConnected() {
    return ((socketManager != null) && (socketManager.loggedIn));
  }

  public boolean isConnecting() {
    return ((socketManager != null) && (!socketManager.loggedIn));
  }

  public boolean isRemoteSecure() {
    return (serverPublicKey != null);
  }

  public void reconnect(String remote, int port) { // public method
    if (socketManager != null) {
      closeSocket();
    }
    connect(remote, port);
  }

  public abstract boolean isAllowRestricted();

  /**
   * Commands are only queued when logged in; otherwise the call disconnects, which reports the
   * exception through handleDisconnect.
   */
  public void send(final Commands.Command command) {
    UserLog.writeDebug("Connect2DS sending: "+command);
    if (isConnected()) {
      sender.execute(new Runnable() {
        @Override
        public void run() {
          // The manager may have changed or logged out between submission and running, so it is
          // read and checked again.
          SocketManager manager = socketManager; //bind
          if (manager != null && manager.loggedIn) { //stop if we are shutdown
            manager.send(command); //send the command
          }
        }
      });
    } else {
      disconnect(new Exception("Send error - not connected"));
    }
  }
}
