/*
 * Receives a single file over TCP. onCreate shows the first IPv4 address found and the port, then
 * starts a worker thread. receive binds the server socket, publishes it in serverSocket, accepts
 * one connection and copies it into the target file under a size cap; on any IOException it
 * deletes the file and answers RESULT_CANCELED. onDestroy closes the published socket so a worker
 * blocked in accept is woken and ends.
 */
package tw.com.jalvibex.plugin;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import tw.com.jalvibex.homepanel.R;

/**
 * Import from a TV: waits on the local network (TCP port {@link #PORT}) for the TV to send its
 * network file, saves it as abc123.stx in the app's files folder, where
 * MeshHomeController.importAbc123Config reads it, and returns RESULT_OK.
 */
public class FileServerActivity extends AppCompatActivity {

    public static final int PORT = 5051;
    /**
     * Cap on received bytes: 1024 * 1024 = 1048576.
     */
    private static final int MAX_SIZE = 1024 * 1024;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the UI thread.
     */
    private volatile ServerSocket serverSocket;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        setContentView(status);
        setTitle(R.string.title_network_import);
        status.setText(String.format("%s %s:%d", getString(R.string.title_network_import), localAddress(), PORT));
        // accept blocks until the sender connects, so the transfer runs off the UI thread.
        new Thread(this::receive).start();
    }

    /**
     * Returns the first non-loopback IPv4 address across all interfaces, or an empty string when
     * none is found or enumeration throws.
     */
    private static String localAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void receive() {
        File target = new File(getExternalFilesDir(null), "abc123.stx");
        // If the port is already bound, the constructor throws an IOException and the activity
        // answers RESULT_CANCELED.
        try (ServerSocket server = new ServerSocket(PORT)) {
            serverSocket = server;
            if (isDestroyed()) return;   // onDestroy ran before the socket was there to close
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[4096];
                int total = 0;
                int n;
                // read returns -1 at end of stream, so the loop ends when the sender closes its
                // side.
                while ((n = in.read(buffer)) > 0) {
                    total += n;
                    // The count is checked before the chunk is written; e.g. 256 full chunks of
                    // 4096 bring total to exactly MAX_SIZE and pass, and one more byte throws.
                    if (total > MAX_SIZE) throw new IOException("file too large");
                    out.write(buffer, 0, n);
                }
            }
            // The result and finish are posted to the UI thread instead of being called from the
            // worker.
            runOnUiThread(() -> {
                setResult(RESULT_OK);
                finish();
            });
        } catch (IOException e) {
            Log.d("FileServer", "receive: " + e.getMessage());
            // A partly written file is removed, so a failed transfer leaves no file behind.
            target.delete();
            runOnUiThread(() -> {
                setResult(RESULT_CANCELED);
                finish();
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Closing the socket makes a blocked accept throw, so the worker leaves through the
            // catch branch.
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
    }
}
