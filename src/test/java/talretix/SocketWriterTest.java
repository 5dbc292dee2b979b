package talretix;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketWriterTest {
    @Test
    public void writesPendingBytesEachTimeItIsNotified() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SocketWriter writer = new SocketWriter(out);
        writer.start();
        for (String command : new String[]{"ATZ\r", "0100\r"}) {
            while (writer.getState() != Thread.State.WAITING) Thread.sleep(5);
            synchronized (writer.lock) {
                writer.pending = command.getBytes();
                writer.lock.notify();
            }
        }
        while (writer.getState() != Thread.State.WAITING) Thread.sleep(5);
        writer.interrupt();
        writer.join();
        assertEquals("ATZ\r0100\r", out.toString());
    }
}
