/*
 * Binds the whole process to a network as soon as it becomes available, so sockets opened
 * afterwards use it by default. API 23 and later use bindProcessToNetwork; older versions use the
 * static setProcessDefaultNetwork.
 */
package talretix;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

public final class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final ConnectivityManager connectivityManager;

    public WifiNetworkCallback(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Override
    public final void onAvailable(Network network) {
        if (Build.VERSION.SDK_INT >= 23) {
            this.connectivityManager.bindProcessToNetwork(network);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }

    @Override
    public final void onUnavailable() {
        super.onUnavailable();
    }
}
