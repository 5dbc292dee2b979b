package app.dialog;

import android.view.KeyEvent;

import input.KeyEventListener;

/**
 * Sends key events on to the dialog it was built with.
 */
public final class DialogKeyForwarder implements KeyEventListener {

    //~ Instance fields ----------------------------------------------------------------------------

    public final DialogBase dialog;

    //~ Constructors -------------------------------------------------------------------------------

    public DialogKeyForwarder(DialogBase dialog) {
        this.dialog = dialog;
    }

    //~ Methods ------------------------------------------------------------------------------------

    @Override
    public final boolean onKeyEvent(KeyEvent event) {

        // The dialog's result is returned unchanged, so true means the event was consumed.
        return dialog.handleKeyEvent(event);
    }

}
