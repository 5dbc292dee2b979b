/*
 * Normalises the baud rate field of a SerialBinding whenever its focus changes, on gaining focus
 * as well as on losing it, by parsing the text and writing the number back.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import ui.binding.SerialBinding;

public final class BaudRateFocusListener implements View.OnFocusChangeListener {

    public final UsbDeviceSelectFragment parent;
    public final SerialBinding binding;

    public BaudRateFocusListener(UsbDeviceSelectFragment parent, SerialBinding binding) {
        this.parent = parent;
        this.binding = binding;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        EditText edit;
        String ss;
        int i;
        edit = (EditText) binding.baudRateEdit;
        ss = edit.getText().toString();
        // Zero doubles as the unset marker, so an empty field, text like "abc" and an entered 0
        // all become 38400, while "0096" is rewritten as "96".
        i = 0;
        try {
            i = Integer.parseInt(ss);
        } catch (NumberFormatException numberFormatException) {
            // an unreadable value is treated as unset
        }
        // fall back to the default baud rate
        if (i == 0)
            i = 38400;
        ss = Integer.toString(i);
        edit.setText(ss);
    }
}
