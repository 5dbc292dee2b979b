package app.ui;

import android.os.Handler;

import com.valroza.toyota.MainActivity;
import com.valroza.toyota.NavigationDrawerFragment;

/**
 * kind picks the branch in run() and owner is the object that branch acts on: 8 brings the
 * drawer toggle in step with the drawer (a NavigationDrawerFragment), 9 is the worker of the
 * reset-ECU-memory progress dialog (a ClearMemoryProgressDialog).
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object owner;

    public TaskRunnable(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Sends the running utility's command and waits on LOCK for the reply. A reply that compiles
     * sets result 255, anything else 254; the utility screen then closes the progress dialog
     * (message 1) and shows the result dialog (message 2). An interrupt ends the worker silently.
     */
    private final void runUtility() {
        UtilityFragment host = ((ClearMemoryProgressDialog) this.owner).host;
        String command = host.ecu.getSendForTestID(host.status, 0);
        int outcome = 254;
        if (!command.isEmpty()) {
            synchronized (UtilityFragment.LOCK) {
                try {
                    ((MainActivity) host.activityCallbacks).sendCommand(command, 5);
                    UtilityFragment.LOCK.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            host.ecu.compilePID(command, host.response);
            if (host.ecu.getCompilePIDStatus() == 0) {
                outcome = 255;
            }
        }
        host.result = outcome;
        Handler handler = host.selectionListener;
        if (handler != null) {
            handler.sendEmptyMessage(1);
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 8:
                ((NavigationDrawerFragment) this.owner).drawerPresenter.syncState();
                return;
            case 9:
                runUtility();
                return;
        }
    }
}
