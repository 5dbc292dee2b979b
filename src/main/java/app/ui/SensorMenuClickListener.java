/*
 * Handles the two sensor menu buttons of a SensorsFragment: mode 0 opens the sensor selection
 * dialog, and any other mode clears the selection.
 */
package app.ui;

import android.view.View;

import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;

public final class SensorMenuClickListener implements View.OnClickListener {

    public final int mode;

    public final SensorsFragment owner;

    public SensorMenuClickListener(SensorsFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        int mode;
        SensorsFragment fragment;
        String message;
        DataSelectionDialog dialog;
        mode = this.mode;
        fragment = this.owner;
        switch (mode) {
            case 0: {
                // Without an ECU connection a snackbar is shown instead and no dialog opens.
                if (!((MainActivity) fragment.activityCallbacks).isEcuConnected()) {
                    ActivityCallbacks callbacks = fragment.activityCallbacks;
                    message = fragment.getString(R.string.not_connected);
                    ((MainActivity) callbacks).showSnackbar(message, 0);
                    return;
                }
                // The owner is assigned before show, since the dialog reads it when it builds its
                // list.
                dialog = new DataSelectionDialog();
                dialog.owner = fragment;
                dialog.show(fragment.getActivity().getFragmentManager(), "add_sensor_dialog");
                return;
            }
        }
        // Both lists are emptied before the names are refreshed and the adapter notified, so the
        // refresh and redraw see the emptied lists.
        fragment.selectedSensors.clear();
        fragment.sensorItems.clear();
        fragment.refreshSensorNames();
        fragment.sensorAdapter.notifyDataSetChanged();
    }
}
