/*
 * Drives the adapter initialization sequence while a connection is made, appending progress to a
 * text view and recording the current step in state. onCreateView sends the first adapter command;
 * startNextStep and finishInitCommands each load a command list from the ECU and send its first
 * entry. When the diagnostic-code list is empty the connection is marked complete. Flags on the
 * summary fragment postpone dismissal while the dialog is paused, and onDismiss uses the saved
 * preference to choose between the scan screen and refreshing the summary.
 */
package app.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dialog.ClickHandler;

import com.valroza.toyota.MainActivity;
import com.valroza.toyota.NavigationDrawerFragment;
import com.valroza.toyota.R;

import java.util.ArrayList;

public final class ConnectionStatusDialog extends DialogFragment {

    public CheckBox alwaysConnectBox;

    public boolean cancelled;

    public Button cancelButton;

    public ArrayList commands;

    public int commandIndex;

    public CheckBox fuelConsumptionBox;

    public boolean protocolFound;

    public int protocolIndex;

    public SummaryFragment fragment;

    public ArrayList protocolCommands;

    public ProgressBar progressBar;

    public SharedPreferences prefs;

    public String statusLog;

    public TextView statusText;

    /**
     * Values set in this class are 1 after the first adapter command, 6 during supported-PID
     * commands, 7 during DTC-read commands, and 0 after dismissal.
     */
    public int state = 0;

    public int protocolCount;

    public final void appendLog(String message) {
        // statusLog must be initialized before the first call, because a null log would
        // concatenate as the text "null".
        statusLog += message;
        statusText.setText(statusLog);
    }

    public final void startNextStep() {
        state = 6;
        // The index restarts at 0 so the first entry of the new list is sent; an empty
        // supported-PID list skips straight to the DTC step.
        commandIndex = 0;
        commands = fragment.ecu.getSupportedPIDs();
        if (commands.size() > 0) {
            SummaryFragment.sendCommand(fragment, (String) commands.get(commandIndex));
        } else {
            finishInitCommands();
        }
    }

    public final void finishInitCommands() {
        state = 7;
        commandIndex = 0;
        commands = fragment.ecu.getReadDTCs();
        if (commands.size() > 0) {
            SummaryFragment.sendCommand(fragment, (String) commands.get(commandIndex));
        } else {
            // With no DTC commands, initialization ends here: the label shows the connected text,
            // the activity's offline mode is set to true, and the vehicle info is refreshed.
            TextView tv = fragment.binding.statusLabel;
            String connectedText = this.getActivity().getString(R.string.Connected_to_ECU);
            tv.setText(connectedText);
            ((MainActivity) fragment.activityCallbacks).setOfflineMode(true);
            fragment.refreshVehicleInfo();
            SummaryFragment summary = fragment;
            // While paused the dialog cannot be dismissed, so the dismiss is deferred to onResume
            if (summary.connecting) {
                summary.disconnecting = true;
            } else {
                dismiss();
            }
        }
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // onDismiss reads this flag to skip the switch to the fuel-consumption screen after a user
        // cancel.
        cancelled = true;
        dismiss();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = getString(R.string.Connecting);
        getDialog().setTitle(title);
        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);
        // prefs must be set here before the checkbox listeners are attached, since
        // AutoConnectListener writes through it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View rootView = inflater.inflate(R.layout.connection_status_dialog, container, false);

        cancelButton = (Button) rootView.findViewById(R.id.connection_status_dialog_cancel_button);
        alwaysConnectBox = (CheckBox) rootView.findViewById(R.id.connection_status_always_connect_checkbox);
        fuelConsumptionBox = (CheckBox) rootView.findViewById(R.id.connection_status_open_fuel_consumption);
        cancelled = false;

        int savedCategory;
        try {
            // getInt throws ClassCastException if the key holds another type, so any failure falls
            // back to -1, the same value as an unset key.
            savedCategory = prefs.getInt("autoconnectcategorynumber", -1);
        } catch (Exception e) {
            savedCategory = -1;
        }

        int savedEcu;
        try {
            savedEcu = prefs.getInt("autoconnectecunumber", -1);
        } catch (Exception e) {
            savedEcu = -1;
        }

        // Saved auto-connect settings only apply to the ECU they were stored for
        ActivityCallbacks callbacks = fragment.activityCallbacks;
        // Example: the saved values are category 2 and ECU 5 while category 2 and ECU 3 are
        // selected; the ECU differs, so all four auto-connect keys are reset and both checkboxes
        // start unchecked.
        if (savedCategory != ((MainActivity) callbacks).selectedCategory || savedEcu != ((MainActivity) callbacks).selectedEcu) {
            prefs.edit().putInt("autoconnectcategorynumber", -1).apply();
            prefs.edit().putInt("autoconnectecunumber", -1).apply();
            prefs.edit().putBoolean("autoconnectonstart", false).apply();
            prefs.edit().putBoolean("switchintofuelconsumption", false).apply();
        }

        boolean autoConnectOnStart;
        try {
            autoConnectOnStart = prefs.getBoolean("autoconnectonstart", false);
        } catch (Exception e) {
            autoConnectOnStart = false;
        }

        boolean switchIntoFuelConsumption;
        try {
            switchIntoFuelConsumption = prefs.getBoolean("switchintofuelconsumption", false);
        } catch (Exception e) {
            switchIntoFuelConsumption = false;
        }

        if (autoConnectOnStart) {
            // The checkboxes are set before their listeners are attached, so restoring the saved
            // state does not fire the listeners and rewrite preferences.
            alwaysConnectBox.setChecked(true);
        }

        if (switchIntoFuelConsumption) {
            fuelConsumptionBox.setChecked(true);
        }

        ClickHandler clickHandler = new ClickHandler(4, this);
        cancelButton.setOnClickListener(clickHandler);

        alwaysConnectBox.setOnCheckedChangeListener(new CheckedChangeListener(1, this));

        fuelConsumptionBox.setOnCheckedChangeListener(new AutoConnectListener(this));

        statusText = (TextView) rootView.findViewById(R.id.connection_status_dialog_text);
        progressBar = (ProgressBar) rootView.findViewById(R.id.connection_status_dialog_progress_bar);

        statusLog = "";
        appendLog(getActivity().getString(R.string.Initializing_adapter) + "\n");

        state = 1;

        SummaryFragment fragment = this.fragment;
        // Sends ATI when the activity's auto-connect flag is on and ATZ otherwise; this is the
        // first command of the sequence.
        SummaryFragment.sendCommand(fragment, ((MainActivity) fragment.activityCallbacks).autoConnectEnabled ? "ATI" : "ATZ");

        return rootView;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        state = 0;

        SummaryFragment summaryFragment = fragment;
        Button button = summaryFragment.binding.connectButton;
        // Re-enables the summary's connect button whichever way the dialog closed.
        button.setEnabled(true);

        boolean shouldSwitchToFuel;
        try {
            shouldSwitchToFuel = prefs.getBoolean("switchintofuelconsumption", false);
        } catch (Exception e) {
            shouldSwitchToFuel = false;
        }

        // Switching screens needs both the saved preference and a dismissal that did not come
        // through onCancel; otherwise the summary is refreshed.
        if (shouldSwitchToFuel && !cancelled) {
            SummaryFragment owner = this.fragment;
            MainActivity activity = (MainActivity) owner.activityCallbacks;

            androidx.fragment.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();

            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, new ScanController());
            transaction.commit();

            NavigationDrawerFragment navigationDrawer = activity.navigationDrawer;
            // When the drawer is null, only the fragment in the container is replaced.
            if (navigationDrawer != null) {
                navigationDrawer.selectItem(6);
            }
        } else {
            fragment.refreshVehicleInfo();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        SummaryFragment fragment = this.fragment;
        // Marks the dialog as paused, so finishInitCommands sets disconnecting instead of calling
        // dismiss.
        fragment.connecting = true;
    }

    @Override
    public final void onResume() {
        super.onResume();

        SummaryFragment fragment = this.fragment;
        // Clears the paused mark, then completes any dismissal deferred while paused.
        fragment.connecting = false;

        if (fragment.disconnecting) {
            this.dismiss();
        }
    }
}
