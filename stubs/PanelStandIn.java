package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device: the alarm panel and its Envisalink network card. It speaks the card's
 * side of the TPI protocol on a TCP port (lines of 3-digit code + data + 2 hex digit checksum + CR
 * LF), keeps one partition, 8 zones and the keypad LEDs, and serves the card's password protected
 * web page. Every line typed on standard input is sent to the logged-in clients as an event and
 * changes the state the same way (e.g. 609003 opens zone 3, 6541 raises an alarm on partition 1).
 * Listens on 127.0.0.1 only.
 *
 * java stubs/PanelStandIn.java [--port 4025] [--web-port 80] [--password user] [--code 1234]
 */
public class PanelStandIn {
    private static final int READY = 1, ARMED = 2; // bits of the 510 LED state

    /** Every valid command received (code and data, without checksum), in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** While false, commands are still recorded but neither acknowledged nor answered. */
    public volatile boolean acking = true;

    private final String password;
    private final String code;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>(); // logged in
    private ServerSocket tpi;
    private HttpServer web;
    private int leds = 0x81; // Ready and Backlight
    private String partition = "6501"; // last of 650..655 for partition 1
    private final boolean[] open = new boolean[8];
    private final long[] restored = new long[8];

    public PanelStandIn(String password, String code) {
        this.password = password;
        this.code = code;
    }

    /** Port 0 takes a free port; see getTpiPort and getWebPort. */
    public void start(int tpiPort, int webPort) throws IOException {
        tpi = new ServerSocket(tpiPort, 50, InetAddress.getLoopbackAddress());
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), webPort), 0);
        web.createContext("/", exchange -> {
            String auth = "Basic " + Base64.getEncoder().encodeToString(("user:" + password).getBytes(StandardCharsets.UTF_8));
            boolean ok = auth.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] page = (ok ? "<HTML><HEAD><TITLE>Envisalink 4 stand-in</TITLE></HEAD><BODY>Partition 1: " + partition
                    + ", LEDs " + hex(leds) + "</BODY></HTML>" : "<HTML><BODY>401 Unauthorized</BODY></HTML>").getBytes(StandardCharsets.UTF_8);
            if (!ok) exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Envisalink\"");
            exchange.sendResponseHeaders(ok ? 200 : 401, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = tpi.accept();
                    sockets.add(socket);
                    new Thread(() -> serve(socket), "PanelStandIn client").start();
                }
            } catch (IOException e) {
                // stopped
            }
        }, "PanelStandIn accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getTpiPort() {
        return tpi.getLocalPort();
    }

    public int getWebPort() {
        return web.getAddress().getPort();
    }

    public void stop() {
        web.stop(0);
        close(tpi);
        for (Socket socket : sockets) close(socket);
    }

    /**
     * Sends the event (code and data, without checksum) to every logged-in client and applies it to
     * the panel's state.
     */
    public synchronized void event(String content) {
        int event = Integer.parseInt(content.substring(0, 3));
        String data = content.substring(3);
        if (event == 510) {
            leds = Integer.parseInt(data.substring(0, 2), 16);
        } else if (event == 609 || event == 610) {
            int zone = Integer.parseInt(data.substring(0, 3));
            if (zone >= 1 && zone <= 8) {
                if (event == 610 && open[zone - 1]) restored[zone - 1] = System.currentTimeMillis();
                open[zone - 1] = event == 609;
            }
        } else if (event >= 650 && event <= 655) {
            partition = content;
        }
        System.out.println("-> " + content);
        for (Socket client : clients) {
            try {
                write(client, content);
            } catch (IOException e) {
                clients.remove(client);
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            write(socket, "5053"); // login request
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != -1; ) {
                if (c == '\r') continue;
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String text = line.toString();
                line.setLength(0);
                if (text.length() < 5) continue;
                String content = text.substring(0, text.length() - 2);
                if (!checksum(content).equalsIgnoreCase(text.substring(text.length() - 2))) continue;
                String command = content.substring(0, 3);
                boolean login = command.equals("005");
                if (!login && !clients.contains(socket)) continue;
                System.out.println("<- " + content);
                received.add(content);
                if (!acking) continue;
                write(socket, "500" + command);
                if (login) {
                    boolean ok = content.substring(3).equals(password);
                    write(socket, "505" + (ok ? 1 : 0));
                    if (!ok) break;
                    clients.add(socket);
                } else {
                    command(command, content.substring(3));
                }
            }
        } catch (IOException e) {
            // closed
        } finally {
            clients.remove(socket);
            sockets.remove(socket);
            close(socket);
        }
    }

    /** The panel's answer to a command, as events. */
    private synchronized void command(String command, String data) {
        String p = data.isEmpty() ? "1" : data.substring(0, 1);
        switch (command) {
            case "001": // status
                event("510" + hex(leds));
                event(partition);
                for (int zone = 1; zone <= 8; zone++) event((open[zone - 1] ? "609" : "610") + String.format("%03d", zone));
                break;
            case "008": // zone timers, 5 s units counted down from FFFF, low byte first; 0 = never restored
                StringBuilder timers = new StringBuilder();
                for (int zone = 0; zone < 8; zone++) {
                    long units = (System.currentTimeMillis() - restored[zone]) / 5000;
                    int value = open[zone] ? 0xFFFF : restored[zone] == 0 || units > 0xFFFF ? 0 : 0xFFFF - (int) units;
                    timers.append(String.format("%02X%02X", value & 0xFF, value >> 8));
                }
                event("615" + timers);
                break;
            case "010": // set time
                event("550" + data);
                break;
            case "030": // arm away
            case "031": // arm stay
                event("656" + p);
                event("652" + p + (command.equals("030") ? "0" : "1"));
                event("510" + hex((leds | ARMED) & ~READY));
                break;
            case "040": // disarm with code
                if ((p + code).equals(data)) {
                    event("655" + p);
                    event("650" + p);
                    event("510" + hex((leds & ~ARMED) | READY));
                } else {
                    event("670" + p);
                }
                break;
            case "060": // fire, aux, panic key
                if (data.matches("[123]")) event(Integer.toString(619 + 2 * Integer.parseInt(data)));
                break;
            default: // e.g. poll, 070/071 keys: the ack is all
                break;
        }
    }

    private static void write(Socket socket, String content) throws IOException {
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write((content + checksum(content) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    static String checksum(String content) {
        int sum = 0;
        for (char c : content.toCharArray()) sum += c;
        return hex(sum & 0xFF);
    }

    private static String hex(int value) {
        return String.format("%02X", value);
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 4025, webPort = 80;
        String password = "user", code = "1234";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--web-port": webPort = Integer.parseInt(args[i + 1]); break;
                case "--password": password = args[i + 1]; break;
                case "--code": code = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        PanelStandIn panel = new PanelStandIn(password, code);
        panel.start(port, webPort);
        System.out.println("Panel stand-in: TPI on 127.0.0.1:" + panel.getTpiPort() + ", web page on port " + panel.getWebPort()
                + "; type events to send, e.g. 609003");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.trim().isEmpty()) panel.event(line.trim());
            } catch (RuntimeException e) {
                System.out.println("not an event: " + line + " (" + e + ")");
            }
        }
        panel.stop();
    }
}
