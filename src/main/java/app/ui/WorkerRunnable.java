/*
 * Runs one of six background jobs, picked by kind, against an owner screen or activity. Most jobs
 * send adapter commands through MainActivity.sendCommand and then wait on a lock shared with the
 * owner. Each wait depends on another thread notifying that lock; the job then reads the owner's
 * result or response field. Progress and values go back to the UI through the owner's Handler
 * messages. Kind 8 only enables a button, and kind 11 calls checkLicense every two seconds while a
 * counter stays positive.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.valroza.toyota.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * kind picks the branch in run() and owner is the object that branch casts and acts on. A kind
 * paired with an object of the wrong type throws ClassCastException. A kind not listed does
 * nothing.
 */
public final class WorkerRunnable implements Runnable {
    public final int kind;
    public final Object owner;

    public WorkerRunnable(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    // Probes every address / protocol / baud rate combination and reports the ones that answer.
    private final void initAdapter() {
        EcuFinderFragment ecuFinderFragment = (EcuFinderFragment) this.owner;
        try {
          // Held from each send to its wait (wait releases it), so a reply that comes back before
          // the wait still finds this thread waiting.
          synchronized (EcuFinderFragment.LOCK) {
            // These three are standard ELM327 commands: reset, echo off and allow long messages.
            // The array is reused at the end of each answering combination to put the adapter back
            // to its start state.
            String[] strArr = {"ATZ", "ATE0", "ATAL"};
            // Messages to scanTask mark the stages: 1 before the reset, 4 once an ELM327 has
            // answered, 3 for each combination tried, 0 for a combination that answered, and 2 at
            // the end.
            ecuFinderFragment.scanTask.sendEmptyMessage(1);
            String str = strArr[0];
            ((MainActivity) ecuFinderFragment.callbacks).sendCommand(str, 9);
            // Re-entering a monitor the thread already holds is allowed in Java, so this inner
            // block changes nothing; wait still releases the lock fully.
            synchronized (EcuFinderFragment.LOCK) {
                EcuFinderFragment.LOCK.wait();
            }
            // If the reset reply does not contain ELM327, no scan is done and control goes
            // straight to message 2.
            if (ecuFinderFragment.result.contains("ELM327")) {
                ecuFinderFragment.scanTask.sendEmptyMessage(4);
                // Starts at 1 because ATZ has already been sent above.
                for (int i5 = 1; i5 < 3; i5++) {
                    String str2 = strArr[i5];
                    ((MainActivity) ecuFinderFragment.callbacks).sendCommand(str2, 9);
                    synchronized (EcuFinderFragment.LOCK) {
                        EcuFinderFragment.LOCK.wait();
                    }
                }
                // Slots: 0 protocol, 1 baud rate, 2 init address, 3 header, 4 the fixed 81
                // request. A slot whose value is not matched below keeps what the previous
                // combination left in it.
                String[] strArr2 = {"", "", "", "", "81"};
                // Both ends of the address range are included; if start is above end, no
                // combination is tried.
                for (int i7 = ecuFinderFragment.startAddressIndex; i7 <= ecuFinderFragment.endAddressIndex; i7++) {
                    for (int i8 : ecuFinderFragment.protocols) {
                        for (int i9 : ecuFinderFragment.baudRates) {
                            Message obtainMessage = ecuFinderFragment.scanTask.obtainMessage(3);
                            Bundle bundle = new Bundle();
                            bundle.putInt("ecu_address", i7);
                            bundle.putInt("ecu_rate", i9);
                            bundle.putInt("ecu_protocol", i8);
                            obtainMessage.setData(bundle);
                            ecuFinderFragment.scanTask.sendMessage(obtainMessage);
                            // Protocol index 0 sends ATSP4, 1 sends ATSP5, 2 sends ATSP3.
                            if (i8 != 0) {
                                if (i8 == 1) {
                                    strArr2[0] = "ATSP5";
                                } else if (i8 == 2) {
                                    strArr2[0] = "ATSP3";
                                }
                            } else {
                                strArr2[0] = "ATSP4";
                            }
                            // Only 9600 and 10400 are mapped; any other rate leaves slot 1 as it
                            // was.
                            if (i9 == 9600) {
                                strArr2[1] = "ATIB96";
                            } else if (i9 == 10400) {
                                strArr2[1] = "ATIB10";
                            }
                            // %02X gives two uppercase hex digits, so address 17 gives ATIIA11 and
                            // 255 gives ATIIAFF.
                            strArr2[2] = "ATIIA" + String.format("%02X", Integer.valueOf(i7));
                            if (i8 == 0 || i8 == 1) {
                                // For protocols 0 and 1 the address sits inside the header, so
                                // address 17 gives ATSH8111F0. Protocol 2 always uses one fixed
                                // header.
                                strArr2[3] = "ATSH81" + String.format("%02X", Integer.valueOf(i7)) + "F0";
                            } else if (i8 == 2) {
                                strArr2[3] = "ATSH686AF0";
                            }
                            // Each command is sent and waited on in turn, so the check below sees
                            // result as it stood after the fifth command, 81.
                            for (int i10 = 0; i10 < 5; i10++) {
                                String str3 = strArr2[i10];
                                ((MainActivity) ecuFinderFragment.callbacks).sendCommand(str3, 9);
                                synchronized (EcuFinderFragment.LOCK) {
                                    EcuFinderFragment.LOCK.wait();
                                }
                            }
                            // A reply without ERROR counts as a hit. The same bundle is reused so
                            // the hit carries the address, rate and protocol that were just tried.
                            if (!ecuFinderFragment.result.contains("ERROR")) {
                                Message obtainMessage2 = ecuFinderFragment.scanTask.obtainMessage(0);
                                obtainMessage2.setData(bundle);
                                ecuFinderFragment.scanTask.sendMessage(obtainMessage2);
                                for (int i11 = 0; i11 < 3; i11++) {
                                    String str4 = strArr[i11];
                                    ((MainActivity) ecuFinderFragment.callbacks).sendCommand(str4, 9);
                                    synchronized (EcuFinderFragment.LOCK) {
                                        EcuFinderFragment.LOCK.wait();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Also reached when no ELM327 answered, so the UI always gets the end message unless
            // the thread is interrupted.
            ecuFinderFragment.scanTask.sendEmptyMessage(2);
          }
        } catch (InterruptedException e) {
            // An interrupt abandons the scan part-way, and message 2 is never sent.
            e.printStackTrace();
        }
    }

    // Polls the two selected PIDs and posts their values to the chart handler.
    private final void pollChartValues() {
        ScanFragment scanFragment = (ScanFragment) this.owner;
        // The loop ends only on the interrupt check at the top or on an InterruptedException.
        while (true) {
            try {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
              // Held from each send to its wait (wait releases it), so a reply cannot notify before the wait.
              synchronized (ScanFragment.lock) {
                // An empty firstCommand means the first chart slot has nothing to poll.
                if (!scanFragment.firstCommand.isEmpty()) {
                    float f = 0.0f;
                    // The position is read before the wait and compared again after it. If the
                    // user changes the selection meanwhile, the stale value is dropped rather than
                    // charted.
                    int i5 = scanFragment.selectedPositions[0];
                    String str = scanFragment.firstCommand;
                    // lastMessage holds the command so compilePID can pair it with the reply in
                    // response.
                    scanFragment.lastMessage = str;
                    ((MainActivity) scanFragment.callbacks).sendCommand(str, 4);
                    synchronized (ScanFragment.lock) {
                        ScanFragment.lock.wait();
                    }
                    scanFragment.ecu.compilePID(scanFragment.lastMessage, scanFragment.response);
                    try {
                        // Selected positions are one-based indexes into ecuList. Commas become
                        // dots so a value such as 12,5 parses as 12.5. Any failure, whether parse,
                        // index or null, leaves 0 to be charted.
                        f = Float.parseFloat(scanFragment.ecu.getSensor(((DeviceInfo) scanFragment.ecuList.get(i5 - 1)).signalStrength).deviceType.replaceAll(",", "."));
                    } catch (Exception unused) {
                    }
                    if (i5 == scanFragment.selectedPositions[0]) {
                        Handler handler = scanFragment.scanListener;
                        if (handler != null) {
                            // Message what 0 feeds the first chart and 1 the second, each carrying
                            // the value under chart_value.
                            Message obtainMessage = handler.obtainMessage(0);
                            Bundle bundle = new Bundle();
                            bundle.putFloat("chart_value", f);
                            obtainMessage.setData(bundle);
                            scanFragment.scanListener.sendMessage(obtainMessage);
                        }
                    }
                }
                if (!scanFragment.secondCommand.isEmpty()) {
                    float f2 = 0.0f;
                    int i7 = scanFragment.selectedPositions[1];
                    // When both slots poll the same command, the second send is skipped and the
                    // reply already decoded for the first slot is read again.
                    if (!scanFragment.firstCommand.equals(scanFragment.secondCommand)) {
                        String str2 = scanFragment.secondCommand;
                        scanFragment.lastMessage = str2;
                        ((MainActivity) scanFragment.callbacks).sendCommand(str2, 4);
                        synchronized (ScanFragment.lock) {
                            ScanFragment.lock.wait();
                        }
                        scanFragment.ecu.compilePID(scanFragment.lastMessage, scanFragment.response);
                    }
                    try {
                        f2 = Float.parseFloat(scanFragment.ecu.getSensor(((DeviceInfo) scanFragment.ecuList.get(i7 - 1)).signalStrength).deviceType.replaceAll(",", "."));
                    } catch (Exception unused2) {
                    }
                    if (i7 == scanFragment.selectedPositions[1]) {
                        Handler handler2 = scanFragment.scanListener;
                        if (handler2 != null) {
                            Message obtainMessage2 = handler2.obtainMessage(1);
                            Bundle bundle2 = new Bundle();
                            bundle2.putFloat("chart_value", f2);
                            obtainMessage2.setData(bundle2);
                            scanFragment.scanListener.sendMessage(obtainMessage2);
                        }
                    }
                }
              }
                // The 300 ms sleep happens only when nothing is selected, so an idle loop does not
                // spin. With a command set, the loop repeats at once, paced only by the replies.
                if (scanFragment.firstCommand.isEmpty() && scanFragment.secondCommand.isEmpty()) {
                    Thread.sleep(300L);
                }
            } catch (InterruptedException e) {
                // Catching the exception clears the interrupt flag, so the loop has to return here
                // rather than rely on the check at the top.
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Sends each command of the clear list in order and waits for each reply before the next. The
     * lock is held throughout and released only inside wait.
     */
    private final void sendCommands() {
        DtcFragment dtcFragment = (DtcFragment) this.owner;
        ArrayList parseCommands = dtcFragment.ecu.getClearDTCs();
        synchronized (DtcFragment.lock) {
            try {
                Iterator it = parseCommands.iterator();
                while (it.hasNext()) {
                    String str = (String) it.next();
                    // statusText is set to the command before it is sent.
                    dtcFragment.statusText = str;
                    ((MainActivity) dtcFragment.activity).sendCommand(str, 1);
                    DtcFragment.lock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // This is sent after an interrupt or an empty list too, unless the screen was left.
            Handler handler = dtcFragment.scanDialog;
            if (handler != null) handler.sendEmptyMessage(1);
        }
    }

    /**
     * Reads one freeze frame, chosen by frameIndex. Each command is sent and awaited, and its
     * reply is decoded with compilePID before the next command goes out.
     */
    private final void sendProtocolCommands() {
        FreezeFrameFragment freezeFrameFragment = (FreezeFrameFragment) this.owner;
        ArrayList freezeCommands = freezeFrameFragment.ecu.getFreezeFrame(freezeFrameFragment.frameIndex);
        synchronized (FreezeFrameFragment.lock) {
            try {
                Iterator it = freezeCommands.iterator();
                while (it.hasNext()) {
                    String str = (String) it.next();
                    freezeFrameFragment.statusText = str;
                    ((MainActivity) freezeFrameFragment.callbacks).sendCommand(str, 2);
                    FreezeFrameFragment.lock.wait();
                    freezeFrameFragment.ecu.compilePID(freezeFrameFragment.statusText, freezeFrameFragment.response);
                }
                // A count of zero for this frame means there is nothing more to request, so the
                // screen is only refreshed.
                if (((Integer) freezeFrameFragment.ecu.getFreezeDTCs().get(freezeFrameFragment.frameIndex)).intValue() == 0) {
                    Handler handler = freezeFrameFragment.refreshTask;
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    freezeFrameFragment.supportedPids = new ArrayList();
                    // Collects each distinct address once
                    for (DeviceInfo spinnerItem : (ArrayList<DeviceInfo>) freezeFrameFragment.ecu.getSupportedFreezeFrame()) {
                        // A linear search of the list kept so far; it keeps the first occurrence
                        // and the original order.
                        Iterator it2 = freezeFrameFragment.supportedPids.iterator();
                        boolean z = false;
                        while (it2.hasNext()) {
                            if (((String) it2.next()).equals(spinnerItem.address)) {
                                z = true;
                            }
                        }
                        if (!z) {
                            freezeFrameFragment.supportedPids.add(spinnerItem.address);
                        }
                    }
                    Iterator it3 = freezeFrameFragment.supportedPids.iterator();
                    while (it3.hasNext()) {
                        // Each address gets the frame number appended as two hex digits, so frame
                        // 0 adds 00 and frame 10 adds 0A.
                        String str3 = (String) it3.next() + String.format("%02X", Integer.valueOf(freezeFrameFragment.frameIndex));
                        freezeFrameFragment.statusText = str3;
                        ((MainActivity) freezeFrameFragment.callbacks).sendCommand(str3, 2);
                        FreezeFrameFragment.lock.wait();
                        freezeFrameFragment.ecu.compilePID(freezeFrameFragment.statusText, freezeFrameFragment.response);
                    }
                    Handler handler2 = freezeFrameFragment.refreshTask;
                    if (handler2 != null) {
                        handler2.sendEmptyMessage(0);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt skips the refresh message, so the screen is not told to redraw.
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void run() {
        // A kind not listed falls out of the switch and does nothing.
        switch (this.kind) {
            case 7:
                sendCommands();
                return;
            case 8:
                ((Button) ((PaymentDialogFragment) owner).binding.button).setEnabled(true);
                return;
            case 9:
                sendProtocolCommands();
                return;
            case 10:
                pollChartValues();
                return;
            case 11:
                MainActivity mainActivity = (MainActivity) owner;
                while (true) {
                    // The counter is read, then decremented, and the old value is tested. A start
                    // of 3 gives three sleep-and-check rounds and leaves the counter at -1; a
                    // start of 0 checks nothing and leaves -1.
                    int i8 = mainActivity.unitSelection;
                    mainActivity.unitSelection = i8 - 1;
                    if (i8 > 0) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException unused2) {
                            // An interrupt during the sleep ends the loop without a final
                            // checkLicense call.
                            return;
                        }
                        mainActivity.checkLicense();
                    } else {
                        return;
                    }
                }
            case 12:
                initAdapter();
                return;
        }
    }
}
