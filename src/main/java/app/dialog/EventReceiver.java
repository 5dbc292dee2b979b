/*
 * Routes system broadcasts to one of two screens, chosen by the kind fixed at construction. Kind 1
 * expects target to be a DeviceSelectionDialog and passes it Bluetooth discovery results: each
 * found device goes to a DtcReadTask on the UI thread, and the scan stops when discovery ends. Any
 * other kind expects a MainActivity and answers the USB permission reply by connecting to the
 * saved device or showing a message.
 */
package app.dialog;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.ui.DeviceSelectionDialog;

import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;

import java.util.Objects;

public final class EventReceiver extends BroadcastReceiver {

    /**
     * Picks the branch in onReceive, where target is cast to that branch's type, so a mismatched
     * pair throws ClassCastException on the first matching broadcast.
     */
    public final int kind;
    public final Object target;

    public EventReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int kind = this.kind;
        Object target = this.target;
        // Starts at 4 and becomes 3 only when the grant reply carries permission=true; only 3
        // leads to a connection.
        int permissionState = 4;
        int runnableKind = 4;
        switch (kind) {
            case 1:
                // Bluetooth discovery results; on Android 12+ only while the connect permission is held
                if (Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(((DeviceSelectionDialog) target).requireActivity(), "android.permission.BLUETOOTH_CONNECT") == 0) {
                    if (intent.getAction().equals("android.bluetooth.device.action.FOUND")) {
                        BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                        // Type 1 is BluetoothDevice.DEVICE_TYPE_CLASSIC, so classic-only devices
                        // are skipped, while LE, dual-mode and unknown-type devices go on.
                        if (bluetoothDevice.getType() != 1) {
                            DeviceSelectionDialog selectionDialog = (DeviceSelectionDialog) target;
                            // When getActivity() returns null the found device is dropped rather than
                            // queued.
                            if (selectionDialog.getActivity() != null) {
                                // The task receives this receiver, the fixed value 4 and the found
                                // device.
                                selectionDialog.getActivity().runOnUiThread(new DtcReadTask(this, runnableKind, bluetoothDevice));
                            }
                        }
                    }
                    // Both action checks run for every intent, but an intent carries one action,
                    // so at most one matches.
                    if (intent.getAction().equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
                        DeviceSelectionDialog selectionDialog2 = (DeviceSelectionDialog) target;
                        selectionDialog2.scanMode = 4;
                        selectionDialog2.stopScan();
                        return;
                    }
                    return;
                }
                return;
            default:
                // Every kind other than 1 lands here and is treated as the USB grant
                // receiver; any other action is ignored.
                if (Objects.equals(intent.getAction(), "com.valroza.toyota.GRANT_USB")) {
                    // A reply without the extra counts as denied, because the default is false.
                    if (intent.getBooleanExtra("permission", false)) {
                        permissionState = 3;
                    }
                    MainActivity mainActivity = (MainActivity) target;
                    if (permissionState == 3) {
                        String textEmailAddress = mainActivity.savedEmail;
                        String elmDevice = mainActivity.deviceAddress;
                        mainActivity.savedEmail = textEmailAddress; mainActivity.deviceAddress = elmDevice;
                        mainActivity.connectToDevice(elmDevice);
                        return;
                    }
                    mainActivity.showSnackbar(mainActivity.getString(R.string.usb_permission_is_not_granted), 0);
                    return;
                }
                return;
        }
    }
}
