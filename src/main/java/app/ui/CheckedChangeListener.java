/*
 * Reacts to a switch or checkbox toggle, with the constructor's mode deciding both how target is
 * cast and what the toggle does; a mode that does not match the target's type fails with
 * ClassCastException, and modes other than 0 and 1 do nothing.
 */
package app.ui;

import android.widget.CompoundButton;

import com.valroza.toyota.MainActivity;

/**
 * Mode 0 filters the device list and mode 1 stores the autoconnect preference.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object target;

    public CheckedChangeListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int mode = this.mode;
        Object target = this.target;
        switch (mode) {
            case 0: {
                DeviceSelectionDialog dialog = (DeviceSelectionDialog) target;
                // While a scan is running the toggle is ignored; otherwise checking shows only
                // compatible devices, falling back to the full list when none were found.
                if (!dialog.scanning) {
                    if (isChecked && !dialog.compatibleDevices.isEmpty()) {
                        dialog.showDevices(dialog.compatibleDevices);
                        break;
                    } else {
                        dialog.showDevices(dialog.allDevices);
                        break;
                    }
                }
                return;
            }
            case 1: {
                ConnectionStatusDialog statusDialog = (ConnectionStatusDialog) target;
                // Checking stores the activity's current category and ECU as the autoconnect
                // target; unchecking only clears the flag and leaves the saved numbers in place.
                if (isChecked) {
                    statusDialog.prefs.edit().putInt("autoconnectcategorynumber", ((MainActivity) statusDialog.fragment.activityCallbacks).selectedCategory).apply();
                    statusDialog.prefs.edit().putInt("autoconnectecunumber", ((MainActivity) statusDialog.fragment.activityCallbacks).selectedEcu).apply();
                }
                statusDialog.prefs.edit().putBoolean("autoconnectonstart", isChecked).apply();
                break;
            }
        }
    }
}
