package talretix;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ConnectedThread extends Thread {
    public final BluetoothSerial owner;
    public final BluetoothSocket socket;
    public final InputStream input;
    public final OutputStream output;

    /**
     * If getting a stream fails, input or output stays null.
     * run() then reports the connection lost.
     */
    public ConnectedThread(BluetoothSerial serial, BluetoothSocket Socket) {
        this.owner = serial;
        this.socket = Socket;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = Socket.getInputStream();
            outputStream = Socket.getOutputStream();
        } catch (IOException ignored) {
        }

        this.input = inputStream;
        this.output = outputStream;
    }

    @Override
    public final void run() {
        // Bytes are appended to the owner's buffer as chars. A response can span several reads and
        // ends at '>'.
        byte[] buffer = new byte[512];

        int count;
        try {
            if (this.input == null || this.output == null) throw new IOException("No stream");
            while (true) {
                // Blocks until bytes arrive. Closing the socket from cancel ends the wait with an
                // IOException.
                count = this.input.read(buffer);
                // read returns -1 once the remote device closes the stream: a lost connection too.
                if (count < 0) throw new IOException("End of stream");
                int i = 0;
                while (i < count) {
                    this.owner.buffer.append((char) buffer[i]);
                    // '>' is the prompt that ends a response
                    if (buffer[i] == '>') {
                        ((ConnectionListener) this.owner.listener).notifyData(this.owner.buffer.toString());
                        this.owner.buffer.setLength(0);
                    }
                    ++i;
                }
            }
        } catch (IOException e) {
            // Any read failure, including a socket closed by cancel, is reported as a lost
            // connection.
            this.owner.onConnectionLost();
        }
    }
}
