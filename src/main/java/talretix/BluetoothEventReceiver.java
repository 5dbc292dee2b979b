/*
 * Reacts to system broadcasts for one GattConnection, with kind choosing the role. Kind 0 only
 * looks at broadcasts about the connection's own device. On a pairing request it marks the link
 * failed through resetState, and it never reaches the disconnect path. Every other kind treats any
 * broadcast it receives as a disconnect: the listener is told the connection was lost, then the
 * gatt is torn down.
 */
package talretix;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class BluetoothEventReceiver extends BroadcastReceiver {
    public final int kind;
    public final GattConnection owner;

    public BluetoothEventReceiver(GattConnection gatt, int kind) {
        this.kind = kind;
        this.owner = gatt;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        switch (kind) {
            case 0:
                final GattConnection gattConn = owner;
                gattConn.getClass();
                String action;
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Broadcasts about other devices are dropped, and a bond state change only reads
                // its extras and returns.
                if (device != null && device.equals(gattConn.device)) {
                    action = intent.getAction();
                    action.getClass();
                    switch (action) {
                        case "android.bluetooth.device.action.BOND_STATE_CHANGED":
                            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                            int oldBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                            return;
                        case "android.bluetooth.device.action.PAIRING_REQUEST":
                            int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
                            IOException error = new IOException("Perform pairing steps. Connect again");
                            // If the backend is in state 2, this counts as a failed attempt, so
                            // ConnectionListener may reconnect.
                            gattConn.resetState();
                            break;
                    }
                }
                return;
            default:
                break;
        }

        // disconnect broadcast
        ConnectionBackend listener = owner.listener;
        if (listener != null) {
            IOException disconnectError = new IOException("background disconnect");
            ((BluetoothSerial)listener).onConnectionLost();
        }
        // This runs after the listener call because disconnect clears owner.listener.
        owner.disconnect();
    }
}
