/*
 * Handles a tap on a device row by stopping the scan and closing the selection dialog. It then
 * records the chosen device's name and address on the main activity. Depending on the flag fixed
 * at construction, it either connects at once or opens the ECU connection mode dialog.
 */
package app.ui;

import android.view.View;

import com.valroza.toyota.MainActivity;

import talretix.PortConfig;

public final class ConnectClickListener implements View.OnClickListener {

    public final ConnectionAdapter context;

    public final PortConfig device;

    public final boolean connectDirectly;

    public ConnectClickListener(ConnectionAdapter context, PortConfig device, boolean connectDirectly) {
        this.context = context;
        this.device = device;
        this.connectDirectly = connectDirectly;
    }

    @Override
    public final void onClick(View view) {
        ConnectionAdapter context = this.context;
        // The adapter must have been built with a DeviceSelectionDialog host and a MainCallbacks
        // listener; otherwise these casts throw ClassCastException.
        DeviceSelectionDialog dialog = (DeviceSelectionDialog) context.host;
        dialog.stopScan();
        dialog.dismiss();
        MainCallbacks callbacks = (MainCallbacks) context.listener;
        PortConfig port = this.device;
        String email = port.name;
        MainActivity activity = callbacks.activity;
        activity.savedEmail = email;
        activity.deviceAddress = port.address;
        if (connectDirectly) {
            activity.connectToDevice(activity.deviceAddress);
        } else {
            activity.ecuDialog.show(activity.getSupportFragmentManager(), "Bluetooth connection mode select dialog");
        }
    }
}
