package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stands for the public "what is my IP" web service that mpp.library.ExternalIP asks
 * (http://checkip.amazonaws.com): an HTTP server that answers every request with the requesting
 * side's own address on one line. Listens on 127.0.0.1; Java's http.proxyHost/http.proxyPort point
 * the fixed URL at it (a proxied request names the full URL, so any request line is served).
 * Run: java stubs/ExternalIpService.java PORT
 */
public class ExternalIpService
{
  public static void main(String[] args) throws IOException
  {
    ServerSocket server = start(Integer.parseInt(args[0]));
    System.out.println("ExternalIpService on 127.0.0.1:" + server.getLocalPort());
  }

  /**
   * Serves on a thread of its own until the returned socket is closed. Port 0 takes a free port.
   */
  public static ServerSocket start(int port) throws IOException
  {
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    new Thread(() ->
    {
      while (!server.isClosed())
      {
        try (Socket client = server.accept())
        {
          BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
          // The request line and headers end at an empty line.
          for (String line; (line = in.readLine()) != null && !line.isEmpty(); )
          {
          }
          byte[] answer = (client.getInetAddress().getHostAddress() + "\n").getBytes();
          OutputStream out = client.getOutputStream();
          out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + answer.length
                  + "\r\nConnection: close\r\n\r\n").getBytes());
          out.write(answer);
          out.flush();
        }
        catch (IOException ex)
        {
          if (!server.isClosed())
          {
            System.err.println("ExternalIpService: " + ex);
          }
        }
      }
    }, "ExternalIpService").start();
    return server;
  }
}
