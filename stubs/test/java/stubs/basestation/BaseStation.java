// Stands in for the Wi-Fi base station that WifiProvisioner configures over TCP.
package stubs.basestation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Wi-Fi base station that WifiProvisioner configures over TCP (192.168.99.1:6099 in
 * the app; the obvifen.basestation.ip/port properties point the app here). It listens on
 * 127.0.0.1, reads "SSID:..,KEY:..,IP:..,PORT:..;" up to the ';', keeps it, answers "OK" and closes.
 * On its own (after mvn test-compile): mvn exec:java -Dexec.mainClass=stubs.basestation.BaseStation
 * -Dexec.classpathScope=test -Dexec.args=<port> (default 6099).
 */
public class BaseStation {
    public static final String IP_PROPERTY = "obvifen.basestation.ip";
    public static final String PORT_PROPERTY = "obvifen.basestation.port";
    private static final Pattern CONFIG = Pattern.compile("SSID:(.*),KEY:(.*),IP:(.*),PORT:(.*);", Pattern.DOTALL);

    private final ServerSocket serverSocket;
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    public BaseStation(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "base-station");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    /** The next message received, as sent (null if none comes within timeoutMs). */
    public String takeMessage(long timeoutMs) throws InterruptedException {
        return messages.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** The message's SSID, KEY, IP and PORT values, in that order (null if it has another form). */
    public static String[] parse(String message) {
        Matcher m = CONFIG.matcher(message);
        return m.matches() ? new String[]{m.group(1), m.group(2), m.group(3), m.group(4)} : null;
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    message.write(b);
                    if (b == ';') {
                        break;
                    }
                }
                messages.add(message.toString());
                OutputStream out = socket.getOutputStream();
                out.write("OK".getBytes());
                out.flush();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        BaseStation station = new BaseStation(args.length > 0 ? Integer.parseInt(args[0]) : 6099);
        System.out.println("base station stand-in on 127.0.0.1:" + station.getPort());
        while (true) {
            System.out.println("received: " + station.takeMessage(Long.MAX_VALUE));
        }
    }
}
