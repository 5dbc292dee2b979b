package androidx.appcompat.widget;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The app's binding of dtc_layout (DtcFragment): a the status line (dtc_string1), b the root, c the
 * trouble code list, d the MIL lamp, e the progress bar.
 */
public final class j4 {
    public final TextView a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;

    public j4(RelativeLayout root, ListView list, ImageView milLamp, ProgressBar progressBar, TextView status, RelativeLayout statusRow, TextView heading) {
        this.a = status;
        this.b = root;
        this.c = list;
        this.d = milLamp;
        this.e = progressBar;
    }
}
