package connection;

import android.content.Context;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.ArrayList;

import talretix.ConnectionListener;

/**
 * Base of the transports (BluetoothSerial, ConnectionManager, UsbConnection). Used as it is, it is
 * the idle backend that ConnectionListener holds before a transport is chosen: every method does
 * nothing. cancel() is the one stop call callers use; the Wi-Fi and USB transports stop in
 * disconnect(), which cancel() reaches.
 */
public class ConnectionBase {
    public final Context context;
    public final ConnectionListener listener;
    public int state;

    public ConnectionBase(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void connect(String address) {
    }

    public void cancel() {
        disconnect();
    }

    public void disconnect() {
    }

    /**
     * Turns the radio off again; only Bluetooth does something here.
     */
    public void disable() {
    }

    public boolean isAvailable() {
        return false;
    }

    public ArrayList listDevices() {
        return new ArrayList();
    }

    public void write(byte[] out) {
    }

    public boolean isUsb() {
        return false;
    }

    public UsbSerialDriver getDriver() {
        return null;
    }
}
