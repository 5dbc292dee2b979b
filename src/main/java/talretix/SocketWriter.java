package talretix;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This sub-thread handles writing to the TCP socket.
 */
public final class SocketWriter extends Thread {
    public final OutputStream output;
    public volatile byte[] pending;
    public final Object lock;

    public SocketWriter(OutputStream output) {
        this.output = output;
        // Starts empty so pending is never null before the first write.
        this.pending = new byte[]{};
        lock = new Object();
    }

    @Override
    public void run() {
        // Leaves the loop only when interrupted while waiting. Write failures are printed and the
        // loop continues.
        while (true) {
            synchronized(lock) {
                // Wait until we have something to write. Wake when the object attribute is mutated.
                try {
                    // Waits only while nothing is pending, so a notify sent before this wait is not
                    // lost; each command is written once.
                    while (pending.length == 0) lock.wait();
                } catch (InterruptedException err) {
                    // Our job is complete.
                    break;
                }

                // Write to the socket. If the thread is interrupted during this block, it should
                // be handled next loop.
                try {
                    output.write(pending);
                } catch (IOException err) {
                    err.printStackTrace();
                }
                pending = new byte[]{};
            }
        }
    }
}
