/*
 * Keeps one TCP connection to port 5050 on the host held in MainActivity.serverAddress, turns each
 * chunk it reads into a local broadcast, and lets bound clients send CRLF-terminated lines through
 * the binder. Each host change, failed heartbeat or failed write starts a ConnectThread. connect()
 * closes the previous reader and socket, opens the new ones, then restarts the heartbeat loop on
 * the handler. The socket fields and receiveThread are shared by connect threads, writer threads
 * and the handler thread. connect() and the reader use broadcaster, which onCreate sets.
 */
package tw.com.jalvibex.plugin.socket;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.lifecycle.Observer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.Arrays;

import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.codec.HexCodec;

public class WifiService extends Service {
	/**
	 * Overwritten by every connect with the address read at that moment.
	 */
	public static String serverHost = "0.0.0.0";

	// Local broadcaster for connection events and received messages
	private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcaster;
	// Managed global socket
	private WeakReference<Socket> socketRef;
    private volatile Socket socket;   // holds the open connection, which socketRef alone would let be collected
    private ReceiveThread receiveThread;

	/**
	 * Bound to the looper of the thread that creates the service, so heartbeatTask always runs
	 * there, even when a worker thread posts it.
	 */
	private Handler handler = new Handler(Looper.myLooper());
	private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            // When nothing was sent for 3 seconds send a heartbeat; reconnect if that fails
            if(System.currentTimeMillis() - lastSendTime >= (1000 * 3)) {
                // sendMessage returns false only when there is no socket or it is closed or
                // output-shut, so this path reconnects after a failed or dropped connection. Write
                // errors surface later, in writeMessage.
                if(!sendMessage(HexCodec.encode("HeartBeat"))){
                    handler.removeCallbacks(heartbeatTask);
                    if(receiveThread!=null)receiveThread.shutdown();
					closeSocket(socketRef);
                    ConnectThread connectThread = new ConnectThread();
                    connectThread.start();
                    // The reconnect schedules its own heartbeat
                    return;
                }
            }
            // Checks every 3 s. For example, with the last send at 10000 ms, the tick at 13000 ms
            // sends a heartbeat because 3000 >= 3000.
            handler.postDelayed(this, 1000 * 3);
        }
    };

    // Time of the last send
    private long lastSendTime = 0;
    /**
     * Kept in a field so that onDestroy can remove this same observer.
     */
    private Observer<String> hostObserver;

	// Establish connection thread
	class ConnectThread extends Thread {
		@Override
		public void run() {
			super.run();
			connect();
		}
	}

	// Connect method
	private synchronized void connect() {
        // synchronized, so connect threads started by host changes, heartbeats and write failures
        // run one at a time, and each replaces the last connection.
        boolean successful = false;
        if(receiveThread!=null)receiveThread.shutdown();   // a new connection replaces the last one
        closeSocket(socketRef);
        try {
            serverHost = MainActivity.serverAddress.getValue();
            // Blocks until connected. Any exception leaves successful false and the old socket
            // closed, so the next heartbeat tick finds no usable socket and reconnects.
            socket = new Socket(serverHost, 5050);
            // sendMessage and closeSocket look the socket up through this reference.
            socketRef = new WeakReference<>(socket);
            receiveThread = new ReceiveThread(socket);
            receiveThread.start();
            successful = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(!successful) {
            // The heartbeat is still rescheduled below after a failure, which is what drives the
            // retry.
            Intent conn_fail = new Intent("conn_fail_ACTION");
            broadcaster.sendBroadcast(conn_fail);
        }
        // Start the heartbeat, one loop however many connects ran (on the handler's thread, where it runs).
        handler.post(() -> {
            handler.removeCallbacks(heartbeatTask);
            handler.postDelayed(heartbeatTask, 1000);
        });
	}

	// Receive thread
	class ReceiveThread extends Thread {
        /**
         * Cleared by shutdown. The loop also ends when the socket closes or read returns -1.
         */
        private boolean isRunning = true;
        private WeakReference<Socket> socketRef;

        public ReceiveThread(Socket socket) {
            this.socketRef = new WeakReference<>(socket);
        }

        public void shutdown() {
            isRunning = false;
            // Closing the socket makes a blocked read throw, which ends run through the catch.
            closeSocket(socketRef);
        }

        @Override
		public void run() {
			super.run();

            // If the socket has already been collected, the thread ends at once.
            Socket socket = this.socketRef.get();

            if(socket != null) {
                try {
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[4 * 1024];
                    int read;
                    while (!socket.isClosed() && !socket.isInputShutdown() && isRunning) {
                        read = in.read(buffer);
                        if(read==-1){
                            break;
                        }
                        if(read > 0) {
                            // Each read becomes one message, decoded with the default charset and
                            // trimmed. For example, "ok\r\n" becomes "ok" and is sent as a
                            // heartbeat reply, not as a message.
                            String message_output = (new String(Arrays.copyOf(buffer, read))).trim();
                            if (message_output.equals("ok")) { // Heartbeat reply
                                Intent intent = new Intent("heart_beat_ACTION");
                                broadcaster.sendBroadcast(intent);
                            } else {
                                Intent intent = new Intent("message_ACTION");
                                intent.putExtra("message", message_output);
                                broadcaster.sendBroadcast(intent);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}
	}

	private void writeMessage(Socket socket, String message) {
        try {
            OutputStream out = socket.getOutputStream();
            // Each outgoing message is one line ending in CRLF.
            message += "\r\n";
            out.write(message.getBytes());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            if (socket != this.socket) return;   // a reconnect already replaced it
            handler.removeCallbacks(heartbeatTask);
            if(receiveThread!=null)receiveThread.shutdown();
			closeSocket(socketRef);
            // Send failed, reconnect
            ConnectThread connectThread = new ConnectThread();
            connectThread.start();
        }
    }

	/**
	 * Closes only a socket that still exists and is open, and logs any IOException.
	 */
	private void closeSocket(WeakReference<Socket> socketRef) {
        if(socketRef != null) {
            try {
                Socket socket = socketRef.get();
                if(socket != null && !socket.isClosed()) {
                    socket.close();
                }
            }catch (IOException ioe){
                ioe.printStackTrace();
            }
        }
    }

	/**
	 * Returns true as soon as the write is handed to a new thread, before it runs. The timestamp
	 * update lets the heartbeat skip sending while other traffic flows.
	 */
	public boolean sendMessage(String message) {
	    if(socketRef != null && socketRef.get() != null) {
            Socket socket = socketRef.get();
            if(!socket.isClosed() && !socket.isOutputShutdown()) {
                new Thread(() -> writeMessage(socket, message)).start();
                lastSendTime = System.currentTimeMillis();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
	}

	/**
	 * Bound clients can reach only sendMessage through this binder.
	 */
	private IWifiService.Stub binder = new IWifiService.Stub() {
		// Override interface methods
		@Override
		public boolean sendMessage(String message) {
			return WifiService.this.sendMessage(message);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		getSharedPreferences("User", MODE_PRIVATE);
		hostObserver = s -> {
		    onHostChanged(s);
        };
		// MainActivity.activity serves as the lifecycle owner here. Each new host value reaches
		// onHostChanged.
		MainActivity.serverAddress.observe(MainActivity.activity, hostObserver);
		broadcaster = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
	}

	private void onHostChanged(String str) {
        // This placeholder host never triggers a connect.
        if(str.equals("0.0.0.0")) return;
        ConnectThread connectThread = new ConnectThread();
        connectThread.start();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		MainActivity.serverAddress.removeObserver(hostObserver);
		// The heartbeat is removed before closing, so it cannot see the closed socket and start a
		// reconnect.
		handler.removeCallbacks(heartbeatTask);
        if(receiveThread!=null)receiveThread.shutdown();
		closeSocket(socketRef);
	}
}
