package app.dialog;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import app.ui.DeviceSelectionDialog;
import app.ui.DtcFragment;

import com.valroza.toyota.MainActivity;

import java.util.ArrayList;

/**
 * One Runnable type serves two callers: kind picks the branch and fixes what owner and arg must be.
 * Kind 3 reads the trouble codes on a worker thread (owner DtcFragment, arg the read commands).
 * Kind 4 runs on the UI thread and lists a found Bluetooth device (owner the discovery
 * EventReceiver, arg the BluetoothDevice).
 */
public final class DtcReadTask implements Runnable {

    public final Object owner;

    public final int kind;

    public final Object arg;

    public DtcReadTask(Object owner, int kind, Object arg) {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                DtcFragment fragment = (DtcFragment) owner;
                MainActivity activity = (MainActivity) fragment.activity;
                // The lock is held from each send to its wait, so a reply that comes back at once
                // still finds this thread waiting; wait() releases it for the reply side.
                synchronized (DtcFragment.lock) {
                    try {
                        for (Object command : (ArrayList) arg) {
                            fragment.statusText = (String) command;
                            activity.sendCommand(fragment.statusText, 1);
                            DtcFragment.lock.wait();
                            fragment.ecu.compilePID(fragment.statusText, fragment.response);
                        }
                        // The handler is gone once the screen is left.
                        Handler handler = fragment.scanDialog;
                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt (a new read, the screen left or the link lost) skips the
                        // done message.
                        e.printStackTrace();
                    }
                }
                return;
            }
            default:
                DeviceSelectionDialog.addFoundDevice((DeviceSelectionDialog) ((EventReceiver) owner).target, (BluetoothDevice) arg);
                return;
        }
    }
}
