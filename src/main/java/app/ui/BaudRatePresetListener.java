/*
 * Fills the baud rate field with a preset when a button is clicked, with the preset picked by the
 * index given at construction.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import ui.binding.SerialBinding;

public final class BaudRatePresetListener implements View.OnClickListener {

    public final int index;
    public final SerialBinding binding;

    public BaudRatePresetListener(SerialBinding binding, int index) {
        this.index = index;
        this.binding = binding;
    }

    @Override
    public final void onClick(View view) {
        int index = this.index;
        SerialBinding element = binding;
        // Index 0 writes 38400 and every other index writes 115200, so only two presets exist.
        switch (index) {
            case 0: {
                ((EditText) element.baudRateEdit).setText("38400");
                return;
            }
            default: {
                ((EditText) element.baudRateEdit).setText("115200");
                return;
            }
        }
    }
}
