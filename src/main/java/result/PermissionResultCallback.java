package result;

import androidx.activity.result.ActivityResultCallback;

import app.ui.DeviceSelectionDialog;

/**
 * Result of the location permission request that startScan makes: once granted, the scan is
 * started again.
 */
public final class PermissionResultCallback implements ActivityResultCallback<Boolean> {
    public final DeviceSelectionDialog dialog;

    public PermissionResultCallback(DeviceSelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onActivityResult(Boolean granted) {
        if (granted) {
            dialog.startScan();
        }
    }
}
