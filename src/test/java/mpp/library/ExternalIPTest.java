/*
 * Points the JVM's HTTP proxy properties at a local ExternalIpService, so ExternalIP's lookups
 * reach it instead of the network, and checks that the fetched and cached addresses agree. The
 * previous proxy settings are restored afterwards.
 */
package mpp.library;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

import stubs.ExternalIpService;

public class ExternalIPTest
{
  /**
   * Restores a system property as it was, clearing it when it had been unset, since setProperty
   * throws on a null value.
   */
  private static void restore(String key, String value)
  {
    if (value == null)
    {
      System.clearProperty(key);
    }
    else
    {
      System.setProperty(key, value);
    }
  }

  @Test
  public void externalIpThroughStandIn() throws Exception
  {
    String host = System.getProperty("http.proxyHost");
    String port = System.getProperty("http.proxyPort");
    // Port 0 picks a free port, which then goes into http.proxyPort.
    ServerSocket service = ExternalIpService.start(0);
    try
    {
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(service.getLocalPort()));
      // the first call fetches; the stand-in answers with the caller's address
      assertEquals("127.0.0.1", ExternalIP.getLastIp(1));
      assertEquals("127.0.0.1", ExternalIP.getIp());
      assertEquals("127.0.0.1", ExternalIP.getLastIp());
    }
    finally
    {
      service.close();
      restore("http.proxyHost", host);
      restore("http.proxyPort", port);
    }
  }
}
