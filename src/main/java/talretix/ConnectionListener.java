/*
 * Links a connection backend to the UI Handler. selectMode swaps in the backend for a mode (1
 * Bluetooth serial, 2 ConnectionManager, 3 USB). Backends then report through setState and the
 * notify methods, which post Messages: what 1 is a state change, 2 a received response, 3 an
 * echoed write, 4 the device name and 5 a status code. setState also retries failed connection
 * attempts up to maxRetries times.
 */
package talretix;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.ui.ConnectionHandler;

import connection.ConnectionBase;

public final class ConnectionListener {
    public final Context context;
    public final boolean retryEnabled;
    public ConnectionBase backend;
    public Handler handler;
    public String deviceAddress;
    /**
     * Records whether Bluetooth was on at construction; if it was off, leaving Bluetooth mode
     * switches it off again.
     */
    public final boolean bluetoothEnabled;
    public final int maxRetries;
    public int state;
    public int retryCount;
    public int mode;

    public ConnectionListener(Context context, ConnectionHandler postInitListener) {
        this.context = context;
        this.handler = postInitListener;
        this.mode = 0;
        this.backend = new ConnectionBase(context, this);
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        this.bluetoothEnabled = btAdapter != null && btAdapter.isEnabled();
        this.retryEnabled = true;
        this.state = 0;
        this.maxRetries = 3;
    }

    /**
     * Returns 0 on success, 2 when there is no Bluetooth adapter or no USB device, and 5 when
     * Bluetooth is off. Unknown types reset mode to 0.
     */
    public final int selectMode(int type) {
        if (mode != 0) {
            // Pushing retryCount past maxRetries keeps the state 0 caused by cancel from starting
            // a retry.
            this.retryCount = maxRetries + 1;
            this.backend.cancel();
        }

        // At this point backend is still the old Bluetooth backend, so it is the one disabled.
        if (mode == 1 && type != 1 && retryEnabled && !bluetoothEnabled) {
            backend.disable();
        }

        switch (type) {
            case 1:
                BluetoothSerial b = new BluetoothSerial(context, this);
                backend = b;
                if (b.adapter == null) {
                    this.mode = 0;
                    return 2;
                }

                if (!backend.isAvailable()) {
                    return 5;
                }
                break;
            case 2:
                backend = new ConnectionManager(context, this);
                break;
            case 3:
                UsbConnection u = new UsbConnection(context, this);
                backend = u;
                if (u.listDevices().isEmpty()) {
                    return 2;
                }
                break;
            default:
                this.mode = 0;
                return 0;
        }
        this.mode = type;
        return 0;
    }

    public final void setState(int state) {
        if (handler != null && this.state != state) {
            // a failed connection attempt is retried while attempts remain
            if (this.state == 2 && state == 0 && this.retryCount++ < this.maxRetries) {
                this.state = state;
                String address = this.deviceAddress;
                if (mode != 1 && retryEnabled && !bluetoothEnabled) {
                    backend.disable();
                }

                backend.connect(address);
            } else {
                this.state = state;
                // arg2 packs retryCount plus maxRetries times 256; for example, retryCount 2 gives
                // 2 + 768 = 770.
                handler.obtainMessage(1, state, this.retryCount + this.maxRetries * 256).sendToTarget();
            }
        }
    }

    public final void notifyStatus(int code) {
        if (handler == null) return;
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putInt("notify", code);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public final void notifyData(String data) {
        if (handler == null) return;
        handler.obtainMessage(2, data).sendToTarget();
    }

    public final void notifyReceived(String data) {
        if (handler == null) return;
        handler.obtainMessage(3, data).sendToTarget();
    }

    public final void notifyDeviceName(String name) {
        if (handler == null) return;
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", name);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
