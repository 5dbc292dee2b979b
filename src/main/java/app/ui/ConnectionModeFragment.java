/*
 * Builds one of three dialog layouts, picked by the mode passed to the constructor: a list of
 * Bluetooth connection types whose choice is passed on through the callback, a verification code
 * entry dialog, or a reduced functionality notice with cancel and new account buttons. Each branch
 * calls requestFeature(1) on the dialog window before returning its root view, and clicks are
 * handed to separate listener classes that receive this fragment. The mode is fixed per instance,
 * so a different layout needs a new fragment.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.ConnectionOption;

import com.valroza.toyota.R;
import com.google.android.material.timepicker.a_2;

import ui.binding.NewAccountDialogBinding;
import ui.binding.SelectionDialogBinding;

public final class ConnectionModeFragment extends DialogFragment {
    public static final int DEFAULT_MODE = 0;

    public final int mode;
    public final StringCallback callback;

    public ConnectionModeFragment(int mode, MainCallbacks callback) {
        super();
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConstraintLayout constraintLayout;
        switch (mode) {
            case 0: {
                SelectionDialogBinding binding1 = SelectionDialogBinding.inflate(getLayoutInflater());
                // The string array must hold at least four entries; each label is paired with a
                // fixed key such as INSECURE_SPP, and the adapter is given callback to report the
                // selection.
                String[] arrayOfString = requireContext().getResources().getStringArray(R.array.bluetooth_connection_type);
                ConnectionOption[] options = {new ConnectionOption(arrayOfString[0], 6, "INSECURE_SPP"),
                        new ConnectionOption(arrayOfString[1], 6, "SECURE_SPP"),
                        new ConnectionOption(arrayOfString[2], 6, "INSECURE1"),
                        new ConnectionOption(arrayOfString[3], 6, "INSECURE2")};
                ConnectionAdapter adapter = new ConnectionAdapter(this, options, callback, 2);
                ((RecyclerView) binding1.deviceList).setAdapter(adapter);
                // The feature request is made while the view is being created, before the dialog
                // sets its content, because Window.requestFeature must come before content is
                // added.
                requireDialog().getWindow().requestFeature(1);
                ((TextView) binding1.textView).setText(R.string.select_connection_mode);
                return (ConstraintLayout) binding1.root;
            }
            case 1: {
                NewAccountDialogBinding binding2 = NewAccountDialogBinding.inflate(getLayoutInflater());
                requireDialog().getWindow().requestFeature(1);
                String str = getString(R.string.new_account);
                binding2.header.setText(str);
                binding2.dialogText.setText(R.string.enter_verification_code_summary);
                // The OK listener gets this fragment and binding2, so it can reach the dialog's
                // views.
                binding2.okButton.setOnClickListener(new ActionClickListener2(this, 0, binding2));
                return binding2.rootLayout;
            }
            default: {
                // Views are looked up one by one, and i always holds the ID being checked, so the
                // exception below names the first required view that is missing.
                View view = getLayoutInflater().inflate(R.layout.reduced_functionality_dialog, null, false);
                View button, button1;
                int i = R.id.CancelButton;
                button = (Button) a_2.a0(view, R.id.CancelButton);
                if (button != null) {
                    i = R.id.NewAccountButton;
                    // For example, if the cancel button is found but the new account button is
                    // not, i is R.id.NewAccountButton when the lookup chain falls through.
                    button1 = (Button) a_2.a0(view, R.id.NewAccountButton);
                    if (button1 != null) {
                        i = R.id.dialogText;
                        if ((TextView) a_2.a0(view, R.id.dialogText) != null) {
                            i = R.id.divider2;
                            if (a_2.a0(view, R.id.divider2) != null) {
                                i = R.id.header;
                                if ((TextView) a_2.a0(view, R.id.header) != null) {
                                    constraintLayout = (ConstraintLayout) view;
                                    requireDialog().getWindow().requestFeature(1);
                                    // The cancel button uses listener mode 0 and the new account
                                    // button uses mode 1, both with this fragment.
                                    button.setOnClickListener(new DialogButtonClickListener(this, 0));
                                    button1.setOnClickListener(new DialogButtonClickListener(this, 1));
                                    return constraintLayout;
                                }
                            }
                        }
                    }
                }
                String resourceName = view.getResources().getResourceName(i);
                throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
            }
        }
    }
}
