package talretix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.Socket;

import connection.ConnectionBase;

/**
 * This class manages connections over TCP and Wi-Fi. It takes a ConnectionListener object and
 * handles sending results back to the caller.
 */
public final class ConnectionManager extends ConnectionBase {
    public WifiConnectThread connectThread;    // Connection attempt thread
    public SocketReader readThread;            // Transmit data on this thread
    public WifiManager.WifiLock wifiLock;      // Wi-Fi lock
    public WifiNetworkCallback networkCallback; // Wi-Fi network request of the last attempt

    /**
     * State codes used here: 0 no connection, 2 connecting, 3 connected.
     */
    public ConnectionManager(Context context, ConnectionListener listener) {
        super(context, listener);
        setState(0);  // No connection.
    }

    /**
     * Set the state of the connection and update the parent manager.
     * @param state The new state.
     */
    public synchronized void setState(int state) {
        this.state = state;
        ((ConnectionListener) this.listener).setState(state);
    }

    @Override
    public synchronized void disconnect() {
        // Cancel any thread attempting to make a connection.
        if (connectThread != null) {
            connectThread.disconnect();
            connectThread = null;
        }

        // Cancel any thread currently running a connection.
        if (readThread != null) {
            try {
                readThread.input.close();
                readThread.output.close();
                readThread.socket.close();
            } catch (IOException err) {
                // Ignored.
            }

            readThread = null;
        }

        // Withdraw the Wi-Fi network request, so it no longer binds the process to that network.
        ConnectivityManager connMan = (ConnectivityManager) ((Context) context).getSystemService(Context.CONNECTIVITY_SERVICE);
        if (networkCallback != null) connMan.unregisterNetworkCallback(networkCallback);
        networkCallback = null;
        setState(0);  // No connection.
    }

    /**
     * Connect to a Wi-Fi adapter.
     *
     * @param addr The string host;port
     */
    @Override
    public synchronized void connect(String addr) {
        // addr must be "host;port". A missing port throws ArrayIndexOutOfBoundsException and a
        // non-numeric one NumberFormatException when the thread is built below.
        String[] fields = addr.split(";");

        // Cancel any thread attempting to make a connection
        if (state == 2) {
            if (connectThread != null) {
                connectThread.disconnect();
                connectThread = null;
            }
        }

        // Cancel any thread currently running a connection
        if (readThread != null) {
            try {
                readThread.input.close();
                readThread.output.close();
                readThread.socket.close();
            } catch (IOException err) {
                // Ignored.
            }

            readThread = null;
        }

        // The constructor runs under this monitor, so the Wi-Fi request and lock are in place
        // before state 2 is reported.
        connectThread = new WifiConnectThread(this, fields[0], Integer.parseInt(fields[1]));
        connectThread.start();
        setState(2);  // Connecting.
    }

    /**
     * Start the read thread to begin managing a TCP socket connection.
     *
     * @param socket A connected socket object.
     */
    public static void attachSocket(ConnectionManager manager, Socket socket) {
        // Cancel the thread that completed the connection.
        synchronized(manager) {
            // Runs under the manager's monitor so it cannot interleave with connect() or
            // disconnect(). The calling thread has already cleared its own entry.
            if (manager.connectThread != null) {
                manager.connectThread.disconnect();
                manager.connectThread = null;
            }

            // Cancel the thread currently running a connection.
            if (manager.readThread != null) {
                try {
                    manager.readThread.input.close();
                    manager.readThread.output.close();
                    manager.readThread.socket.close();
                } catch (IOException err) {
                    // Ignored.
                }

                manager.readThread = null;
            }

            // Start the thread to manage the connection and perform transmissions.
            manager.readThread = new SocketReader(manager, socket);
            manager.readThread.start();

            // Send the name of the connected SSID back to the listener.
            WifiManager wifiManager = (WifiManager) ((Context) manager.context).getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // getSSID may return the name wrapped in double quotes. They are stripped only when
            // both ends are quotes, e.g. "\"OBD\"" becomes "OBD".
            String conName = wifiManager.getConnectionInfo().getSSID();
            if (!conName.isEmpty() && conName.charAt(0) == '"' && conName.charAt(conName.length() - 1) == '"')
                conName = conName.substring(1, conName.length() - 1);  // Remove quotes around SSID

            // If no connected SSID, use the string "Wi-Fi OBD-II".
            if (conName.isEmpty()) {
                conName = "Wi-Fi OBD-II";
            }

            ((ConnectionListener) manager.listener).notifyDeviceName(conName);
            // The listener gets the device name before the state changes to 3.
            manager.setState(3);  // Connected.
        }
    }

    @Override
    public void write(byte[] out) {
        SocketReader r;
        // Synchronize a copy of the readThread
        synchronized (this) {
            // Writes are dropped unless connected. The reader is copied under the lock and used
            // outside it, so a slow write does not hold the manager's monitor.
            if (state != 3) return;  // Not connected.
            r = readThread;
        }

        // Perform the write unsynchronized
        r.write(out);
    }
}
