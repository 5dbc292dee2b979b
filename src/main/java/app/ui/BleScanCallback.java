/*
 * Passes the device from each Bluetooth LE scan result to the owning device selection dialog; a
 * failed scan produces no action here.
 */
package app.ui;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

public final class BleScanCallback extends ScanCallback {

    public final DeviceSelectionDialog owner;

    public BleScanCallback(DeviceSelectionDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onScanFailed(int errorCode) {
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        DeviceSelectionDialog.addFoundDevice(this.owner, result.getDevice());
    }
}
