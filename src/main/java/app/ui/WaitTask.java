/*
 * Mode 0 is a long-lived loop that waits on the console's logLock and, on each notify, posts a
 * mode 1 task to the UI thread, which resends the console's lastCommand. The loop ends only when
 * its thread is interrupted.
 */
package app.ui;

public final class WaitTask implements Runnable {

    public final int mode;
    public final ConsoleFragment owner;

    public WaitTask(ConsoleFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                synchronized (owner.logLock) {
                    try {
                        while (true) {
                            // wait releases logLock until notified and takes it back before the
                            // post below.
                            owner.logLock.wait();
                            // requireActivity throws IllegalStateException once the fragment is
                            // detached, which ends this loop.
                            owner.requireActivity().runOnUiThread(new WaitTask(owner, 1));
                        }
                    }
                    catch (InterruptedException ex) {}
                }
                break;
            default:
                owner.sendCommand(owner.lastCommand); // re-submit previous command.
        }
    }
}
