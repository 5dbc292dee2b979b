/*
 * Coordinates with the test screen through SensorsFragment fields. UI listeners drop a command
 * into lastValue. The mode 0 loop sends it and then each selected command, blocking on
 * SensorsFragment.lock until woken after a reply, and parses responseData with compilePID. When
 * compilePID succeeds and timings are set, it starts a mode 1 thread as idleThread. That thread
 * lowers selectedActiveTest once per second, queues the stop command through lastValue and waits
 * until the loop has taken it. Progress reaches the activeTestTask handler as empty messages 0, 2,
 * 3 and 4.
 */
package app.ui;

import android.os.Handler;

import com.valroza.toyota.MainActivity;

// Background workers of the test screen: mode 0 is the command loop that sends the queued
// and the selected commands and parses the replies; any other mode counts the active test's
// timings down, sends the stop command between them and reports progress to the handler.
public final class TestPollTask implements Runnable {

    public final SensorsFragment owner;
    public final int mode; // 0 command loop, anything else countdown

    public TestPollTask(SensorsFragment owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch(mode) {
            case 0: // main polling loop
            {
                // Records whether anything went out in this pass, which chooses between a refresh
                // message and a short sleep.
                boolean sentCommand;
                try {
                    // An interrupt ends the loop here or, during wait or sleep, through the
                    // InterruptedException caught below.
                    while (!Thread.currentThread().isInterrupted()) {
                        sentCommand = false;
                        // Held from each send to its wait (wait releases it), so a reply cannot notify before the wait.
                        synchronized (SensorsFragment.lock) {
                        // lastValue is a one-shot slot filled by the UI listeners. Clearing it
                        // as it is taken makes each command go out once.
                        if (!owner.lastValue.isEmpty()) {
                            owner.pendingCommand = owner.lastValue;
                            owner.lastValue = "";
                            ((MainActivity)owner.activityCallbacks).sendCommand(owner.pendingCommand, 3);
                            // The inner synchronized re-enters the monitor the outer block already
                            // holds; wait gives up all holds while blocked and takes them back
                            // before returning.
                            synchronized (SensorsFragment.lock) {
                                SensorsFragment.lock.wait();
                            }
                            owner.ecu.compilePID(owner.pendingCommand, owner.responseData);
                            if (owner.ecu.getCompilePIDStatus() == 0)
                            {
                                // Status 0 with timings set starts the countdown unless one is
                                // already running; idleThread must already hold a Thread object,
                                // since isAlive is called on it.
                                if ((owner.activeTestValue > 0 || owner.seekValue > 0) && !owner.idleThread.isAlive()) {
                                    owner.idleThread = new Thread(new TestPollTask(owner, 1));
                                    owner.idleThread.start();
                                }
                            } else {
                                // Any other status cancels both timings and sends message 2.
                                owner.activeTestValue = 0;
                                owner.seekValue = 0;
                                Handler handler = owner.activeTestTask;
                                if (handler != null) handler.sendEmptyMessage(2);
                            }
                            sentCommand = true;
                        }
                        // Each selected entry is sent and waited for in turn. The pass stops as
                        // soon as running turns false, and empty entries are skipped.
                        for (int i = 0; i < owner.selectedNames.size(); i++) {
                            if (!owner.running) break;
                            if (owner.running) {
                                String cmd = (String) owner.selectedNames.get(i);
                                if (cmd.isEmpty()) continue;
                                owner.pendingCommand = cmd;
                                ((MainActivity)owner.activityCallbacks).sendCommand(owner.pendingCommand, 3);
                                synchronized (SensorsFragment.lock) {
                                    SensorsFragment.lock.wait();
                                }
                                owner.ecu.compilePID(owner.pendingCommand, owner.responseData);
                                sentCommand = true;
                            }
                        }
                        }
                        // Message 0 follows only a pass that sent something; an idle pass sleeps
                        // 50 ms so the loop does not spin.
                        if (sentCommand)
                        {
                            Handler handler = owner.activeTestTask;
                            if (handler != null) handler.sendEmptyMessage(0);
                        }
                        else Thread.sleep(50);
                    }
                } catch (InterruptedException ignored) {
                }
                break;
            }

            default: // drive the active test duration down to zero
                        // Total seconds left across both phases. For example, durations 5 and 3
                        // start it at 8, and each second lowers it by one and sends message 3.
                        owner.selectedActiveTest = owner.activeTestValue + owner.seekValue;
                        if (owner.activeTestValue > 0) {
                for (int i = 0; i < owner.activeTestValue; i++) {
                    try {
                        // An interrupt during the countdown is printed and the loop goes on, so it
                        // cannot cut a phase short.
                        Thread.sleep(1000);
                        owner.selectedActiveTest--;
                        Handler handler = owner.activeTestTask;
                        if (handler != null) handler.sendEmptyMessage(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                owner.activeTestValue = 0;
                // Between the phases the stop command is queued and message 4 sent; the poll below
                // blocks until the mode 0 loop has taken lastValue and cleared it.
                owner.lastValue = owner.ecu.getSendForStopTest();
                Handler handler = owner.activeTestTask;
                if (handler != null) handler.sendEmptyMessage(4);
                while (!owner.lastValue.isEmpty()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
                        if (owner.seekValue > 0) {
                for (int i = 0; i < owner.seekValue; i++) {
                    try {
                        Thread.sleep(1000);
                        owner.selectedActiveTest--;
                        Handler handler = owner.activeTestTask;
                        if (handler != null) handler.sendEmptyMessage(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // With both timings back at 0, later successful replies start no new countdown
                // until a listener sets them again.
                owner.seekValue = 0;
            }
                        // Message 2 is sent once both phases end, the same message the loop sends
                        // when compilePID reports a nonzero status.
                        Handler handler = owner.activeTestTask;
                        if (handler != null) handler.sendEmptyMessage(2);
                        break;
        }
    }
}
