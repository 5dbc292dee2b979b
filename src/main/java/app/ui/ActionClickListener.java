/*
 * Handles a button click by the action code, and the target is cast to the fragment type that code
 * expects. Code 0 sends the console's typed text as a command. Code 1 dismisses a payment dialog
 * and reports an empty result. Code 2 starts or stops an ECU scan. A target of the wrong type
 * throws ClassCastException only when the click happens. For a scan start, settings are read from
 * the finder's widgets into its fields before the worker thread starts, so they are in place when
 * the thread begins.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick; any code other than 0, 1 or 2 makes a click do nothing.
     */
    public final int action;
    public final Object target;

    public ActionClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                ConsoleFragment fragment = (ConsoleFragment) target;
                String command = ((EditText) fragment.binding.divider).getText().toString();
                fragment.sendCommand(command);
                break;
            }
            case 1: {
                PaymentDialogFragment fragment = (PaymentDialogFragment) target;
                fragment.dismiss();
                // The result is reported only after the dialog is dismissed, and the value passed
                // is always the empty string.
                fragment.callbacks.onResult("");
                break;
            }
            case 2: {
                EcuFinderFragment fragment = (EcuFinderFragment) target;
                // When no ECU is connected, only a snackbar is shown; the offline mode and the
                // scan state are left untouched.
                if (!((MainActivity) fragment.callbacks).isEcuConnected()) {
                    ((MainActivity) fragment.callbacks).showSnackbar(fragment.getString(R.string.not_connected), 0);
                }
                else {
                    ((MainActivity) fragment.callbacks).setOfflineMode(false);
                    // A live scan thread makes this click a Stop. The thread is interrupted and
                    // message 2 is posted to scanTask.
                    if (fragment.scanThread != null && fragment.scanThread.isAlive()) {
                        fragment.scanThread.interrupt();
                        fragment.scanTask.sendEmptyMessage(2);
                    }
                    else {
                        fragment.binding.startStopButton.setText(fragment.getActivity().getString(R.string.Stop));
                        // Spinner positions are stored, not address values.
                        fragment.startAddressIndex = fragment.binding.startAddressSpinner.getSelectedItemPosition();
                        fragment.endAddressIndex = fragment.binding.endAddressSpinner.getSelectedItemPosition();
                        // Protocol codes: both boxes give 0, 1 and 2; ISO-14230 alone gives 0 and
                        // 1; ISO-9141 alone gives 2. With neither box checked, protocols keeps
                        // its previous value.
                        if (fragment.binding.iso14230Check.isChecked() && fragment.binding.iso9141Check.isChecked()) {
                            fragment.protocols = new int[]{0, 1, 2};
                        } else {
                            if (fragment.binding.iso14230Check.isChecked()) {
                                fragment.protocols = new int[]{0, 1};
                            } else if (fragment.binding.iso9141Check.isChecked()) {
                                fragment.protocols = new int[]{2};
                            }
                        }
                        // With both boxes checked, both rates are used. Otherwise there is exactly
                        // one rate: 9600 if that box is checked, and 10400 in every other case,
                        // including when neither box is checked.
                        if (fragment.binding.rate9600Check.isChecked() && fragment.binding.rate10400Check.isChecked()) {
                            fragment.baudRates = new int[]{9600, 10400};
                        } else {
                            fragment.baudRates = new int[1];
                            if (fragment.binding.rate9600Check.isChecked()) {
                                fragment.baudRates[0] = 9600;
                            } else {
                                fragment.baudRates[0] = 10400;
                            }
                        }
                        // A new Thread is built for each start, since a finished Thread cannot be
                        // started again.
                        fragment.scanThread = new Thread(new WorkerRunnable(12, fragment));
                        ((MainActivity) fragment.callbacks).lastCommandId = 9;
                        // lastCommandId is set before start, so it already holds 9 when the worker
                        // runs.
                        fragment.scanThread.start();
                    }
                }
                break;
            }
        }
    }
}
