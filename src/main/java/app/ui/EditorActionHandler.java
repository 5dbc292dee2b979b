/*
 * Handles editor actions for two kinds of text field, chosen by mode. Mode 0 sends the typed text
 * as a console command, and any other mode rewrites the text as a baud rate number.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class EditorActionHandler implements TextView.OnEditorActionListener {

    public final int mode;
    public final androidx.fragment.app.Fragment owner;

    public EditorActionHandler(int mode, androidx.fragment.app.Fragment owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        switch (this.mode) {
            case 0:
                ConsoleFragment consoleFrag = (ConsoleFragment)owner;
                // id is checked first, so keyEvent is read only for IME_NULL; other actions may
                // arrive with a null event. Requiring ACTION_UP sends once per key press instead
                // of also on key down.
                if (id == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    String cmd = textView.getText().toString();
                    consoleFrag.sendCommand(cmd);
                }
                break;
            default:
                final String baudString = textView.getText().toString();
                int baud = 0;
                try {
                    baud = Integer.parseInt(baudString);
                } catch (NumberFormatException ignored) {}
                // empty, invalid or zero input falls back to 38400
                if (baud == 0) {
                    baud = 38400;
                }
                // Writes the parsed value back so the field shows a plain number: "0096" becomes
                // "96" and "abc" becomes "38400".
                textView.setText(Integer.toString(baud));
        }
        // Returning true consumes the action in both modes.
        return true;
    }
}
