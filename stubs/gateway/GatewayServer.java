package gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Wi-Fi gateway (the app's Wi-Fi mode connects to it on port 5050): a TCP
 * server on this machine speaking the gateway's line protocol. Each command line
 * "AAAA@OP@P1@P2@P3@P4@P5" (hex) changes the state of the device or group at AAAA and is
 * answered from that state; "HeartBeat" is answered "ok". Answers are status lines
 * "AAAA@OP@P2@P3@P4@P5@P6": C9 for a node's on/off state (P6 bit 0), 01 for a group's (P4 bit 0).
 */
public class GatewayServer implements AutoCloseable {

    public static final int PORT = 5050;

    /** The level (0 = off) of each device and group address. */
    private final Map<Integer, Integer> levels = new ConcurrentHashMap<>();
    private final ServerSocket server;

    public GatewayServer(int port) throws IOException {
        server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "gateway");
        accept.setDaemon(true);
        accept.start();
    }

    public int getLevel(int address) {
        return levels.getOrDefault(address, 0);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> serve(client), "gateway-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))) {
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                String answer = answer(line.trim());
                if (answer != null) {
                    out.write(answer.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(50);
                }
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** The status line a command gets, or null. */
    String answer(String line) {
        if (line.equals("HeartBeat")) return "ok";
        String[] f = line.split("@");
        if (f.length < 7) return null;
        int address = Integer.parseInt(f[0], 16);
        int op = Integer.parseInt(f[1], 16);
        if (op == 0x80 || op == 0x81) {
            levels.put(address, Integer.parseInt(f[4], 16));
        } else if (op != 0x82) {
            return null;
        }
        int on = getLevel(address) != 0 ? 1 : 0;
        if (address >= 0xC000) {
            return String.format(Locale.US, "%04X@01@00@00@%02X@00@00", address, on);
        }
        return String.format(Locale.US, "%04X@C9@00@00@00@00@%02X", address, on);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
