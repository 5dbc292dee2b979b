package usbio;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

import talretix.UsbConnection;

/**
 * Reads the USB serial port on its executor thread. Bytes are appended to the connection's buffer
 * as chars, and each reply is passed on when the '>' prompt arrives, as SocketReader does.
 */
public final class UsbSerialIo implements Runnable {
    public final UsbSerialPort port;
    public final UsbConnection owner;
    public volatile boolean running = true;

    public UsbSerialIo(UsbSerialPort port, UsbConnection owner) {
        this.port = port;
        this.owner = owner;
    }

    /**
     * Ends the loop; a read in progress ends when the port is closed.
     */
    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[512];
        try {
            while (running) {
                // A timeout of 0 waits until bytes arrive.
                int count = port.read(buffer, 0);
                for (int i = 0; i < count && running; i++) {
                    owner.buffer.append((char) buffer[i]);
                    if (buffer[i] == '>') {
                        owner.listener.notifyData(owner.buffer.toString());
                        owner.buffer.setLength(0);
                    }
                }
            }
        } catch (IOException err) {
            // A port closed by disconnect() after stop() is not a lost connection.
            if (running) {
                owner.setState(0);  // No connection.
                owner.listener.notifyStatus(3);  // Connection lost.
            }
        }
    }
}
