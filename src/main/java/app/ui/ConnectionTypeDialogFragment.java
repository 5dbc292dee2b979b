/*
 * Builds a title-less dialog that lists the connection types enabled in typeFlags as items with an
 * icon, a localized label and a tag ("BT", "WIFI" or "USB"). The list goes into a RecyclerView
 * through a ConnectionAdapter, which also receives this fragment and the owner callback. The
 * dialog's content is the inflated binding's root.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valroza.toyota.R;

import java.util.ArrayList;

import ui.binding.SelectionDialogBinding;

public final class ConnectionTypeDialogFragment extends DialogFragment {

    public final StringCallback owner;

    // bit 0: Bluetooth, bit 1: Wi-Fi, bit 2: USB
    public final int typeFlags;

    {
        // 0xFFFFFF has bits 0 to 2 set, so all three connection types are listed. The field is
        // final and set in this initializer, so every instance gets the same value.
        this.typeFlags = 0xFFFFFF;
    }

    public ConnectionTypeDialogFragment(MainCallbacks owner) {
        this.owner = owner;
    }

    @Override
    public final View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        // The no-parent inflate leaves the view unattached to container; the DialogFragment places
        // the returned root itself.
        SelectionDialogBinding binding = SelectionDialogBinding.inflate(this.getLayoutInflater());

        // requestFeature only works before the window's content is set, so the title is removed
        // here, while the view is still being built.
        this.requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ((TextView) binding.textView).setText(R.string.select_connection_type);

        // The order of the bit checks below fixes the list order: Bluetooth, then Wi-Fi, then USB.
        ArrayList<ConnectionItem> connectionItems = new ArrayList<>();

        if ((this.typeFlags & 0b1) != 0)
            connectionItems.add(new ConnectionItem(
                R.drawable.ic_baseline_bluetooth_24,
                this.getString(R.string.bluetooth),
                "BT"
            ));

        if ((this.typeFlags & 0b10) != 0)
            connectionItems.add(new ConnectionItem(
                R.drawable.ic_baseline_wifi_24,
                this.getString(R.string.wifi),
                "WIFI"
            ));

        if ((this.typeFlags & 0b100) != 0)
            connectionItems.add(new ConnectionItem(
                R.drawable.ic_baseline_usb_24,
                this.getString(R.string.usb),
                "USB"
            ));

        ConnectionAdapter adapter = new ConnectionAdapter(
            this,
            connectionItems,
            this.owner,
            3
        );

        ((RecyclerView) binding.deviceList).setAdapter(adapter);

        return (ConstraintLayout) binding.root;
    }
}
