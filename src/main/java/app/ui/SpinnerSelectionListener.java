/*
 * Reacts to one of two spinners on the ScanFragment. It records the chosen position, clears that
 * chart series when the choice changes, and stores the chosen ECU's address as the series'
 * command. Position 0 maps to no ECU: it resets the series' readout labels and stores an empty
 * address. The mode picks series 0 or 1, and with it the labels, the selectedPositions slot and
 * the command field.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    public final int mode;

    public final ScanFragment owner;

    public SpinnerSelectionListener(ScanFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public final void onItemSelected(
            AdapterView<?> parent, View view, int position, long id
    ) {
        // Stays empty when position 0 is chosen, so that choice leaves the command blank.
        String address = "";

        switch (this.mode) {
            case 0: {
                // The series is cleared only on a real change, so a repeated report of the same
                // position keeps its plotted history.
                if (this.owner.selectedPositions[0] != position)
                    this.owner.binding.chart.clearSeries(0);

                // ChartUpdateHandler reads this slot to decide whether incoming samples for series
                // 0 get plotted.
                this.owner.selectedPositions[0] = position;

                if (position == 0) {
                    this.owner.binding.value1.setText("0.000");
                    this.owner.binding.min1.setText("0.000");
                    this.owner.binding.max1.setText("0.000");
                    this.owner.binding.average1.setText("0.000");
                }
                else
                    address = ((DeviceInfo) this.owner.ecuList.get(position - 1)).address;

                // Mode 0 stores into firstCommand; every other mode stores into secondCommand.
                this.owner.firstCommand = address;
                break;
            }
            default: {
                // The same steps as mode 0, but for series 1, its labels and secondCommand.
                if (this.owner.selectedPositions[1] != position)
                    this.owner.binding.chart.clearSeries(1);

                this.owner.selectedPositions[1] = position;

                if (position == 0) {
                    this.owner.binding.value2.setText("0.000");
                    this.owner.binding.min2.setText("0.000");
                    this.owner.binding.max2.setText("0.000");
                    this.owner.binding.average2.setText("0.000");
                }
                else
                    address = ((DeviceInfo) this.owner.ecuList.get(position - 1)).address;

                this.owner.secondCommand = address;
                break;
            }
        }
    }
}
