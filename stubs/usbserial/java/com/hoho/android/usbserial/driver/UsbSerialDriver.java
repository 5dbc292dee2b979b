/*
 * Stand-in for the usb-serial-for-android library (com.github.mik3y:usb-serial-for-android), which is
 * not served on Maven Central. It holds only the members that the app calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * The driver of one attached USB serial device.
 */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
