package talretix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * This thread handles TCP network connections. It handles reading and writing, passing data
 * back to the main thread.
 */
public final class SocketReader extends Thread {
    public StringBuilder lineBuffer;
    public final ConnectionManager manager;
    public final Socket socket;
    public final InputStream input;
    public final OutputStream output;
    public final SocketWriter writer;

    /**
     * If getInputStream fails, the output stream is never requested and both stay null. The writer
     * thread starts at once with whatever output was obtained.
     */
    public SocketReader(ConnectionManager manager, Socket socket) {
        this.manager = manager;
        this.socket = socket;

        // Get the input and output streams. The output stream is only requested if the input
        // stream was obtained.
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        try {
            tmpIn = socket.getInputStream();
        } catch (IOException err) {
            // Ignored.
        }

        if (tmpIn != null) {
            try {
                tmpOut = socket.getOutputStream();
            } catch (IOException err) {
                // Ignored.
            }
        }

        input = tmpIn;
        output = tmpOut;
        writer = new SocketWriter(output);
        writer.start();
    }

    /**
     * Queue data to be written to TCP socket.
     * @param buffer The bytes to write.
     */
    public void write(byte[] buffer) {
        // Hand the data to the writer thread and wake it up.
        SocketWriter writer = this.writer;
        // The notify wakes the writer, which writes whatever pending holds when it runs.
        // Bytes the writer has not taken yet stay ahead of the new ones.
        synchronized (writer.lock) {
            byte[] pending = Arrays.copyOf(writer.pending, writer.pending.length + buffer.length);
            System.arraycopy(buffer, 0, pending, writer.pending.length, buffer.length);
            writer.pending = pending;
            writer.lock.notify();
        }

        // Echo it back to the log.
        ((ConnectionListener) this.manager.listener).notifyReceived(Arrays.toString(buffer));
    }

    @Override
    public void run() {
        int numBytes;
        // Up to 512 bytes are read per call. A reply can span several reads, so partial text stays
        // in lineBuffer between reads.
        byte[] buffer = new byte[512];

        lineBuffer = new StringBuilder();

        while (true) {
            try {
                // Read from the input stream.
                numBytes = input.read(buffer);
                // read returns -1 at end of stream. Throwing here sends a closed peer through the
                // same lost-connection path.
                if (numBytes < 0)
                    throw new IOException("End of stream");

                // Send a line of data back to the listener every time a ">" is encountered.
                for (int i = 0; i < numBytes; i++) {
                    // Each byte is cast straight to a char, with no charset decoding.
                    char nextChar = (char) buffer[i];
                    lineBuffer.append(nextChar);

                    // The '>' prompt stays at the end of the delivered line.
                    if (buffer[i] == '>') {
                        ((ConnectionListener) this.manager.listener).notifyData(lineBuffer.toString());
                        lineBuffer.setLength(0);
                    }
                }
            } catch (IOException err) {
                // Connection was lost; handle this on the UI thread.
                this.manager.setState(0);  // No connection.
                ((ConnectionListener) this.manager.listener).notifyStatus(3);  // Connection lost.
                // Ends the thread; the reader is not restarted here.
                break;
            }
        }
    }
}
