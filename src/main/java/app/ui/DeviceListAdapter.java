/*
 * Adapts a list of PortConfig entries to RecyclerView rows, each showing a device name and its
 * vendor and product IDs. Rows are created from ActionViewHolder layouts inflated with the owner
 * fragment's inflater, and tapping a row passes that entry to an ActionClickListener2 in mode 5.
 */
package app.ui;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valroza.toyota.R;

import java.util.ArrayList;
import java.util.Locale;

import talretix.PortConfig;

import ui.binding.SerialBinding;

import views.ActionViewHolder;

public final class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final UsbDeviceSelectFragment owner;
    public final DialogPresenter listener;
    public final ArrayList devices;
    public final SerialBinding binding;

    public DeviceListAdapter(UsbDeviceSelectFragment owner, ArrayList devices, DialogPresenter listener, SerialBinding binding) {
        super();
        this.owner = owner;
        this.listener = listener;
        this.devices = devices;
        this.binding = binding;
    }

    @Override
    public final int getItemCount() {
        return devices.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DeviceViewHolder holder;
        String str;
        holder = (DeviceViewHolder) viewHolder;
        PortConfig device = (PortConfig) devices.get(position);
        str = device.name;
        // An empty name is shown as the localized unknown string; name must not be null, or
        // isEmpty throws.
        if (str.isEmpty())
            str = owner.getString(R.string.unknown);
        // The IDs are shown as at least four hex digits, so vendorId 1027 reads as VID: 0403, and
        // larger values widen rather than truncate.
        ActionViewHolder itemBinding = holder.binding;
        ((TextView) itemBinding.nameText).setText(str);
        ((TextView) itemBinding.detailsText).setText(String.format(Locale.getDefault(), "VID: %04X, PID: %04X",
                Integer.valueOf(device.vendorId), Integer.valueOf(device.productId)));
        // A new listener is attached on every bind, replacing the one left by the row's previous
        // item.
        holder.itemView.setOnClickListener(new ActionClickListener2(this, 5, device));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup view, int viewType) {
        return new DeviceViewHolder(ActionViewHolder.inflate(owner.getLayoutInflater()));
    }
}
