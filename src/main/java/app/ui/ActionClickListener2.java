/*
 * Routes clicks from several dialogs and list rows through one listener type. The kind value
 * decides which types owner and argument are cast to. Each branch reads text from the bound edit
 * fields, dismisses the dialog or fragment, and then passes the result to the owner's callback.
 * Only the email-checking branch can keep its dialog open, and the serial-port branch fixes up the
 * baud rate before storing it.
 */
package app.ui;

import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;

import java.util.Locale;

import talretix.PortConfig;
import ui.binding.EditFieldsBinding;
import ui.binding.NewAccountDialogBinding;
import ui.binding.SerialBinding;

/**
 * Any kind other than 0 to 4 goes to the serial-port branch. Owner and argument must match the
 * types that their kind expects, or onClick throws ClassCastException when the view is clicked.
 */
public final class ActionClickListener2 implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object argument;

    public ActionClickListener2(Object owner, int kind, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.argument = arg;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ConnectionModeFragment modeFragment = (ConnectionModeFragment) owner;
                NewAccountDialogBinding accountBinding = (NewAccountDialogBinding) argument;
                int defaultMode = ConnectionModeFragment.DEFAULT_MODE;
                String email = accountBinding.emailEdit.getText().toString().trim();
                // The dialog is dismissed before the callback runs. The email is only trimmed
                // here, so its letter case is kept.
                modeFragment.dismiss();
                modeFragment.callback.onResult(email);
                break;
            }
            case 1: {
                ConfigDialogFragment dialog = (ConfigDialogFragment) owner;
                EditFieldsBinding editFieldsBinding = (EditFieldsBinding) argument;
                int kindDefault = ConfigDialogFragment.KIND_DEFAULT;
                dialog.dismiss();
                DialogPresenter presenter = (DialogPresenter) dialog.callback;
                // Both fields are passed exactly as typed, with no trimming and no check that they
                // are empty.
                String field1 = editFieldsBinding.firstEdit.getText().toString();
                String field2 = editFieldsBinding.secondEdit.getText().toString();
                ((MainCallbacks) presenter).storeCredentials(field1, field2);
                break;
            }
            case 2: {
                ConfigDialogFragment dialog = (ConfigDialogFragment) owner;
                NewAccountDialogBinding accountBinding = (NewAccountDialogBinding) argument;
                int kindDefault = ConfigDialogFragment.KIND_DEFAULT;
                // The text is lowercased and then trimmed. If it is empty or does not match
                // Patterns.EMAIL_ADDRESS, the dialog stays open and dialog.extra is played on the
                // field, so extra must hold an Animation.
                String email = accountBinding.emailEdit.getText().toString().toLowerCase().trim();
                boolean valid = !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
                if (valid) {
                    dialog.dismiss();
                    ((StringCallback) dialog.callback).onResult(email);
                } else {
                    accountBinding.emailEdit.startAnimation((Animation) dialog.extra);
                }
                break;
            }
            case 3: {
                ConnectionAdapter adapter = (ConnectionAdapter) owner;
                ConfigEntry configEntry = (ConfigEntry) argument;
                ((SelectionFragment) adapter.host).dismiss();
                ((StringCallback) adapter.listener).onResult(configEntry.value);
                break;
            }
            case 4: {
                ConfigDialogFragment dialog = (ConfigDialogFragment) owner;
                NewAccountDialogBinding accountBinding = (NewAccountDialogBinding) argument;
                int kindDefault = ConfigDialogFragment.KIND_DEFAULT;
                // The raw text is passed on, without the trimming or the check that kind 2
                // applies.
                dialog.dismiss();
                ((StringCallback) dialog.callback).onResult(accountBinding.emailEdit.getText().toString());
                break;
            }
            default: {
                DeviceListAdapter listAdapter = (DeviceListAdapter) owner;
                PortConfig portConfig = (PortConfig) argument;
                listAdapter.owner.dismiss();
                SerialBinding serialBinding = listAdapter.binding;
                int baudRate;
                try {
                    // A value too large for an int, such as 99999999999, also throws
                    // NumberFormatException, so it ends up as 9600.
                    baudRate = Integer.parseInt(((EditText) serialBinding.baudRateEdit).getText().toString());
                } catch (NumberFormatException e) {
                    // Empty or non-numeric input falls back to the minimum rate
                    baudRate = 9600;
                }
                // Small rates are raised to the minimum: 1200 becomes 9600, while 115200 is kept.
                // Writing the number back makes the field show the rate that is actually stored.
                if (baudRate < 9600) baudRate = 9600;
                ((EditText) serialBinding.baudRateEdit).setText(Integer.toString(baudRate));
                String name = portConfig.name;
                // Stored as "vendorId;productId;baud", e.g. "1027;24577;115200".
                String value = String.format(Locale.getDefault(), "%d;%d;%d",
                        portConfig.deviceClass, portConfig.deviceType, baudRate);
                ((MainCallbacks) listAdapter.listener).storeCredentials(name, value);
                break;
            }
        }
    }
}
