package mpp.dsc.library;

import java.net.Socket;
import java.security.KeyPair;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import mpp.dsc.Commands;
import mpp.dsc.Events;
import mpp.dsc.Packet;
import mpp.library.Secrets;
import mpp.library.UserLog;
import mpp.library.Util;

/**
 * Maintain DSC fanout client interface.
 *
 * @see Events for the supported DSC events.
 */
public abstract class FanoutClient {
  static String LogClass = Util.getLogClass(FanoutClient.class);

  /**
   * This class provides a fanout client for handling network socket connections via TCP.
   */
  static class TcpClient extends FanoutClient {
    String received;
    boolean loggedIn = false;
    private ScheduledExecutorService executor =
        Executors.newScheduledThreadPool(5, new ThreadFactory() {
          @Override
          public Thread newThread(Runnable r) {
            return new Thread(r, LogClass + ": " + name);
          }
        });
    // One writer per client keeps its frames in the order they are transmitted.
    private ExecutorService writer = Executors.newSingleThreadExecutor();
    private Socket socket;

    /**
     * Create and queue the socket for reading and processing.
     *
     * @param fanout is the parent fanout server.
     * @param socket is the client connection to use.
     * @param keyPair is public-private key pair (null if no encryption).
     */
    TcpClient(final FanoutServer fanout, final Socket socket, final KeyPair keyPair) {
      super(fanout, socket.getInetAddress().toString(), keyPair);
      this.socket = socket;

      if (!executor.isShutdown()) {
        executor.execute(
            new Runnable() {
              public void run() {
                TcpClient.this.run();
              }
            });
      }
      // Respond with the server's public key, or pending if there is no key pair
      transmit(
          keyPair == null
              ? Events.LoginResponse.createInstance(Events.LoginResponse.State.pending)
              : Events.LoginResponse.createInstance(
              fanout.restricted ? Events.LoginResponse.State.restricted : Events.LoginResponse.State.identify,
              Secrets.getKeyString(keyPair.getPublic())));
    }

    private void run() {
      try {
        while (isConnected()) {
          StringBuffer buffer = new StringBuffer();
          final Commands.Command command;
          int read;

          while (isConnected()) {
            read = socket.getInputStream().read();
            if (read == -1) {
              buffer = null;
              break;
            } else if (read == '\r') {
              continue;
            } else if (read == '\n') {
              break;
            }
            buffer.append((char) read);
          }
          if (buffer == null) {
            Util.Log.i(LogClass, "Socket input stream EOF for " + socket);
            break;
          }
          received = buffer.toString();
          if (loggedIn && clientKey != null) {
            received = Secrets.decrypt(received, clientKey);
          } else if (serverKey != null) {
            received = Secrets.decrypt(received, serverKey.getPrivate());
          }
          command = new Packet(received).getCommandInstance();
          if (!loggedIn
              && !(command instanceof Commands.NetworkLogin
                  || command instanceof Commands.Identity
                  || command instanceof Commands.PublicKey)) {
            Util.Log.w(LogClass, "Client " + this + " sent a command before logging in: " + command);
            continue;
          }
          if (!executor.isShutdown()) {
            executor.execute(
                new Runnable() {
                  public void run() {
                    handleCommand(command);
                  }
                });
          } else {
            Util.Log.i(LogClass, "Client " + this + " is shut down");
            break;
          }
        }
      } catch (Exception e) {
        if (fanoutServer.isClient(this)) {
          Util.Log.w(LogClass, "Read thread exception for " + socket, e);
        }
      } finally {
        Util.Log.i(LogClass, "Read thread shutdown compete, removing " + socket);
        fanoutServer.removeClient(this);
      }
    }

    @Override
    protected void doDisconnect() {
      Util.close(socket);

      if (!executor.isShutdown()) {
        executor.shutdown();
      }
      writer.shutdown();
    }

    @Override
    protected String getId() {
      return socket.getInetAddress().getHostName();
    }

    @Override
    protected void handleClientKey(final String clientKey) {
      if (serverKey == null || clientIdentity == null) {
        fanoutServer.removeClient(this);
        return;
      }
      Util.Log.i(LogClass, "Client " + clientIdentity + " is providing it's key");
      boolean accepted = false;
      try {
        TcpClient.this.clientKey = Secrets.getAesSecretKey(clientKey);

        transmit(
            Events.CommandAcknowledge.createInstance(Commands.getCommand(Commands.PublicKey.class)));
        transmit(Events.LoginResponse.createInstance(Events.LoginResponse.State.pending));

        accepted = fanoutServer.acceptClient(this, clientIdentity, clientKey, getId());
      } catch (Exception e) {
        Util.Log.w(LogClass, "Exception converting client key", e);
      } finally {
        // An accepted client stays to log in, as pending tells it.
        if (!accepted) {
          fanoutServer.removeClient(this);
        }
      }
    }

    @Override
    protected void handleLogin(final Commands.NetworkLogin login) {
      if (serverKey != null && clientKey == null) {
        return;
      }
      if (fanoutServer.supplyPassword().equals(login.getPassword())) {
        loggedIn = true;
        Util.Log.i(LogClass, "Client " + name + " is logged in");
        transmit(Events.LoginResponse.createInstance(Events.LoginResponse.State.success));
      } else {
        // Time to disconnect the client
        loggedIn = false;
        UserLog.writeLog("Client " + name + " provided an invalid password");
        transmit(Events.LoginResponse.createInstance(Events.LoginResponse.State.fail));
        // Remove the client after a delay
        executor.schedule(new Runnable() {
          @Override
          public void run() {
            fanoutServer.removeClient(TcpClient.this);
          }
        }, 10, TimeUnit.SECONDS);
      }
    }

    @Override
    protected boolean isConnected() {
      return socket.isConnected();
    }

    @Override
    protected void notifyConnected() {
    }

    @Override
    public String toString() {
      return (clientKey == null ? "" : "*")
          + (clientIdentity == null ? "" : clientIdentity + " ")
          + (socket == null ? "Unknown" : socket.getInetAddress() + ":" + socket.getPort());
    }

    @Override
    protected void transmit(final Events.Event event) {
      if (event == null) {
        return;
      }

      // Encrypt as the read side decrypts: once logged in with a client key.
      final Secrets.AesSecretKey key =
          !(event instanceof Events.LoginResponse) && loggedIn ? clientKey : null;
      // Run socket writes in the writer so callers don't wait on the network.
      try {
        if (!writer.isShutdown()) {
          writer.execute(new Runnable() {
            @Override
            public void run() {
              try {
                String contents = event.getContent();

                contents = contents + Packet.checksum(contents);

                byte[] outgoing;
                outgoing =
                    (key != null
                        ? Secrets.encrypt(contents, key)
                        : contents)
                        .getBytes();
                byte[] sendBytes = new byte[outgoing.length + 2];

                System.arraycopy(outgoing, 0, sendBytes, 0, outgoing.length);
                sendBytes[outgoing.length] = '\r';
                sendBytes[outgoing.length + 1] = '\n';
                socket.getOutputStream().write(sendBytes);
                socket.getOutputStream().flush();
              } catch (Throwable e) {
                Util.Log.w(LogClass, "Send error for client " + socket, e);
                fanoutServer.removeClient(TcpClient.this);
              }
            }
          });
        }
      } catch (RejectedExecutionException e) {
        // The executor may be terminated on shutdown..this is not a problem.
      }
    }
  }
  protected String name;
  protected KeyPair serverKey;
  protected Secrets.AesSecretKey clientKey = null;
  protected String clientIdentity = null;
  protected FanoutServer fanoutServer;

  protected FanoutClient(
      final FanoutServer fanoutServer, final String name, final KeyPair serverKey) {
    this.fanoutServer = fanoutServer;
    this.serverKey = serverKey;
    this.name = name;
  }

  private void handleIdentity(final String identity) {
    if (serverKey == null) {
      fanoutServer.removeClient(this);
    } else {
      Util.Log.i(LogClass, "Client " + identity + " is attempting to connect");
      clientIdentity = identity;

      Events.LoginResponse.State state;

      // Look up the key of a known client identity
      clientKey = fanoutServer.verifyIdentity(identity);
      if (clientKey != null) {
        // The server already knows the client's key
        state = Events.LoginResponse.State.pending;
      } else {
        // The server doesn't know this client
        send(
            Events.CommandAcknowledge.createInstance(Commands.getCommand(Commands.Identity.class)));
        state = Events.LoginResponse.State.clientKeyNew;
      }
      send(Events.LoginResponse.createInstance(state));
    }
  }

  private void handleOperatingProperties(final Commands.OperatingProperties properties) {
    fanoutServer.onOperatingProperties(properties.getData());
  }

  private void handleOperatingPropertiesRequest() {
    send(Events.newEventInstance(Events.OperatingPropertiesResponse.class,
        fanoutServer.onOperatingPropertiesRequest()));
  }

  /**
   * Inform the fanout client to disconnect.
   */
  public void disconnect() {
    doDisconnect();
  }

  /** Disconnect the client. */
  protected abstract void doDisconnect();

  protected abstract String getId();

  protected String getName() {
    return name;
  }

  /**
   * Handle the key provided by a client that has identified itself through handleIdentity().
   *
   * @param clientKey is the key provided by the client.
   */
  protected abstract void handleClientKey(String clientKey);

  /**
   * Handle all network connection commands to this server.
   *
   * @param command is the DSC command to handle.
   */
  final void handleCommand(final Commands.Command command) {
    Util.Log.v(LogClass, "Client " + name + " Received " + command);
    if (!fanoutServer.isClient(this) || !isConnected() || !command.isValid()) {
      // Drop commands received after the client has been invalidated
      return;
    }

    // Respond that the command was received
    send(
        Events.CommandAcknowledge.createInstance(
            command.getCommand()));

    if (command instanceof Commands.NetworkLogin) {
      handleLogin((Commands.NetworkLogin) command);
    } else if (command instanceof Commands.Identity) {
      handleIdentity(((Commands.Identity) command).getIdentity());
    } else if (command instanceof Commands.PublicKey) {
      handleClientKey(((Commands.PublicKey) command).getPublicKey());
    } else if (command instanceof Commands.StatusRequest) {
      send(fanoutServer.getCachedEvents());
    } else if (command instanceof Commands.RequestLog) {
      fanoutServer.sendLog(this, ((Commands.RequestLog) command).getMaxRecords());
    } else if (command instanceof Commands.LabelsRequest) {
      send(fanoutServer.getLabelEvents());
    } else if (command instanceof Commands.TimeStampControl) {
      // Ignore
    } else if (command instanceof Commands.TimeBroadcastControl) {
      // Ignore
    } else if (command instanceof Commands.Poll) {
      // Ignore
    } else if (command instanceof Commands.SetDateAndTime) {
      // Ignore
    } else if (command instanceof Commands.DumpZoneTimers) {
      send(fanoutServer.getZoneRestores());
    } else if (command instanceof Commands.OperatingProperties) {
      handleOperatingProperties((Commands.OperatingProperties) command);
    } else if (command instanceof Commands.OperatingPropertiesRequest) {
      handleOperatingPropertiesRequest();
    } else if (fanoutServer.isConnected()) {
      // Server is logged on to the DSC - these must be passed through
      fanoutServer.sendCommand(command);
    }
  }

  /**
   * Handle a DSC network login command from the client.
   *
   * @param command is the login command.
   */
  protected abstract void handleLogin(Commands.NetworkLogin command);

  protected abstract boolean isConnected();

  protected abstract void notifyConnected();

  public final void send(final Events.Event event) {
    if (event != null) {
      transmit(event);
    }
  }

  protected final void send(final Events.Event[] events) {
    for (Events.Event event : events) {
      if (event != null) {
        send(event);
      }
    }
  }

  protected abstract void transmit(Events.Event event);

  public void updateKey(String clientKey) {
    this.clientKey = Secrets.getAesSecretKey(clientKey);
  }
}
