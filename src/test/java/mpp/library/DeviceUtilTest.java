/*
 * Tests the DeviceUtil Searcher and Advertiser over real UDP sockets on this machine. One test
 * starts an Advertiser on a local IPv4 address, waits for its debug log to say it is listening,
 * then searches and expects exactly that address. Others check that a search started from a
 * failure callback still reports its own failure, and that an Advertiser setup failure is logged
 * once in a second.
 */
package mpp.library;

import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest
{
  /** This machine's first up, non-loopback IPv4 address (loopback has no multicast). */
  private static String localAddress() throws Exception
  {
    // The first IPv4 address of the first up, non-loopback interface in the order the JDK lists
    // them is used.
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
    {
      if (ni.isUp() && !ni.isLoopback())
      {
        for (InetAddress address : Collections.list(ni.getInetAddresses()))
        {
          if (address instanceof Inet4Address)
          {
            return address.getHostAddress();
          }
        }
      }
    }
    // A machine with only loopback cannot run these multicast tests.
    throw new AssertionError("no non-loopback IPv4 address");
  }

  @Test
  public void searcherFindsAdvertiser() throws Exception
  {
    String address = localAddress();
    DeviceUtil.Advertiser advertiser = new DeviceUtil.Advertiser(address);
    // the Advertiser tells through its debug log when it listens
    String tag = Util.getLogClass(DeviceUtil.Advertiser.class);
    // Debugging is turned on for the Advertiser's tag only, so its listening message reaches
    // ShadowLog.
    Util.Log.startDebugging(new String[] {tag});
    try
    {
      advertiser.start();
      // Polls every 100 ms for at most 100 rounds, about ten seconds; if the message never appears
      // the loop simply ends and the later assertions fail.
      for (int i = 0; i < 100 && ShadowLog.getLogsForTag(tag).stream().noneMatch(l -> l.msg.startsWith("listening for SEARCH")); i++)
      {
        Thread.sleep(100);
      }
      List<String> found = new CopyOnWriteArrayList<>();
      CountDownLatch complete = new CountDownLatch(1);
      DeviceUtil.Searcher.search(new DeviceUtil.Searcher.Listener()
      {
        public void onFound(String location)
        {
          found.add(location);
        }

        public void onSearchComplete()
        {
          complete.countDown();
        }

        public void onSearchFailed(Exception e)
        {
          // A failure is added as text to found, so the equality check below shows it.
          found.add(e.toString());
          complete.countDown();
        }
      });
      assertTrue(complete.await(40, TimeUnit.SECONDS));
      // Exactly one result, equal to the advertised address.
      assertEquals(List.of(address), found);
    }
    finally
    {
      advertiser.stop();
      Util.Log.stopDebugging();
    }
  }

  /** A listener that only hears failures. */
  private static DeviceUtil.Searcher.Listener onFailed(Runnable failed)
  {
    return new DeviceUtil.Searcher.Listener()
    {
      public void onFound(String location) {}

      public void onSearchComplete() {}

      public void onSearchFailed(Exception e)
      {
        failed.run();
      }
    };
  }

  @Test
  public void searchStartedFromFailureCallbackIsReported() throws Exception
  {
    // a service name too long for one datagram makes the send fail
    String name = "x".repeat(70000);
    CountDownLatch failed = new CountDownLatch(1);
    // The outer listener starts a second search from inside its failure callback; only the inner
    // failure releases the latch.
    DeviceUtil.Searcher.search(onFailed(() -> DeviceUtil.Searcher.search(onFailed(failed::countDown), name)), name);
    assertTrue(failed.await(10, TimeUnit.SECONDS));
  }

  private static long setupFailures(DeviceUtil.Advertiser advertiser) throws Exception
  {
    // Clears the user log so only this run's failures are counted.
    UserLog.clear();
    try
    {
      advertiser.start();
      // One second of running; setup retried in a loop would log far more than one failure in that
      // time.
      Thread.sleep(1000);
    }
    finally
    {
      advertiser.stop();
    }
    return Arrays.stream(UserLog.getLogRecords()).filter(r -> r.getEvent().startsWith("UpnpServer Listener failed")).count();
  }

  @Test
  public void advertiserSetupFailureIsLoggedWithoutSpinning() throws Exception
  {
    // an address on no interface of this machine
    assertEquals(1, setupFailures(new DeviceUtil.Advertiser("192.0.2.1")));
    // the port held by a socket that does not share it
    try (DatagramSocket holder = new DatagramSocket(1900))
    {
      // The local address is valid here, so only the port conflict can fail the setup.
      assertEquals(1, setupFailures(new DeviceUtil.Advertiser(localAddress())));
    }
  }
}
