/*
 * Finds and announces devices over UDP multicast using a small text protocol. Searcher sends one
 * WM-DISCOVER request to a multicast group and, for twenty seconds, hands the address parsed from
 * each WM-NOTIFY reply to its listeners. Advertiser joins the same group on a given interface and
 * answers each discovery request that names its service with a WM-NOTIFY carrying its own address.
 * Searcher keeps its state in static fields, so only one search runs at a time in the process. An
 * Advertiser answers only between start() and stop(), and restarts its listener after a failure.
 * The enums name the device types, states and extras keys used with these devices.
 */
package mpp.library;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Devices utilities.
 */
public class DeviceUtil
{
  /**
   * The constant BRIDGE.
   */
  public static final String BRIDGE = "BRIDGE";
  /**
   * The constant IMAGE.
   */
  public static final String IMAGE = "IMAGE";
  /**
   * The constant Copyright.
   */
  public static final String Copyright = "Copyright " + "(c) 2021. Copyright for Examplesoft, all rights reserved.";
  private static String ServiceName = "mpp.MppDevices";

  /**
   * The type Searcher.
   */
  public static class Searcher
  {
    /**
     * Format template whose %s is the service name. The trailing * follows it, so the default name
     * gives the line "services:mpp.MppDevices*", which contains the "services:mpp.MppDevices" text
     * that Advertiser.listen checks for.
     */
    private static final String SearchMessage = "TYPE: WM-DISCOVER\r\nVERSION: 1.0\r\n" +
            "\r\n" +
            "services:%s*\r\n" +
            "\r\n";
    private static final String LogClass = Util.getLogClass(Searcher.class);
    /**
     * Multicast group and port that the discovery request goes to; Advertiser listens on the same
     * pair.
     */
    private static String SsdpAddress = "239.255.255.250";
    private static int SsdpPort = 1900;
    /**
     * A single thread, so each search's socket setup and send run one after another.
     */
    private static ExecutorService searchExecutor = Executors.newSingleThreadExecutor((Runnable r) -> new Thread(r, Searcher.class.getSimpleName() + " searcher"));
    /**
     * Shared by the listener loops, the report tasks and the twenty-second timers, so parsing and
     * callbacks never block a receive loop.
     */
    private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(5, new ThreadFactory()
    {
      @Override
      public Thread newThread(Runnable r)
      {
        return new Thread(r, Searcher.class.getSimpleName() + " searchTimer");
      }
    });
    /**
     * Non-null only while a search is active. search() checks it to refuse overlapping searches,
     * and it is cleared through isActiveMarkDone.
     */
    private static SearchListener searchListener = null;

    private static String getLocation(String content)
    {
      try
      {
        // When the header is absent, indexOf gives -1 and substring throws. The catch below logs
        // that and the method returns null.
        String rc = content.substring(content.indexOf("LOCATION:")).trim();
        if (rc.contains("\r"))
        {
          rc = rc.substring(0, rc.indexOf('\r')).trim();
        }
        while (rc.endsWith("/"))
        {
          rc = rc.substring(0, rc.length() - 1);
        }

        // Trim the url further to get only the IP
        if (rc.contains("/"))
        {
          rc = rc.substring(rc.lastIndexOf('/') + 1);
        }

        if (rc.length() > 0)
        {
          return rc;
        }

        throw new IOException("Invalid location in " + content);
      }
      catch (Throwable ex)
      {
        Util.Log.w(LogClass, "Ignoring " + content, ex);
      }

      return null;
    }

    /**
     * Synchronized on the class like search(), so only one of the complete and failed callbacks
     * can claim a given search.
     */
    private static synchronized boolean isActiveMarkDone(SearchListener testListener)
    {
      if (searchListener == testListener)
      {
        searchListener = null;
        return true;
      }

      return false;
    }

    private static void listen(MulticastSocket socket, Listener listener)
    {
      try
      {
        Util.Log.i(LogClass, "Listening...");

        while (!socket.isClosed())
        {
          // A fresh 1600-byte buffer for each packet; any datagram longer than that is cut to the
          // buffer size.
          byte[] bbuf = new byte[1600];
          DatagramPacket packet = new DatagramPacket(bbuf, bbuf.length);
          socket.receive(packet);
          String content = new String(bbuf, 0, packet.getLength());
          // Only notify replies are reported. Other traffic on the group, including other
          // discovery requests, is logged and skipped.
          if (content.contains("WM-NOTIFY"))
          {
            Util.Log.i(LogClass, "Received: " + content + " from " + packet.getSocketAddress());
            report(content, listener);
          }
          else
          {
            Util.Log.v(LogClass, "Ignoring " + content + " from " + packet.getSocketAddress());
          }
        }
      }
      catch (Exception ex)
      {
        // The timer closes the socket to end a search, so receive() throwing here is the normal
        // way out of the loop.
        Util.Log.i(LogClass, "Listening " + ex.toString());
      }
      finally
      {
        if (!socket.isClosed())
        {
          socket.close();
        }
      }
    }

    private static void report(final String content, final Listener listener)
    {
      executor.execute(new Runnable()
      {
        @Override
        public void run()
        {
          // Runs on the pool, so a slow or failing listener.onFound cannot stall the receive loop;
          // its exceptions are written to the user log.
          String location = getLocation(content);
          if (location == null)
          {
            UserLog.writeLog("Invalid content " + content + " ignoring...");
          }
          else
          {
            try
            {
              listener.onFound(location);
            }
            catch (Exception ex)
            {
              UserLog.writeLog("Error contacting " + location, ex);
            }
          }
        }
      });
    }

    /**
     * Starts a search for available devices and reports back the response
     * to the provided listener.
     *
     * @param listener Device listener that gets notified when a device has been located.
     */
    public static void search(final Listener listener)
    {
      search(listener, ServiceName);
    }

    /**
     * Starts a search for devices and reports back the response
     * to the provided listener.
     *
     * @param listener     Device listener that gets notified when a device has been located.
     * @param serviceUniqueIdentifier the label identifying what devices to search for
     */
    public static void search(final Listener listener, final String serviceUniqueIdentifier)
    {
      synchronized (Searcher.class)
      {
        // While a search is running, this call does nothing and the given listener never receives
        // any callback.
        if (searchListener == null)
        {
          final SearchListener current = searchListener = new SearchListener();
          current.addListener(listener);

          searchExecutor.execute(new Runnable()
          {
            @Override
            public void run()
            {
              MulticastSocket socket = null;
              try
              {
                socket = new MulticastSocket();
                socket.setBroadcast(true);
                socket.setReuseAddress(true);
                socket.setTimeToLive(32);

                // Fire of a listener and then send the packets
                final MulticastSocket fsocket = socket;
                // The listener starts before the request is sent, so that replies arriving at once
                // are not missed.
                Future<?> listenerTask = executor.submit(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    listen(fsocket, current);
                  }
                });

                // Ends the search after twenty seconds. Closing the socket makes the blocked
                // receive() throw, and onSearchComplete reports only if the search is still
                // active.
                executor.schedule(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    fsocket.close();
                    listenerTask.cancel(true);
                    current.onSearchComplete();
                  }
                }, 20, TimeUnit.SECONDS);

                byte[] bytes = String.format(SearchMessage, serviceUniqueIdentifier).getBytes();
                DatagramPacket packet = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(SsdpAddress), SsdpPort);
                try
                {
                  socket.send(packet);
                }
                catch (IOException e)
                {
                  // If the send fails, onSearchFailed clears the active search. The timer already
                  // scheduled then finds it inactive and sends no completion.
                  Util.Log.e(LogClass, "Error sending search message", e);
                  socket.close();
                  current.onSearchFailed(e);
                }
              }
              catch (IOException e)
              {
                Util.Log.e(LogClass, "Error starting search ", e);
                current.onSearchFailed(e);
              }
            }
          });
        }
      }
    }

    private static class SearchListener implements Listener
    {
      private HashSet<Listener> listeners = new HashSet<Listener>();

      /**
       * Copies the set under the lock so callbacks run without holding it while a listener is
       * added.
       */
      private synchronized Listener[] getListeners()
      {
        return listeners.toArray(new Listener[listeners.size()]);
      }

      /**
       * Add a search listener
       *
       * @param listener the listener to notify
       */
      public synchronized void addListener(Listener listener)
      {
        listeners.add(listener);
      }

      @Override
      public void onFound(String location)
      {
        // Results that arrive after the search has completed or failed are dropped.
        if (searchListener == this)
        {
          for (Listener listener : getListeners())
          {
            listener.onFound(location);
          }
        }
      }

      @Override
      public void onSearchComplete()
      {
        if (isActiveMarkDone(this))
        {
          for (Listener listener : getListeners())
          {
            listener.onSearchComplete();
          }
        }
      }

      @Override
      public void onSearchFailed(Exception e)
      {
        if (isActiveMarkDone(this))
        {
          for (Listener listener : getListeners())
          {
            listener.onSearchFailed(e);
          }
        }

        isActiveMarkDone(this);
      }
    }

    /**
     * Listener used to report searching for devices.
     */
    public interface Listener
    {
      /**
       * On found.
       *
       * @param location the location
       */
      void onFound(String location);

      /**
       * On search complete.
       */
      void onSearchComplete();

      /**
       * On search failed.
       *
       * @param e the e
       */
      void onSearchFailed(Exception e);
    }
  }

  /**
   * The type Advertiser.
   */
  public static class Advertiser
  {
    private final static String UpnpAddress = "239.255.255.250";
    private final static int UpnpPort = 1900;
    private final String LogClass = Util.getLogClass(Advertiser.class);
    private ScheduledExecutorService executor;
    private MulticastSocket socket = null;
    private InetAddress ina;
    private String serviceName = null;
    private String ipAddress;

    /**
     * Instantiates a new Advertiser.
     *
     * @param ipAddress the ip address to advertise
     */
    public Advertiser(String ipAddress)
    {
      this(ipAddress, ServiceName);
    }

    /**
     * Instantiates a new Advertiser.
     *
     * @param ipAddress the ip address to advertise
     * @param serviceName the service name
     */
    public Advertiser(final String ipAddress, final String serviceName)
    {
      this.ipAddress = ipAddress;
      this.serviceName = serviceName;
    }

    /**
     * Created lazily because stop() shuts the executor down and clears it. The next use makes a
     * new one. A restart still waiting when it shuts down is dropped.
     */
    private ScheduledExecutorService getExecutor()
    {
      if (executor == null)
      {
        executor = Executors.newScheduledThreadPool(5, new ThreadFactory()
        {
          @Override
          public Thread newThread(Runnable r)
          {
            return new Thread(r, Advertiser.class.getSimpleName());
          }
        });
        ((ScheduledThreadPoolExecutor) executor).setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
      }
      return executor;
    }

    private String getUpnpResponse()
    {
      String ipAddress = getIpAddress();
      if (ipAddress != null)
      {
        return "TYPE: WM-NOTIFY\r\nVERSION: 1.0\r\n" +
                "\r\n" +
                "SERVICE: " + serviceName + ":1.0\r\n" +
                "LOCATION: http://" + ipAddress + "/\r\n" +
                "\r\n";
      }

      return null;
    }

    private void listen(MulticastSocket socket) throws IOException
    {
      try
      {
        while (!socket.isClosed())
        {
          byte[] bbuf = new byte[1600];
          DatagramPacket packet = new DatagramPacket(bbuf, bbuf.length, ina, UpnpPort);
          socket.receive(packet);
          String rc = new String(bbuf, 0, packet.getLength());
          if (rc.contains("WM-DISCOVER"))
          {
            // A substring test, so a request naming a longer service that begins with this name
            // also matches.
            if (!rc.contains("services:" + serviceName))
            {
              logIgnored(rc, packet.getSocketAddress());
            }
            else
            {
              Util.Log.v(LogClass, "RECEIVED " + (rc.contains("\r\n") ? rc.substring(0, rc.indexOf("\r\n")) : rc) + " from " + packet.getSocketAddress());
              // The reply goes by unicast to the sender's socket address, through the executor, so
              // the receive loop keeps running.
              sendSearchResponse(socket, packet.getSocketAddress());
            }
          }
          else if (rc.contains("M-SEARCH"))
          {
            Util.Log.v(LogClass, "Received M-SEARCH from " + packet.getSocketAddress() + "\n[" + rc + "]");
          }
          else
          {
            logIgnored(rc, packet.getSocketAddress());
          }
        }
      }
      finally
      {
        // When stop() has already closed the socket, this skips leaving the group a second time.
        if (!socket.isClosed())
        {
          socket.leaveGroup(ina);
          socket.close();
        }
      }
    }

    // Logs the first line of an ignored message
    private void logIgnored(String rc, SocketAddress socketAddress)
    {
      String content = rc.contains("\r\n") ? rc.substring(0, rc.indexOf("\r\n")) : rc;
      Util.Log.v(LogClass, "ignoring " + content + " from " + socketAddress);
    }

    private void sendSearchResponse(final MulticastSocket socket, final SocketAddress address)
    {
      getExecutor().execute(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            String send = getUpnpResponse();
            if (send != null)
            {
              byte[] sbuf = send.getBytes();
              DatagramPacket spacket = new DatagramPacket(sbuf, sbuf.length, address);
              // Sends through the listening socket, so the reply leaves from the group port on the
              // chosen interface.
              Util.Log.i(LogClass, "SENDING response for " + getIpAddress() + " to " + address.toString());
              socket.send(spacket);
              Util.Log.v(LogClass, "Sent search response: " + send);
            }
          }
          catch (Throwable t)
          {
            Util.Log.e(LogClass, "sendSearchResponse", t);
          }
        }
      });
    }

    /**
     * Gets ip address.
     *
     * @return the ip address
     */
    public String getIpAddress()
    {
      return ipAddress;
    }

    /**
     * Starts listening for search requests.
     */
    public void start()
    {
      getExecutor().execute(new Runnable()
      {
        @Override
        public void run()
        {
          MulticastSocket socket = null;
          try
          {
            UserLog.writeLog("Starting UpnpServer...");
            // Resolved on each run, because the field is also used by listen and stop.
            Advertiser.this.ina = InetAddress.getByName(UpnpAddress);
            // An open socket is reused; otherwise a new one is bound to the group port, tied to
            // the interface of ipAddress and joined to the group.
            if (Advertiser.this.socket == null || Advertiser.this.socket.isClosed())
            {
              socket = new MulticastSocket(UpnpPort);
              Advertiser.this.socket = socket;
              socket.setInterface(InetAddress.getByName(getIpAddress()));
              socket.setBroadcast(true);
              socket.setTimeToLive(32);
              socket.setReuseAddress(true);
              socket.joinGroup(ina);
            }

            Util.Log.i(LogClass, "listening for SEARCH...");
            listen(Advertiser.this.socket);
            Util.Log.i(LogClass, "listener done");
          }
          catch (Throwable e)
          {
            // Comparing the field with the local socket decides ownership. After stop() clears the
            // field, a run that opened its own socket sees a mismatch, so its failure is not
            // logged and it does not reschedule itself.
            if (Advertiser.this.socket == socket)
            {
              UserLog.writeLog("UpnpServer Listener failed", e);
            }
          }
          finally
          {
            if (Advertiser.this.socket == socket)
            {
              // stop() discards the executor, so getExecutor() creates a new one to run this task
              // again after a pause.
              stop();
              getExecutor().schedule(this, 5, TimeUnit.SECONDS);
            }
          }
        }
      });
    }

    /**
     * Stops listening for search requests.
     */
    public void stop()
    {
      // The field is read and cleared first, so a running start task sees the mismatch and does
      // not restart.
      MulticastSocket socket = this.socket;
      this.socket = null;
      if (executor != null)
      {
        // shutdown lets submitted work finish. Because of the policy set in getExecutor, a pending
        // delayed restart is discarded.
        executor.shutdown();
      }
      executor = null;
      if (socket != null && !socket.isClosed())
      {
        try
        {
          // A failure to leave the group is only logged, and the socket is still closed.
          socket.leaveGroup(ina);
        }
        catch (IOException e)
        {
          Util.Log.w(LogClass, "stop " + socket, e);
        }
        socket.close();
        UserLog.writeLog("Stopped UpnpServer");
      }
    }
  }

  /**
   * Extras key.
   */
  public enum EXTRAS
  {
    /**
     * Udn extras.
     */
    udn, /**
     * App id extras.
     */
    appId, /**
     * State extras.
     */
    state, /**
     * Name extras.
     */
    name, /**
     * Type extras.
     */
    type, /**
     * Error extras.
     */
    error, /**
     * Time extras.
     */
    time, /**
     * Location extras.
     */
    location, /**
     * Clazz extras.
     */
    clazz
  }

  /**
   * State.
   */
  public enum STATE
  {
    /**
     * Off state.
     */
    off, /**
     * On state.
     */
    on, /**
     * Error state.
     */
    error, /**
     * Pending state.
     */
    pending, /**
     * Momentary state.
     */
    momentary
  }

  /**
   * Types of devices.
   */
  public enum TYPE
  {
    /**
     * On/off switch.
     */
    WebSwitch("On/off switch"),
    /**
     * Momentary switch.
     */
    WebMomentary("Momentary switch"),
    /**
     * On/off sensor.
     */
    WebSensor("On/off sensor"),
    /**
     * Analog sensor.
     */
    WebAnalog("Analog sensor"),
    /**
     * Metering switch.
     */
    WebMeter("Metering Switch");

    /**
     * Readable label shown for the type.
     */
    private String choice;

    TYPE(String choice)
    {
      this.choice = choice;
    }

    /**
     * Gets all choices.
     *
     * @return the choices
     */
    public static String[] getChoices()
    {
      // Labels in declaration order, so index 0 is "On/off switch" and each index matches
      // ordinal().
      String[] choices = new String[values().length];
      for (int i = 0; i < values().length; i++)
      {
        choices[i] = values()[i].asChoice();
      }
      return choices;
    }

    /**
     * As choice string.
     *
     * @return the string
     */
    public String asChoice()
    {
      return choice;
    }
  }

  /**
   * State of a device.
   */
  public enum DeviceState
  {
    /**
     * Unknown state.
     */
    unknown, /**
     * Busy state.
     */
    busy, /**
     * Off state.
     */
    off, /**
     * On state.
     */
    on, /**
     * Error state.
     */
    error, /**
     * Standby state.
     */
    standby, /**
     * Pending state.
     */
    pending;

    /**
     * Valid boolean.
     *
     * @return A boolean whether the state is valid.
     */
    public boolean isValid()
    {
      // Only the settled states off and on count as valid; unknown, busy, error, standby and
      // pending do not.
      return this == off || this == on;
    }
  }

}
