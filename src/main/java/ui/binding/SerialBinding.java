/*
 * Keeps the baud rate field of the USB device dialog under two names; the constructor receives
 * every view of the dialog but stores only that field.
 */
package ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of usb_device_select_dialog. baudRateEdit (also read as valueEdit) is the editTextRate field.
 */
public final class SerialBinding {
    public final EditText baudRateEdit, valueEdit;

    public SerialBinding(ConstraintLayout rootLayout, Button button115200, Button button38400, RecyclerView deviceList,
                         ConstraintLayout containerLayout, View divider, EditText baudRateEdit, TextView title) {
        // Both names share one EditText, so text read through either is the same.
        this.baudRateEdit = this.valueEdit = baudRateEdit;
    }
}
