/*
 * Base for utility dialogs, holding the UtilityFragment they report to, set through setHost.
 */
package app.ui;

import android.app.DialogFragment;

public abstract class UtilityDialogBase extends DialogFragment {
    public UtilityFragment host;

    public void setHost(UtilityFragment host) {
        this.host = host;
    }

}
