package app.ui;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Buttons of the sensor picker. Mode 0 (Add) adds every ticked sensor to the owner's list; mode 1
 * (Replace) empties the list first. addSensor skips sensors already listed.
 */
public final class SelectionButtonListener implements DialogInterface.OnClickListener {

    public final DataSelectionDialog dialog;
    public final boolean[] checked;
    public final ArrayList sensors;
    public final int mode;

    public SelectionButtonListener(DataSelectionDialog dialog, String[] names, boolean[] checked, ArrayList sensors, int mode) {
        this.dialog = dialog;
        this.checked = checked;
        this.sensors = sensors;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SensorsFragment owner = dialog.owner;
        if (mode == 1) {
            owner.selectedSensors.clear();
            owner.sensorItems.clear();
        }
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) owner.addSensor((DeviceInfo) sensors.get(i));
        }
        owner.refreshSensorNames();
        owner.sensorAdapter.notifyDataSetChanged();
    }
}
