package app.dialog;

import android.view.View;

import app.ui.ConnectionStatusDialog;
import app.ui.EfiDashboardFragment;
import app.ui.SummaryFragment;
import app.ui.UtilityFragment;

/**
 * One click listener type serves several screens: kind picks the action and fixes what owner must
 * be; a mismatch fails the cast with ClassCastException.
 */
public final class ClickHandler implements View.OnClickListener {

    public final int kind;

    public final Object owner;

    public ClickHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 3:
                // Summary's Connect button
                ((SummaryFragment) owner).startConnection();
                return;

            case 4: {
                // Cancel in the connection dialog: the same as a cancel by back, so onDismiss does
                // not switch into fuel consumption.
                ConnectionStatusDialog dialog = (ConnectionStatusDialog) owner;
                dialog.cancelled = true;
                dialog.dismiss();
                return;
            }

            case 5: {
                // A tap on the gauges shows or hides the coolant and ATF bars. Their captions are
                // part of the dial bitmap, so the dial is rebuilt.
                EfiDashboardFragment fragment = (EfiDashboardFragment) owner;
                fragment.showTemperature = !fragment.showTemperature;
                fragment.gauge.setEnableDrawTemp(fragment.showTemperature);
                fragment.gauge.needsRedraw = true;
                fragment.gauge.invalidate();
                return;
            }

            case 6: {
                // Start the utility selected in the spinner at its first step.
                UtilityFragment fragment = (UtilityFragment) owner;
                fragment.status = fragment.ecuFunctions[fragment.utilitySpinner.getSelectedItemPosition()];
                fragment.result = 0;
                UtilityFragment.showDialog(fragment);
                return;
            }

            default:
                return;
        }
    }
}
