/*
 * Runs background work for EfiDashboardFragment, chosen by mode. Mode 0 sweeps the gauges to
 * maximum and back by posting two GaugeResetTask instances to the UI thread. Any other mode sends
 * commands through MainActivity.sendCommand one at a time and waits on EfiDashboardFragment.LOCK
 * after each, so it depends on the reply path notifying that lock; after each wait, the pid name
 * in statusText and owner.pendingCommand are passed to the ECU. Polling continues until the thread
 * is interrupted, which either fails the loop check or throws out of wait.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;

import com.valroza.toyota.MainActivity;

import java.util.ArrayList;

public final class PollingTask implements Runnable {

    public final int mode;
    public final EfiDashboardFragment owner;

    public PollingTask(EfiDashboardFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                try { // gauge self test
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // An interrupted sleep is only printed, so the sweep continues with a shorter
                    // pause.
                    ex.printStackTrace();
                }
                // The activity is fetched once; if the fragment is detached, both UI posts are
                // skipped but the sleeps still run.
                Activity activity = owner.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new GaugeResetTask(this, 0));
                }
                try { // return to idle
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                if (activity != null) {
                    activity.runOnUiThread(new GaugeResetTask(this, 1));
                }
                break;
            default:
                try {
                    Thread.sleep(1000);
                    // Held from each send to its wait (wait releases it), so a reply cannot notify before the wait.
                    synchronized (EfiDashboardFragment.LOCK) {
                    // ATI is the first command sent and waited on before any pid polling starts.
                    owner.statusText = "ATI";
                    ((MainActivity)owner.activityCallbacks).sendCommand("ATI", 7);
                    synchronized (EfiDashboardFragment.LOCK) { // wait for the reply
                        EfiDashboardFragment.LOCK.wait();
                    }
                    while (!Thread.currentThread().isInterrupted()) { // loop until interrupted
                        // A null or empty list skips this step; otherwise each secondary pid is
                        // read once per outer pass.
                        if (owner.secondaryPidNames != null && owner.secondaryPidNames.size() > 0) {
                            // The unchecked cast assumes the list holds only strings; any other
                            // element fails with ClassCastException when the loop reads it.
                            for (String pid : (ArrayList<String>) owner.secondaryPidNames) {
                                owner.statusText = pid;
                                ((MainActivity)owner.activityCallbacks).sendCommand(pid, 7);
                                synchronized (EfiDashboardFragment.LOCK) {
                                    EfiDashboardFragment.LOCK.wait();
                                }
                                // compile the ecu reply for this pid
                                owner.ecu.compilePID(owner.statusText, owner.pendingCommand);
                            }
                        }
                        if (owner.activePidNames != null && owner.activePidNames.size() > 0) {
                            // poll active pids
                            for (int j=0; j<5; j++) {
                                for (String pid2 : (ArrayList<String>) owner.activePidNames) {
                                    owner.statusText = pid2;
                                    ((MainActivity)owner.activityCallbacks).sendCommand(pid2, 7);
                                    synchronized (EfiDashboardFragment.LOCK) {
                                        EfiDashboardFragment.LOCK.wait();
                                    }
                                    // compile the ecu reply for this pid
                                    owner.ecu.compilePID(owner.statusText, owner.pendingCommand);
                                }
                                // Copying the field to a local means the null check and the send
                                // use the same Handler.
                                Handler gaugeUpdater = owner.gaugeUpdater;
                                if (gaugeUpdater != null) {
                                    // update dashboard gauges
                                    gaugeUpdater.sendEmptyMessage(0);
                                }
                            }
                        }
                    }
                    }
                } catch (InterruptedException ex) {
                    // An interrupt during wait lands here and ends the task; the monitor on LOCK
                    // is released as the exception leaves the synchronized block.
                    ex.printStackTrace();
                }
        }
    }
}
