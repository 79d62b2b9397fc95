package gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import devices.MeshDevice;

/**
 * Stand-in for the Wi-Fi gateway (the app's Wi-Fi mode connects to it on port 5050): a TCP
 * server on this machine speaking the gateway's line protocol for the MeshDevices added to it.
 * Each command line "AAAA@OP@P1@P2@P3@P4@P5" (hex) goes to the devices at AAAA (an address, a group
 * they are in, or all) as the mesh message it stands for, and each answer of theirs comes back as a
 * status line "AAAA@OP@P1@P2@P3@P4@P5": a vendor report with its op, an on/off state (P3 bit 0) with
 * op 82 for the node set 80 and the state request 82, and for a group set 81 the group's state.
 * "HeartBeat" is answered "ok".
 */
public class GatewayServer implements AutoCloseable {

    public static final int PORT = 5050;

    private final List<MeshDevice> devices = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    public GatewayServer(int port) throws IOException {
        server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "gateway");
        accept.setDaemon(true);
        accept.start();
    }

    public MeshDevice add(MeshDevice device) {
        devices.add(device);
        return device;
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
                for (String answer : answer(line.trim())) {
                    out.write(answer.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(50);
                }
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** The status lines a command gets. */
    List<String> answer(String line) {
        List<String> answers = new ArrayList<>();
        if (line.equals("HeartBeat")) answers.add("ok");
        String[] f = line.split("@");
        if (f.length < 7) return answers;
        int address = Integer.parseInt(f[0], 16);
        int op = Integer.parseInt(f[1], 16);
        int[] b = new int[5];
        for (int i = 0; i < 5; i++) b[i] = Integer.parseInt(f[2 + i], 16);
        byte[] access;
        if (op >= 0xC0) {
            access = new byte[]{(byte) op, 0x38, 0x00, (byte) b[0], (byte) b[1], (byte) b[2], (byte) b[3], (byte) b[4]};
        } else if (op == 0x80 || op == 0x81) {
            // set: green, blue, level
            access = new byte[]{(byte) 0x82, (byte) (op == 0x80 ? 0x02 : 0x03), (byte) b[2], 0, (byte) b[0], (byte) b[1]};
        } else {
            access = new byte[]{(byte) 0x82, 0x01};
        }
        boolean groupOn = false;
        for (MeshDevice device : devices) {
            if (!device.isProvisioned() || !device.isAddressedBy(address)) continue;
            byte[] status = device.handle(access);
            groupOn |= device.isOn();
            if (status == null) continue;
            if ((status[0] & 0xFF) >= 0xC0) {
                StringBuilder report = new StringBuilder(String.format(Locale.US, "%04X@%02X", device.address, status[0] & 0xFF));
                for (int i = 3; i < 8; i++) report.append(String.format(Locale.US, "@%02X", i < status.length ? status[i] & 0xFF : 0));
                answers.add(report.toString());
            } else if (status[1] == 0x04) {
                answers.add(String.format(Locale.US, "%04X@82@00@00@%02X@00@00", device.address, status[2]));
            }
        }
        if (op == 0x81 && address >= 0xC000) answers.add(String.format(Locale.US, "%04X@82@00@00@%02X@00@00", address, groupOn ? 1 : 0));
        return answers;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
