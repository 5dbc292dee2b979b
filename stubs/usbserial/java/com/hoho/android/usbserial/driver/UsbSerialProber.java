/*
 * Stand-in for the usb-serial-for-android library (com.github.mik3y:usb-serial-for-android), which is
 * not served on Maven Central. It holds only the members that the app calls. Its driver has one port,
 * whose bytes are read from UsbSerialProber.input and written to UsbSerialProber.output as they were
 * when the port was opened: a test sets these to join the port to an ELM327 responder.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the attached devices of the FTDI, Silicon Labs, Prolific and QinHeng serial chips.
 */
public class UsbSerialProber {
    /** The bytes that every opened port reads and writes. */
    public static volatile InputStream input;
    public static volatile OutputStream output;

    private static final int[] VENDOR_IDS = {0x0403, 0x10C4, 0x067B, 0x1A86};

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int vendorId : VENDOR_IDS) {
                if (device.getVendorId() == vendorId) {
                    drivers.add(new StreamDriver(device));
                }
            }
        }
        return drivers;
    }

    static final class StreamDriver implements UsbSerialDriver {
        private final UsbDevice device;
        private final List<UsbSerialPort> ports = Collections.<UsbSerialPort>singletonList(new StreamPort());

        StreamDriver(UsbDevice device) {
            this.device = device;
        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public List<UsbSerialPort> getPorts() {
            return ports;
        }
    }

    static final class StreamPort implements UsbSerialPort {
        private volatile boolean open;
        private volatile InputStream in;
        private volatile OutputStream out;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (open) throw new IOException("Already open");
            in = input;
            out = output;
            open = true;
        }

        @Override
        public void close() throws IOException {
            if (!open) throw new IOException("Already closed");
            open = false;
        }

        @Override
        public int read(byte[] dest, int timeoutMs) throws IOException {
            long end = System.currentTimeMillis() + timeoutMs;
            // Polled, so that close() from another thread ends a waiting read.
            while (open && (in == null || in.available() == 0)) {
                if (timeoutMs > 0 && System.currentTimeMillis() >= end) return 0;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (!open) throw new IOException("Connection closed");
            int count = in.read(dest);
            if (count < 0) throw new IOException("Connection closed");
            return count;
        }

        @Override
        public void write(byte[] src, int timeoutMs) throws IOException {
            if (!open || out == null) throw new IOException("Connection closed");
            out.write(src);
            out.flush();
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (!open) throw new IOException("Connection closed");
        }
    }
}
