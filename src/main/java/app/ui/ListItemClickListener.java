/*
 * Handles a tap on a row of a ConnectionAdapter, with the mode deciding how the adapter's host,
 * listener and items are cast. Modes 0 and 1 dismiss the host dialog and pass a string from the
 * chosen entry to a StringCallback; any other mode dismisses a SelectionFragment and opens the
 * activity's payment dialog. The mode must match how the adapter was built, or the casts fail.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.ConnectionOption;

import com.valroza.toyota.MainActivity;

import java.util.ArrayList;

public final class ListItemClickListener implements View.OnClickListener {
    public final int mode;
    public final RecyclerView.Adapter owner;
    public final int position;

    public ListItemClickListener(RecyclerView.Adapter owner, int position, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        int position = this.position;
        RecyclerView.Adapter owner = this.owner;
        switch (mode) {
            case 0: {
                ConnectionAdapter adapter = (ConnectionAdapter) owner;
                ((ConnectionModeFragment) adapter.host).dismiss();
                ((StringCallback) adapter.listener).onResult((String) ((ConnectionOption[]) adapter.items)[position].second);
                return;
            }
            case 1: {
                ConnectionAdapter adapter = (ConnectionAdapter) owner;
                ((ConnectionTypeDialogFragment) adapter.host).dismiss();
                ((StringCallback) adapter.listener).onResult(((ConnectionItem) ((ArrayList) adapter.items).get(position)).key);
                return;
            }
            default: {
                ConnectionAdapter adapter = (ConnectionAdapter) owner;
                ((SelectionFragment) adapter.host).dismiss();
                // The row position itself is stored as selectedDeviceType, so tapping the third
                // row sets device type 2.
                MainActivity activity = ((MainCallbacks) adapter.listener).activity;
                activity.selectedDeviceType = position;
                activity.paymentDialog.show(activity.getSupportFragmentManager(), "Payment method select dialog");
                return;
            }
        }
    }
}
