/*
 * Runs a BLE serial link over GATT as a chain of callbacks. connect registers the broadcast
 * receivers and opens the gatt. Once the connection is up, discovery looks for the fff0 service
 * with its read and write characteristics and asks for a 512-byte MTU. onMtuChanged then sets the
 * chunk size and enables notifications or indications. A successful descriptor write marks the
 * link connected in state 3. Outgoing data is split into mtu-sized chunks with one write in
 * flight; onCharacteristicWrite sends the rest from the queue. Setup failures call resetState, and
 * later failures call failConnection.
 */
package talretix;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import app.dialog.SwipeCallbacks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

public final class GattConnection extends BluetoothGattCallback {
    /**
     * Standard Client Characteristic Configuration Descriptor, written to turn on notifications or
     * indications.
     */
    public static final UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The service, and within it the characteristics that notify incoming data and that accept
     * writes.
     */
    public static final UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID readCharUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID writeCharUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public final Context context;
    public final IntentFilter receiverFilter;
    public final BluetoothEventReceiver pairingReceiver;
    public final BluetoothEventReceiver disconnectReceiver;
    public BluetoothDevice device;
    /**
     * The backend to report to, always cast to BluetoothSerial. It is null after disconnect, which
     * silences all reports.
     */
    public ConnectionBackend listener;
    /**
     * Set once the serial service is found; the getClass() calls on it throw NullPointerException
     * while it is unset.
     */
    public SwipeCallbacks profile;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic readCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Set by disconnect, resetState and failConnection, and most callbacks ignore events once it
     * is set.
     */
    public boolean disconnected;
    /**
     * True only after the CCCD write succeeded; write and onCharacteristicWrite require it.
     */
    public boolean connected;
    /**
     * Payload bytes per write: 20 until an MTU is negotiated, then the MTU minus the 3-byte ATT
     * header, so 512 gives 509.
     */
    public int mtu;
    /**
     * Chunks waiting to be written. In write and onCharacteristicWrite it is changed under its own
     * lock together with writePending.
     */
    public final ArrayList queue;
    /**
     * True while a chunk is in flight, so that new data queues behind it.
     */
    public boolean writePending;

    public GattConnection(Context context, BluetoothDevice device) {
        this.mtu = 20;
        this.context = context;
        this.device = device;
        this.queue = new ArrayList();
        this.receiverFilter = new IntentFilter();
        this.receiverFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        this.receiverFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        this.pairingReceiver = new BluetoothEventReceiver(this, 0);
        this.disconnectReceiver = new BluetoothEventReceiver(this, 1);
    }

    public final void connect(ConnectionBackend listener) throws IOException {
        // Throws while a gatt is open or the link is up; disconnect clears both.
        if (connected || gatt != null) throw new IOException("already connected");
        disconnected = false;
        this.listener = listener;
        IntentFilter disconnectFilter = new IntentFilter("com.valroza.toyota.Disconnect");
        // On API 33 and later the disconnect receiver is registered as not exported, so other apps
        // cannot send it this broadcast.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(disconnectReceiver, disconnectFilter, Context.RECEIVER_NOT_EXPORTED); else context.registerReceiver(disconnectReceiver, disconnectFilter);
        context.registerReceiver(pairingReceiver, receiverFilter);
        // autoConnect false requests a direct connection, and from API 23 the LE transport is
        // forced.
        gatt = Build.VERSION.SDK_INT < 23 ? device.connectGatt(context, false, this) : device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);

        if (gatt == null) {
            throw new IOException("connectGatt failed");
        }

    }

    public final void disconnect() {
        // Clearing listener first means callbacks that arrive during teardown reach no backend.
        listener = null;
        device = null;
        disconnected = true;

        synchronized (queue) {
            writePending = false;
            queue.clear();
        }

        readCharacteristic = null;
        writeCharacteristic = null;
        if (gatt != null) {
            gatt.disconnect();

            try {
                gatt.close();
            } catch (Exception ignored) {
            }

            gatt = null;
            connected = false;
        }

        // unregisterReceiver throws for a receiver that is not registered, so failures here are
        // swallowed.
        try {
            context.unregisterReceiver(pairingReceiver);
        } catch (Exception ignored) {
        }

        try {
            context.unregisterReceiver(disconnectReceiver);
        } catch (Exception ignored) {
        }

    }

    /**
     * Used while the link is being set up: a move from state 2 to state 0 is a failed attempt that
     * ConnectionListener may retry.
     */
    public final void resetState() {
        disconnected = true;
        ConnectionBackend listener = this.listener;
        if (listener != null) {
            ((BluetoothSerial) listener).setState(0);
        }

    }

    /**
     * Used once the link works, and reports a lost connection instead of a failed attempt.
     */
    public final void failConnection() {
        writePending = false;
        disconnected = true;
        ConnectionBackend listener = this.listener;
        if (listener != null) {
            ((BluetoothSerial) listener).onConnectionLost();
        }

    }

    public final void write(byte[] data) throws IOException {
        if (disconnected || !connected || writeCharacteristic == null) {
            throw new IOException("not connected");
        }

        // the first chunk is written right away when nothing is pending, the rest is queued
        byte[] first = null;
        synchronized (queue) {
            byte[] chunk;
            if (data.length <= mtu) {
                chunk = data;
            } else {
                chunk = Arrays.copyOfRange(data, 0, mtu);
            }

            // The chunk is queued when a write is in flight or other chunks are waiting, which
            // keeps the order.
            if (writePending || !queue.isEmpty()) {
                queue.add(chunk);
            } else {
                profile.getClass();
                writePending = true;
                first = chunk;
            }

            if (data.length > mtu) {
                // With mtu 20 and 45 bytes there are (45+19)/20 = 3 chunks: bytes 0-19 go first or
                // to the queue, then 20-39 and 40-44 are queued.
                for (int nChunks = 1; nChunks < (data.length + mtu - 1) / mtu; ++nChunks) {
                    queue.add(Arrays.copyOfRange(data, nChunks * mtu,
                            Math.min((nChunks + 1) * mtu, data.length)));
                }
            }
        }

        // The first chunk is written outside the lock; the remaining chunks leave from
        // onCharacteristicWrite.
        if (first != null) {
            writeCharacteristic.setValue(first);
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                IOException error = new IOException("write failed");
                failConnection();
            }
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (!disconnected) {
            profile.getClass();
            // Only changes to the read characteristic count as incoming data.
            if (!disconnected && characteristic == readCharacteristic) {
                byte[] data = readCharacteristic.getValue();
                if (listener != null) {
                    BluetoothSerial serial = (BluetoothSerial) listener;
                    for (byte b : data) {
                        byte value = b;
                        // Each byte becomes one char, so "OK\r>" ends in a single
                        // notifyData("OK\r>") call and empties the buffer.
                        serial.buffer.append((char) value);
                        if (value == '>') {
                            ((ConnectionListener) serial.listener).notifyData(serial.buffer.toString());
                            serial.buffer.setLength(0);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (!disconnected && connected && writeCharacteristic != null) {
            // A non-zero status (0 is GATT success) is a failed write and drops the connection.
            if (status != 0) {
                IOException error = new IOException("write failed");
                failConnection();
            } else {
                this.profile.getClass();
                if (!this.disconnected) {
                    if (characteristic == this.writeCharacteristic) {
                        byte[] data = null;
                        synchronized (this.queue) {
                            // The next chunk is taken under the lock. writePending clears only
                            // when the queue is empty, so a later write() sends directly.
                            if (!this.queue.isEmpty()) {
                                this.profile.getClass();
                                this.writePending = true;
                                data = (byte[]) this.queue.remove(0);
                            } else {
                                this.writePending = false;
                            }
                        }
                        if (data != null) {
                            this.writeCharacteristic.setValue(data);
                            if (!this.gatt.writeCharacteristic(this.writeCharacteristic)) {
                                IOException error = new IOException("write failed");
                                failConnection();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // 2 = connected, 0 = disconnected
        if (newState == 2) {
            // Discovery continues in onServicesDiscovered; if it cannot start, the attempt fails
            // through resetState.
            if (!gatt.discoverServices()) {
                IOException error = new IOException("discoverServices failed");
            } else {
                return;
            }
        } else if (newState != 0) {
            return;
        } else if (connected) {
            IOException error = new IOException("gatt status " + status);
            failConnection();
            return;
        } else {
            IOException error = new IOException("gatt status " + status);
        }
        resetState();
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        profile.getClass();
        // Only the CCCD of the read characteristic completes setup.
        if (!disconnected && descriptor.getCharacteristic() == readCharacteristic) {
            if (status != 0) {
                IOException error = new IOException("write descriptor failed");
                resetState();
            } else {
                if (listener != null) {
                    ((BluetoothSerial) listener).setState(3);
                }
                connected = true;
            }
        }
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // If the exchange fails, the previous mtu stays in effect.
        if (status == 0) {
            this.mtu = mtu - 3;
        }
        // The write characteristic must allow writes with or without response; otherwise setup
        // fails at the final resetState.
        if ((writeCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE)) == 0) {
            IOException error = new IOException("write characteristic not writable");

        } else if (gatt.setCharacteristicNotification(readCharacteristic, true)) {
            BluetoothGattDescriptor readDescriptor = readCharacteristic.getDescriptor(cccdUuid);
            if (readDescriptor == null) {
                IOException error = new IOException("no CCCD descriptor for read characteristic");
            } else {
                int properties = readCharacteristic.getProperties();
                // Indication is chosen when the characteristic offers it. Without indicate or
                // notify, setup fails at once.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    readDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                } else {
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                        IOException error = new IOException("no indication/notification for read characteristic (" + properties + ")");
                        resetState();
                        return;
                    }
                    readDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }

                // On success, setup continues in onDescriptorWrite; every other path in this
                // method ends in resetState.
                if (gatt.writeDescriptor(readDescriptor)) {
                    return;
                }
                IOException error = new IOException("read characteristic CCCD descriptor not writable");
            }
        } else {
            IOException error = new IOException("no notification for read characteristic");
        }
        resetState();
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (!disconnected) {
            // A fresh discovery starts with no write in flight.
            writePending = false;
            for (BluetoothGattService service : gatt.getServices()) {

                // The first fff0 service creates the profile, whose owner is this connection, and
                // both characteristics are looked up in that service.
                if (service.getUuid().equals(serviceUuid)) {
                    profile = new SwipeCallbacks(0, this);
                }

                if (profile != null) {
                    GattConnection bt = (GattConnection) profile.owner;
                    bt.readCharacteristic = service.getCharacteristic(readCharUuid);
                    bt.writeCharacteristic = service.getCharacteristic(writeCharUuid);
                    break;
                }
            }

            if (!disconnected) {
                // A missing service or a missing characteristic fails the attempt.
                if (profile == null || readCharacteristic == null || writeCharacteristic == null) {
                    for (BluetoothGattService service : gatt.getServices()) {
                        Iterator characteristics = service.getCharacteristics().iterator();

                        while (characteristics.hasNext()) {
                            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) characteristics.next();
                        }
                    }

                    IOException error = new IOException("no serial profile found");
                    resetState();
                } else {
                    // Setup continues in onMtuChanged once the MTU exchange answers.
                    if (!gatt.requestMtu(512)) {
                        IOException error = new IOException("request MTU failed");
                        resetState();
                    }
                }
            }
        }
    }
}
