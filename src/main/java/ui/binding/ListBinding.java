package ui.binding;

import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The app's binding of two layouts. dtc_layout (DtcFragment, the constructor): a the status line
 * (dtc_string1), b the root, c the trouble code list, d the MIL lamp, e the progress bar;
 * statusText is a, milLamp and statusIcon are d, progressBar is e. selection_dialog
 * (SelectionFragment, inflateSelectionDialog): b the root, d the list, g the heading. The fields
 * of the other layout stay null.
 */
public final class ListBinding {
    public final TextView a, statusText;
    public final Object b;
    public final Object c;
    public final Object d, milLamp, statusIcon;
    public final Object e, progressBar;
    public final Object g;

    public ListBinding(RelativeLayout root, ListView list, ImageView milLamp, ProgressBar progressBar, TextView status, RelativeLayout statusRow, TextView heading) {
        this.a = this.statusText = status;
        this.b = root;
        this.c = list;
        this.d = this.milLamp = this.statusIcon = milLamp;
        this.e = this.progressBar = progressBar;
        this.g = null;
    }

    private ListBinding(Object root, Object list, Object heading) {
        this.a = this.statusText = null;
        this.b = root;
        this.c = null;
        this.d = list;
        this.milLamp = this.statusIcon = null;
        this.e = this.progressBar = null;
        this.g = heading;
    }

    /** Inflates selection_dialog the way SelectionDialogBinding.inflate does. */
    public static ListBinding inflateSelectionDialog(LayoutInflater inflater) {
        SelectionDialogBinding binding = SelectionDialogBinding.inflate(inflater);
        return new ListBinding(binding.root, binding.deviceList, binding.textView);
    }
}
