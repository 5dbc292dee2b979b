/*
 * Stand-in for the usb-serial-for-android library (com.github.mik3y:usb-serial-for-android), which is
 * not served on Maven Central. It holds only the members that the app calls; the port's bytes go to
 * the streams set on UsbSerialProber.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

/**
 * One serial port of a USB device.
 */
public interface UsbSerialPort extends Closeable {
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    @Override
    void close() throws IOException;

    /**
     * Returns the number of bytes read, or 0 when timeoutMs (0 = no limit) passes first.
     */
    int read(byte[] dest, int timeoutMs) throws IOException;

    void write(byte[] src, int timeoutMs) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
}
