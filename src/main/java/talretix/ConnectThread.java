/*
 * Makes one classic Bluetooth connection attempt for a BluetoothSerial. The constructor only
 * creates the socket, choosing the variant from owner.connectionType, and run then blocks in
 * socket.connect. On failure the owner returns to state 0 and status 1 is posted. On success the
 * owner's connectThread is cleared and the socket is passed to BluetoothSerial.startConnected.
 */
package talretix;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Method;

public final class ConnectThread extends Thread {
    public final BluetoothSerial owner;
    public final BluetoothDevice device;
    public final BluetoothSocket socket;

    public ConnectThread(BluetoothSerial serial, BluetoothDevice device) {
        this.owner = serial;
        this.device = device;

        Object result = null;
        BluetoothSocket created = null;
        if (owner.hasPermissions()) {
            socket = null;
        } else {
            try {
                // Types 0 and 1 use the SPP service record, insecure and secure. Types 2 and 3
                // call the same-named methods by reflection on RFCOMM channel 1. Any other value
                // leaves the socket null.
                switch (owner.connectionType) {
                    case 0:
                        result = device.createInsecureRfcommSocketToServiceRecord(BluetoothSerial.SPP_UUID);
                        created = (BluetoothSocket) result;
                        break;
                    case 1:
                        result = device.createRfcommSocketToServiceRecord(BluetoothSerial.SPP_UUID);
                        created = (BluetoothSocket) result;
                        break;
                    case 2:
                        Method insecureMethod = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
                        result = insecureMethod.invoke(device, 1);
                        created = (BluetoothSocket) result;
                        break;
                    case 3:
                        Method hiddenMethod = device.getClass().getMethod("createRfcommSocket", int.class);
                        result = hiddenMethod.invoke(device, 1);
                        created = (BluetoothSocket) result;
                        break;
                }
            } catch (Exception e) {
                created = null;
            }
            socket = created;
        }
    }

    @Override
    public final void run() {
        if (!owner.hasPermissions()) {
            this.setName("ConnectThread");
            // An ongoing device scan slows down socket connection, so it is stopped first.
            owner.adapter.cancelDiscovery();

            try {
                // No socket could be created for this connection type: a failed attempt.
                if (socket == null) throw new IOException("no socket");
                socket.connect();
            } catch (IOException e) {
                // From state 2, this may start a retry inside setState before status 1 is posted.
                owner.setState(0);
                ((ConnectionListener) owner.listener).notifyStatus(1);

                if (socket != null) try {
                    socket.close();
                } catch (IOException ignored) {
                }
                return;
            }

            BluetoothSerial bo = this.owner;
            synchronized (bo) {
                // This must be cleared first, because startConnected closes the socket of any
                // connectThread still set, which here would be the socket just connected.
                bo.connectThread = null;
            }

            BluetoothSerial.startConnected(bo, socket, device);
        }
    }
}
