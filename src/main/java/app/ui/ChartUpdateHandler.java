/*
 * Handles messages on the Looper of the thread that built it and feeds chart samples into the
 * ScanFragment. A message's what picks series 0 or 1 and its data carries the value under
 * "chart_value". Each accepted sample is added to the chart, and that series' value, min, max and
 * average labels are then refreshed.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;

public final class ChartUpdateHandler extends Handler {

    public final ScanFragment screen;

    public ChartUpdateHandler(ScanFragment screen) {
        this.screen = screen;
    }

    @Override
    public final void handleMessage(Message msg) {

        if (this.screen == null)
            return;

        float value = 0.0f;

        // Only what values 0 and 1 are handled; any other message is ignored.
        switch (msg.what) {
            case 0: {
                value = msg.getData().getFloat("chart_value");
                // Position 0 means the matching spinner has no ECU picked, as
                // SpinnerSelectionListener records it, so the sample is dropped and the labels
                // keep their "0.000" reset text.
                if (this.screen.selectedPositions[0] <= 0)
                    return;
                this.screen.binding.chart.addValue(0, value);
                // %.3f rounds to three decimals in the default locale, so 12.3456 shows as 12.346
                // or, in comma locales, as 12,346.
                this.screen.binding.value1.setText(String.format("%.3f", value));
                // Min, max and average are read after addValue, so they already include this
                // sample.
                this.screen.binding.min1.setText(String.format("%.3f", this.screen.binding.chart.getMin(0)));
                this.screen.binding.max1.setText(String.format("%.3f", this.screen.binding.chart.getMax(0)));
                this.screen.binding.average1.setText(String.format("%.3f", this.screen.binding.chart.getAverage(0)));
                break;
            }
            case 1: {
                value = msg.getData().getFloat("chart_value");
                if (this.screen.selectedPositions[1] <= 0)
                    return;
                this.screen.binding.chart.addValue(1, value);
                this.screen.binding.value2.setText(String.format("%.3f", value));
                this.screen.binding.min2.setText(String.format("%.3f", this.screen.binding.chart.getMin(1)));
                this.screen.binding.max2.setText(String.format("%.3f", this.screen.binding.chart.getMax(1)));
                this.screen.binding.average2.setText(String.format("%.3f", this.screen.binding.chart.getAverage(1)));
                break;
            }
        }

    }
}
