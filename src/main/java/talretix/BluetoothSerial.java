/*
 * Bluetooth backend that serves both classic RFCOMM sockets and BLE through GattConnection.
 * connect(String) chooses the path by device type. LE devices get a new GattConnection. Other
 * devices get a ConnectThread, whose connected socket goes to startConnected, which starts a
 * ConnectedThread to read data. The kinds of writeTask and cancelTask record the path (0 and 1 for
 * GATT, 2 and 3 for sockets) so write and cancel dispatch to it. States 0, 2 (connecting) and 3
 * (connected) are forwarded to ConnectionListener, whose setState may start a retry.
 */
package talretix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import connection.ConnectionBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

public final class BluetoothSerial extends ConnectionBase implements ConnectionBackend {
    public final BluetoothAdapter adapter;
    /**
     * Set only by startConnected, and closed and cleared whenever a new socket connect starts or
     * cancel runs.
     */
    public ConnectedThread connectedThread;
    public GattConnection gattConnection;
    /**
     * Socket variant for ConnectThread, parsed from the address. It is -1 when unparsable, which
     * leaves ConnectThread without a socket.
     */
    public int connectionType;
    public PendingOp writeTask;
    public PendingOp cancelTask;
    /**
     * Received characters collect here until a '>' ends a response. Both ConnectedThread and
     * GattConnection append to it.
     */
    public final StringBuilder buffer;
    /**
     * Standard Serial Port Profile UUID, used by the service-record socket variants.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public ConnectThread connectThread;

    public BluetoothSerial(Context context, ConnectionListener listener) {
        super(context, listener);
        this.setState(0);
        this.connectionType = 0;
        BluetoothManager btManager = (BluetoothManager) context.getSystemService("bluetooth");
        this.adapter = btManager.getAdapter();
        this.buffer = new StringBuilder();
    }

    public final synchronized void setState(int state) {
        this.state = state;
        ((ConnectionListener) this.listener).setState(state);
    }

    // address has the form "mac" or "mac;socketType"
    @Override
    public final synchronized void connect(String address) {
        if (adapter == null) return;
        if (!adapter.isEnabled()) return;
        // hasPermissions returns true when permissions are missing, so connect stops without
        // changing state.
        if (hasPermissions()) return;

        String device = "";
        int type = -1;
        // For "00:11:22:33:44:55;2", info holds the MAC and "2"; a plain MAC gives one element.
        String[] info = address.split(";");
        if (info.length == 0) return;
        device = info[0];
        BluetoothDevice foundDevice = this.adapter.getRemoteDevice(device);
        // Only LE-only devices take the GATT path. Classic, dual-mode and unknown types use
        // sockets.
        if (foundDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            if (gattConnection != null) {
                gattConnection.disconnect();
                this.gattConnection = null;
            }

            // State 2 is set before connecting so that a drop back to 0 is seen as a failed
            // attempt and retried.
            this.setState(2);
            this.gattConnection = new GattConnection((Context) context, foundDevice);
            ((ConnectionListener) this.listener).notifyDeviceName(foundDevice.getName());

            try {
                writeTask = new PendingOp(this, 0);
                cancelTask = new PendingOp(this, 1);
                this.gattConnection.connect(this);
            } catch (IOException ignored) {
                // A gatt that could not be opened is a failed attempt, which ConnectionListener retries.
                this.setState(0);
            }
        } else {
            // A classic device without a socket type is not connected at all.
            if (info.length < 2) return;
            try {
                type = Integer.parseInt(info[1]);
            } catch (NumberFormatException e) {
                type = -1;
            }
            connectionType = type;

            // Kind 2 falls to write's default branch and kind 3 to cancel's, which are the socket
            // paths.
            writeTask = new PendingOp(this, 2);
            cancelTask = new PendingOp(this, 3);
            this.connect(foundDevice);
        }
    }

    @Override
    public final void disable() {
        if (adapter != null && !hasPermissions()) {
            this.adapter.disable();
        }
    }

    @Override
    public final ArrayList listDevices() {
        ArrayList list = new ArrayList();
        // When permissions are missing, the list stays empty and the adapter is not queried.
        if (!hasPermissions()) {
            Iterator devices = this.adapter.getBondedDevices().iterator();

            while (devices.hasNext()) {
                BluetoothDevice dev = (BluetoothDevice) devices.next();
                int type = dev.getType();
                PortConfig port = new PortConfig(dev.getName(), dev.getAddress(), dev.getBluetoothClass().getMajorDeviceClass(), type);
                list.add(port);
            }
        }
        return list;
    }

    @Override
    public final boolean isAvailable() {
        return this.adapter != null && this.adapter.isEnabled();
    }

    @Override
    public final synchronized void cancel() {
        if (cancelTask != null) {
            // Kind 1 tears down the gatt; every other kind closes both the pending and the live
            // socket.
            switch (cancelTask.kind) {
                default:
                    if (this.connectThread != null) {
                        // A thread whose socket could not be created has nothing to close.
                        try {
                            if (this.connectThread.socket != null) this.connectThread.socket.close();
                        } catch (IOException ignored) {
                        }

                        this.connectThread = null;
                    }

                    if (this.connectedThread != null) {
                        try {
                            // Closing the socket makes a blocked read in ConnectedThread fail,
                            // which ends that thread.
                            this.connectedThread.socket.close();
                        } catch (IOException ignored) {
                        }

                        this.connectedThread = null;
                    }
                    break;
                case 1:
                    this.gattConnection.disconnect();
            }
        }

        // This is reached even when cancelTask is null. selectMode raises retryCount beforehand so
        // this state 0 starts no retry.
        this.setState(0);
    }

    @Override
    public final void write(byte[] out) {
        // writeTask is null before the first connect, when nothing is connected to write to.
        if (writeTask == null) return;
        switch (writeTask.kind) {
            case 0:
                // GATT writes need state 3, which onDescriptorWrite sets.
                if (this.state != 3) {
                    return;
                }
                try {
                    // Each written block is echoed to the UI as message 3; for example, bytes 65
                    // and 84 are sent as "[65, 84]".
                    this.gattConnection.write(out);
                    ((ConnectionListener) this.listener).notifyReceived(Arrays.toString(out));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            default:
                ConnectedThread r;
                // The thread is read under the lock, but the stream write happens outside it, so a
                // slow write does not hold up the synchronized methods.
                synchronized (this) {
                    if (this.state != 3) {
                        return;
                    }
                    r = this.connectedThread;
                }
                try {
                    r.output.write(out);
                    ((ConnectionListener) r.owner.listener).notifyReceived(Arrays.toString(out));
                } catch (IOException ignored) {
                }
        }
    }

    /**
     * On API 31 and later, returns true when BLUETOOTH_CONNECT or BLUETOOTH_SCAN is not granted;
     * below 31 it always returns false.
     */
    public final boolean hasPermissions() {
        return Build.VERSION.SDK_INT >= 31 && (ContextCompat.checkSelfPermission((Context) context, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission((Context) context, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED);
    }

    public final synchronized void connect(BluetoothDevice btDevice) {
        // A pending attempt is closed only while the state is 2. Any live connection is closed
        // too, then a fresh attempt starts.
        if (this.state == 2 && this.connectThread != null) {
            try {
                this.connectThread.socket.close();
            } catch (IOException ignored) {
            }

            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            try {
                this.connectedThread.socket.close();
            } catch (IOException ignored) {
            }

            this.connectedThread = null;
        }

        this.connectThread = new ConnectThread(this, btDevice);
        connectThread.start();
        this.setState(2);
    }

    public final void onConnectionLost() {
        // State 0 is set first, so a drop while connecting can be retried by ConnectionListener;
        // status 3 is posted in every case.
        this.setState(0);
        ((ConnectionListener) this.listener).notifyStatus(3);
    }

    /**
     * Called by ConnectThread after socket.connect succeeds. It replaces any leftover thread or
     * connection with a ConnectedThread on the new socket, then reports the device name and state
     * 3. It does nothing when hasPermissions returns true.
     */
    public static void startConnected(BluetoothSerial bo, BluetoothSocket socket, BluetoothDevice device) {
            synchronized (bo) {
                if (!bo.hasPermissions()) {
                    ConnectThread connectThread = bo.connectThread;
                    if (connectThread != null) {
                        try {
                            connectThread.socket.close();
                        } catch (IOException ignored) {
                        }
                        bo.connectThread = null;
                    }

                    ConnectedThread connectedThread = bo.connectedThread;
                    if (connectedThread != null) {
                        try {
                            connectedThread.socket.close();
                        } catch (IOException ignored) {
                        }
                        bo.connectedThread = null;
                    }

                    bo.connectedThread = new ConnectedThread(bo, socket);
                    bo.connectedThread.start();
                    ((ConnectionListener)bo.listener).notifyDeviceName(device.getName());
                    bo.setState(3);
                }
            }
    }
}
