package talretix;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import connection.ConnectionBase;
import devices.UsbDeviceId;
import usbio.UsbSerialIo;

/**
 * USB serial connection through the usbserial driver library. State codes: 0 no connection, 2
 * connecting, 3 connected, 5 error.
 */
public final class UsbConnection extends ConnectionBase {
    /**
     * Vendor/product ID pairs with display names. findDeviceName returns the first entry matching
     * both IDs.
     */
    public final UsbDeviceId[] knownDevices = {
            new UsbDeviceId(0x0403, 0x6001, "FTDI FT232R"),
            new UsbDeviceId(0x0403, 0x6010, "FTDI FT2232H"),
            new UsbDeviceId(0x0403, 0x6011, "FTDI FT4232H"),
            new UsbDeviceId(0x0403, 0x6014, "FTDI FT232H"),
            new UsbDeviceId(0x0403, 0x6015, "FTDI FT231X(D)"),
            new UsbDeviceId(0x10C4, 0xEA60, "Silabs CP2102"),
            new UsbDeviceId(0x10C4, 0xEA70, "Silabs CP2105"),
            new UsbDeviceId(0x10C4, 0xEA71, "Silabs CP2108"),
            new UsbDeviceId(0x067B, 0x2303, "Profilic PL2303HX"),
            new UsbDeviceId(0x067B, 0x23A3, "Profilic PL2303GC"),
            new UsbDeviceId(0x067B, 0x23B3, "Profilic PL2303GB"),
            new UsbDeviceId(0x067B, 0x23C3, "Profilic PL2303GT"),
            new UsbDeviceId(0x067B, 0x23D3, "Profilic PL2303GL"),
            new UsbDeviceId(0x067B, 0x23E3, "Profilic PL2303GE"),
            new UsbDeviceId(0x067B, 0x23F3, "Profilic PL2303GS"),
            new UsbDeviceId(0x1A86, 0x5523, "Qinheng CH341A"),
            new UsbDeviceId(0x1A86, 0x7523, "Qinheng CH340"),
    };

    public final UsbManager usbManager;        // USB manager
    public UsbSerialPort port;                 // USB port object (opened for reading and writing)
    public UsbSerialDriver driver = null;      // USB chip driver
    public UsbSerialIo reader;                 // Read USB serial input
    public final StringBuilder buffer = new StringBuilder();

    public UsbConnection(Context context, ConnectionListener listener) {
        super(context, listener);
        setState(0);  // No connection.

        // Get UsbManager from Android.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Not synchronized, unlike connect(). Both fields are null-checked and then cleared, so
     * repeated calls only report state 0 again.
     */
    @Override
    public void disconnect() {
        if (reader != null)
            reader.stop();
        reader = null;

        try {
            if (port != null)
                port.close();
        } catch(IOException err) {
            // Ignored.
        }

        port = null;

        setState(0);  // No connection.
    }

    /**
     * Connect to a USB device.
     *
     * @param addr The string versionId;deviceId;baudrate (vendor ID, product ID and baud rate)
     */
    @Override
    public synchronized void connect(final String addr) {
        // Returns without any state change when no supported USB serial device is attached.
        if (!hasDrivers()) return;
        String[] fields = addr.split(";");
        // addr is "vendor;product;baud" in decimal. Fewer than three fields throws
        // ArrayIndexOutOfBoundsException; a non-numeric field throws NumberFormatException.
        int versionId = Integer.parseInt(fields[0]), deviceId = Integer.parseInt(fields[1]), baudrate = Integer.parseInt(fields[2]);

        // Cancel any thread currently running a connection
        if (reader != null)
            reader.stop();
        reader = null;

        // No port until a device below matches and opens. A port left open is closed, which also
        // ends the stopped reader's wait.
        try {
            if (port != null)
                port.close();
        } catch (IOException err) {
            // Ignored.
        }
        port = null;

        // Make a list of all connected USB devices.
        final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

        // Connect to the first USB device matching the requested IDs.
        for (final UsbSerialDriver driver : drivers) {
            // Both IDs must match. The loop breaks after the first matching device is opened.
            if (driver.getDevice().getVendorId() == versionId && driver.getDevice().getProductId() == deviceId) {
                this.driver = driver;

                // Open a connection to the first available driver.
                UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
                // openDevice returns null, for example when the app has no permission for the
                // device. The state goes to 5 and no reader is started.
                if (connection == null) {
                    // No permission or generic failure.
                    this.setState(5);  // Error.
                    return;
                }

                this.setState(2);  // Connecting.

                final List<UsbSerialPort> ports = driver.getPorts();
                // Only the first port of a multi-port chip is used.
                port = ports.get(0);
                try {
                    // Set up the port
                    port.open(connection);
                    // The framing is fixed at 8 data bits, 1 stop bit and no parity; only the baud
                    // rate comes from addr.
                    port.setParameters(baudrate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                } catch (IOException err) {
                    // If open or setParameters fails, returns with state 0 before any reader
                    // starts.
                    // The failed port is let go with its device connection.
                    connection.close();
                    port = null;
                    setState(0);  // No connection.
                    return;
                }

                break;
            }
        }

        // No attached device matches the IDs.
        if (port == null) return;

        // Start reading from the serial port.
        reader = new UsbSerialIo(port, this);
        // A new single-thread executor is created on each connect, and the reader runs as its
        // task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(reader);
        // The executor's thread ends with the reader.
        executor.shutdown();

        ((ConnectionListener) listener).notifyDeviceName(findDeviceName(versionId, deviceId, true));
        setState(3);  // Connected.
    }

    @Override
    public void write(final byte[] buffer) {
        if (port == null) return;
        try {
            // onDataSent is only called after a successful write. An IOException is dropped
            // without changing the state.
            port.write(buffer, 0);

            // Send the outgoing data back to the host so it can be logged.
            ((ConnectionListener) listener).notifyReceived(Arrays.toString(buffer));
        } catch (IOException ignored) { }
    }

    @Override
    public ArrayList<PortConfig> listDevices() {
        ArrayList<PortConfig> deviceList = new ArrayList<>();
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

        for (UsbSerialDriver driver: drivers) {
            String name;
            int vendorId = driver.getDevice().getVendorId(), deviceId = driver.getDevice().getProductId();

            // Unknown devices get an empty name in this list.
            name = findDeviceName(vendorId, deviceId, false);
            // The address is "vendor:product" in decimal, e.g. 0x0403/0x6001 gives "1027:24577".
            String addr = String.format(Locale.getDefault(), "%d:%d", vendorId, deviceId);

            deviceList.add(new PortConfig(name, addr, vendorId, deviceId));
        }

        return deviceList;
    }

    @Override
    public boolean isUsb() {
        return true;
    }

    @Override
    public UsbSerialDriver getDriver() {
        return driver;
    }

    /**
     * Find an English name for a VendorId and DeviceId based on a list of known values.
     *
     * @param vendorId The vendor ID.
     * @param deviceId The product ID.
     * @return A name or default string.
     */
    public String findDeviceName(int vendorId, int deviceId, boolean useGeneric) {
        for (UsbDeviceId dev : knownDevices) {
            if (vendorId == dev.vendorId && deviceId == dev.productId) {
                return (String) dev.name;
            }
        }

        if (useGeneric) {
            // Example: vendor 0x1234, product 0xAB gives "/usb/ven_1234&dev_00AB".
            return String.format(Locale.getDefault(), "/usb/ven_%04X&dev_%04X", vendorId, deviceId);
        } else {
            return "";
        }
    }

    /**
     * Runs a full driver probe on every call.
     */
    public boolean hasDrivers() {
        return !UsbSerialProber.getDefaultProber().findAllDrivers(usbManager).isEmpty();
    }

    /**
     * Synchronized so the stored state and the listener notification happen together with
     * connect().
     */
    public synchronized void setState(int state) {
        this.state = state;
        ((ConnectionListener) listener).setState(state);
    }
}
