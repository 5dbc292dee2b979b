/*
 * Builds a multi-choice dialog listing the sensors the owner's ECU supports, with the owner's
 * already selected sensors pre-checked, plus Add and Replace buttons. The flags array is shared by
 * reference with MultiChoiceListener and both button listeners, so the ticks made in the dialog
 * are what the buttons read.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.valroza.toyota.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class DataSelectionDialog extends DialogFragment {
    /**
     * Must be set before the dialog is shown, since onCreateDialog dereferences it at once.
     */
    public SensorsFragment owner;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        int i;
        ArrayList it = owner.ecu.getSupportedSensors();
        String[] strArr = new String[it.size()];
        boolean[] zArr = new boolean[it.size()];
        i = 0;
        while (i < it.size()) {
            DeviceInfo spinnerItem = (DeviceInfo) it.get(i);
            strArr[i] = spinnerItem.label;
            zArr[i] = false;
            // pre-check sensors that are already selected
            Iterator it2 = owner.selectedSensors.iterator();
            // Sensors are matched by signalStrength, so an entry is checked if any selected sensor
            // has the same value.
            while (it2.hasNext()) {
                if (spinnerItem.signalStrength == ((DeviceInfo) it2.next()).signalStrength)
                    zArr[i] = true;
            }
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.Select_Data1));
        builder.setMultiChoiceItems(strArr, zArr, new MultiChoiceListener(zArr));
        builder.setPositiveButton(getActivity().getString(R.string.Add), new SelectionButtonListener(this, strArr, zArr, it, 0));
        builder.setNeutralButton(getActivity().getString(R.string.Replace), new SelectionButtonListener(this, strArr, zArr, it, 1));
        AlertDialog create = builder.create();
        return create;
    }

}
