/*
 * Adapts a list of EcuInfo entries into rows for the ECU finder list. The first line of a row
 * shows the address as two hex digits plus a group name taken from the address range. The second
 * line shows the baud rate label and the protocol name. A recycled view is reused when one is
 * passed in; otherwise a new one is inflated. The list is held by reference, so later changes to
 * it appear once the adapter is told its data changed.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valroza.toyota.R;

import java.util.ArrayList;

public final class EcuListAdapter extends BaseAdapter {
    /**
     * Raw list; getView casts each element to EcuInfo, so an element of any other type throws.
     */
    public final ArrayList items;
    public final LayoutInflater inflater;
    public final EcuFinderFragment fragment;

    public EcuListAdapter(EcuFinderFragment fragment, androidx.fragment.app.FragmentActivity hostActivity, ArrayList ecuList) {
        super();
        this.fragment = fragment;
        this.items = ecuList;
        this.inflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ecuView = convertView;
        // Inflates a view only when there is nothing to recycle; a reused view has both labels
        // overwritten below.
        if (ecuView == null) {
            ecuView = this.inflater.inflate(R.layout.ecu_finder_item, parent, false);
        }
        EcuInfo entry = (EcuInfo) this.items.get(position);
        TextView addressLabel = ecuView.findViewById(R.id.ecu_address);
        TextView protocolLabel = ecuView.findViewById(R.id.ecu_protocol);
        String protocolName = "";
        // Protocol codes match those chosen in the scan setup; any other code leaves the name
        // empty.
        switch (entry.protocol) {
            case 0:
                protocolName = "ISO-14230 5 baud init";
                break;
            case 1:
                protocolName = "ISO-14230 fast init";
                break;
            case 2:
                protocolName = "ISO-9141";
                break;
        }
        String ecuGroup = "";
        int addr = entry.address;
        // Ranges are inclusive and run without gaps from 0 to 199. Address 42 falls in 40–47 and
        // shows ABS; an address of 200 or above, or a negative one, gets an empty group.
        if (addr >= 0 && addr <= 15) {
            ecuGroup = "Additional Powertrain";
        }else if (addr >= 16 && addr <= 23) {
                ecuGroup = "Engine";
        }else if (addr >= 24 && addr <= 31) {
            ecuGroup = "Transmission";
        }else if (addr >= 32 && addr <= 39) {
            ecuGroup = "Additional Chassis";
        }else if (addr >= 40 && addr <= 47) {
            ecuGroup = "ABS";
        }else if (addr >= 48 && addr <= 55) {
            ecuGroup = "Steering";
        }else if (addr >= 56 && addr <= 63) {
            ecuGroup = "Suspension";
        }else if (addr >= 64 && addr <= 87) {
            ecuGroup = "Additional Body";
        }else if (addr >= 88 && addr <= 95) {
            ecuGroup = "SRS Airbag";
        }else if (addr >= 96 && addr <= 111) {
            ecuGroup = "Combination Meter";
        }else if (addr >= 112 && addr <= 127) {
            ecuGroup = "Lightning";
        }else if (addr >= 128 && addr <= 143) {
            ecuGroup = "Entertainment / Audio";
        }else if (addr >= 144 && addr <= 151) {
            ecuGroup = "Communication";
        }else if (addr >= 152 && addr <= 159) {
            ecuGroup = "Climate";
        }else if (addr >= 160 && addr <= 191) {
            ecuGroup = "Door, Seat, Window";
        }else if (addr >= 192 && addr <= 199) {
            ecuGroup = "Theft Deterrent";
        }
        // %02X prints at least two uppercase hex digits, so address 42 shows as 2A and address 5
        // as 05.
        addressLabel.setText(this.fragment.getActivity().getString(R.string.Address) + " " + String.format("%02X", entry.address) + " - " + ecuGroup);
        StringBuilder sb = new StringBuilder();
        // Any baud rate other than 9600 shows the 10400 label.
        sb.append(this.fragment.getActivity().getString(R.string.Rate)).append(" ").append((entry.baudRate == 9600) ? this.fragment.getActivity().getString(R.string.r9600) : this.fragment.getActivity().getString(R.string.r10400));
        protocolLabel.setText(sb.append(", ").append(this.fragment.getActivity().getString(R.string.Protocol)).append(" ").append(protocolName).toString());
        return ecuView;
    }
}
