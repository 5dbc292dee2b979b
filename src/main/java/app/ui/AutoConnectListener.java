/*
 * Saves the fuel-consumption auto-switch choice to the default shared preferences whenever its
 * checkbox toggles. When checked, it also saves the currently selected category and ECU, so the
 * connection dialog can later tell whether the saved choice belongs to the current ECU.
 */
package app.ui;

import android.widget.CompoundButton;

import com.valroza.toyota.MainActivity;

public final class AutoConnectListener implements CompoundButton.OnCheckedChangeListener {

    public final ConnectionStatusDialog dialog;

    public AutoConnectListener(ConnectionStatusDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ConnectionStatusDialog dialog = this.dialog;

        if (isChecked) {
            int category = ((MainActivity) dialog.fragment.activityCallbacks).selectedCategory;
            // Category and ECU are written only when the box is checked; unchecking leaves the
            // stored numbers as they were.
            dialog.prefs.edit().putInt("autoconnectcategorynumber", category).apply();

            int ecu = ((MainActivity) dialog.fragment.activityCallbacks).selectedEcu;
            dialog.prefs.edit().putInt("autoconnectecunumber", ecu).apply();

            dialog.prefs.edit().putBoolean("switchintofuelconsumption", isChecked).apply();
        } else {

            dialog.prefs.edit().putBoolean("switchintofuelconsumption", isChecked).apply();
        }
    }
}
