/*
 * Toggles the chart's focus on one series when clicked. Mode 0 or 1 names the series, and a click
 * sets focus to -1 if that series already has it, otherwise to the series. Any other mode does
 * nothing.
 */
package app.ui;

import android.view.View;

public final class ToggleClickListener implements View.OnClickListener {

    public final int mode;

    public final ScanFragment owner;

    public ToggleClickListener(ScanFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0: {
                // With focus 1 and mode 0, a click moves focus to 0, and a second click sets it to
                // -1.
                this.owner.binding.chart.setFocus(this.owner.binding.chart.getFocus() == 0 ? -1 : 0);
                break;
            }
            case 1: {
                this.owner.binding.chart.setFocus(this.owner.binding.chart.getFocus() == 1 ? -1 : 1);
                break;
            }
            default: {
                // other modes have no action
                break;
            }
        }
    }

}
