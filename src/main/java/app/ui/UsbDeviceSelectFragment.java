/*
 * Builds a dialog for picking a USB device and a baud rate. onCreateView resolves each required
 * child view and wraps them in a SerialBinding. It then removes the title bar and wires the device
 * list adapter, the rate field's listeners and two preset buttons, all sharing that binding.
 * devices must be assigned before the view is created, since it is handed straight to the adapter.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.valroza.toyota.R;

import java.util.ArrayList;

import ui.binding.SerialBinding;

public final class UsbDeviceSelectFragment extends androidx.fragment.app.DialogFragment {
    public static final int INITIAL_INDEX = 0;
    public final DialogPresenter callbacks;
    public ArrayList devices;

    public UsbDeviceSelectFragment(MainCallbacks mainCallbacks) {
        this.callbacks = mainCallbacks;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.usb_device_select_dialog, null, false);
        // For the first three lookups i is set before each check; for divider, editTextRate and
        // textView it is set in the else branch instead, so on any null i still names the missing
        // view.
        int i = R.id.button115200;
        Button button115200 = (Button) com.google.android.material.timepicker.a_2.a0(view, R.id.button115200);
        if (button115200 != null) {
            i = R.id.button38400;
            Button button38400 = (Button) com.google.android.material.timepicker.a_2.a0(view, R.id.button38400);
            if (button38400 != null) {
                i = R.id.deviceList;
                RecyclerView deviceList = (RecyclerView) com.google.android.material.timepicker.a_2.a0(view,
                        R.id.deviceList);
                if (deviceList != null) {
                    // The same root layout fills two of SerialBinding's constructor arguments.
                    ConstraintLayout layout = (ConstraintLayout) view;
                    View divider = com.google.android.material.timepicker.a_2.a0(view, R.id.divider);
                    if (divider != null) {
                        EditText editTextRate = (EditText) com.google.android.material.timepicker.a_2.a0(view,
                                R.id.editTextRate);
                        if (editTextRate != null) {
                            TextView textView = (TextView) com.google.android.material.timepicker.a_2.a0(view,
                                    R.id.textView);
                            if (textView != null) {
                                SerialBinding serialBinding = new SerialBinding(layout, button115200, button38400,
                                        deviceList, layout, divider, editTextRate, textView);
                                // Feature 1 is Window.FEATURE_NO_TITLE.
                                requireDialog().getWindow().requestFeature(1);
                                // The adapter is given devices, callbacks and the binding.
                                deviceList.setAdapter(new DeviceListAdapter(this, devices, this.callbacks, serialBinding));
                                // The text watcher, editor action handler and focus listener all
                                // act on the same rate field; the watcher and focus listener also
                                // receive the binding.
                                editTextRate.addTextChangedListener(new NumericRangeWatcher(serialBinding, 1));
                                editTextRate.setOnEditorActionListener(new EditorActionHandler(1, this));
                                editTextRate.setOnFocusChangeListener(new BaudRateFocusListener(this, serialBinding));
                                // Both preset buttons share one listener class, told apart by the
                                // integer argument.
                                button38400.setOnClickListener(new BaudRatePresetListener(serialBinding, 0));
                                button115200.setOnClickListener(new BaudRatePresetListener(serialBinding, 1));
                                return layout;
                            }
                            i = R.id.textView;
                        } else {
                            i = R.id.editTextRate;
                        }
                    } else {
                        i = R.id.divider;
                    }
                }
            }
        }
        // Reached when any lookup returns null, with i naming that view.
        String resourceName = view.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
