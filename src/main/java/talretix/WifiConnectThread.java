package talretix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This thread attempts to connect to a Wifi adapter via Wi-Fi.
 */
public final class WifiConnectThread extends Thread {
    public final ConnectionManager manager;
    public final String host;
    public final int port;
    public final Socket socket;

    /**
     * Runs on the caller's thread, so the Wi-Fi network request and the lock acquire happen before
     * start(). The host and port are only used later, in run().
     */
    public WifiConnectThread(ConnectionManager manager, String host, int port) {
        this.manager = manager;

        // Request a network with Wi-Fi transport so the adapter stays reachable while other
        // networks are active.
        ConnectivityManager connMan = (ConnectivityManager)
                ((Context) this.manager.context).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // One request at a time: the request of an earlier attempt is withdrawn first.
        if (this.manager.networkCallback != null) connMan.unregisterNetworkCallback(this.manager.networkCallback);
        this.manager.networkCallback = new WifiNetworkCallback(connMan);
        connMan.requestNetwork(builder.build(), this.manager.networkCallback);

        // Initialize the Wi-Fi lock (unless it already exists).
        WifiManager wifiManager = (WifiManager)
                ((Context) this.manager.context).getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Low-latency lock mode is used from API 34 (UPSIDE_DOWN_CAKE). Older releases fall back
        // to high-performance mode.
        int lockMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        // The lock is stored on the manager so later attempts reuse one instance. It is still
        // acquired on every construction.
        if (this.manager.wifiLock == null) {
            this.manager.wifiLock = wifiManager.createWifiLock(lockMode, "HighPerf wifi lock");
        }
        this.manager.wifiLock.acquire();

        this.host = host;
        this.port = port;
        // The socket is created unconnected so disconnect() can close it and abort a connect()
        // still blocking in run().
        this.socket = new Socket();
    }

    /**
     * Stop the connection attempt.
     */
    public void disconnect() {
        try {
            socket.close();
        } catch (IOException err) {
            // Ignored.
        }

        ConnectivityManager manager;
        // bindProcessToNetwork only exists from API 23 (M); earlier releases use the static call.
        // Passing null clears the process binding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager = (ConnectivityManager) ((Context) this.manager.context).getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.bindProcessToNetwork(null);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }

        // The isHeld check means a repeated disconnect() does not release a lock that is no longer
        // held.
        if (this.manager.wifiLock != null && this.manager.wifiLock.isHeld())
            this.manager.wifiLock.release();
    }

    @Override
    public void run() {
        setName("ConnectThread");

        // Attempt to connect to the TCP socket. This blocking call will return on success
        // or throw an exception.
        try {
            // Waits 5000 ms; a timeout is an IOException and ends with state 0.
            socket.connect(new InetSocketAddress(host, port), 5 * 1000);  // Five second timeout.
            socket.setKeepAlive(true);

            // Reset the ConnectThread because it's done.
            ConnectionManager cm;
            // The field is cleared first so attachSocket does not find this thread and call its
            // disconnect(), which would close the socket just connected.
            synchronized(manager) {
                cm = this.manager;
                cm.connectThread = null;
            }

            // Start the connected thread.
            ConnectionManager.attachSocket(cm, socket);
        } catch (UnknownHostException err) {
            manager.setState(0);  // No connection: the host cannot be resolved.
        } catch (IOException err) {
            manager.setState(0);  // No connection.
        }
    }
}
