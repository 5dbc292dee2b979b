/*
 * Routes a dialog button press by kind. Kinds 0 and 1 request fine-location permission through a
 * launcher on a device selection dialog or on the main activity. Any other kind starts a
 * background server request thread using the activity's UI handler.
 */
package app.ui;

import android.content.DialogInterface;

import com.valroza.toyota.MainActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

    public final int kind;

    public final Object target;

    public DialogClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DeviceSelectionDialog dialogFragment;
        MainActivity activity;
        // The target's type must match the kind, or the cast throws ClassCastException; the
        // pressed button index is not read.
        switch (kind) {

            case 0:
                dialogFragment = (DeviceSelectionDialog) target;
                dialogFragment.permissionLauncher.launch("android.permission.ACCESS_FINE_LOCATION");
                return;

            case 1:
                activity = (MainActivity) target;
                activity.wifiPermissionLauncher.launch("android.permission.ACCESS_FINE_LOCATION");
                return;

            default:
                activity = ((ConnectionHandler) target).activity;
                ConnectionHandler handler = activity.uiHandler;
                // The request runs on a new thread, off the main thread that delivers dialog
                // clicks.
                new Thread(new ServerRequestTask(activity, handler, 1)).start();
                return;
        }
    }
}
