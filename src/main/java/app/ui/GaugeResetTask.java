/*
 * Moves the dashboard gauges of the fragment reached through owner.owner and is posted to the UI
 * thread by PollingTask's self test. Mode 0 sets the speed, RPM, coolant and ATF targets to each
 * gauge's maximum. Any other mode sets them back to zero and clears gaugesEnabled.
 */
package app.ui;

import com.valroza.toyota.Gauge;

public final class GaugeResetTask implements Runnable {

    public final int mode;
    public final PollingTask owner;

    public GaugeResetTask(PollingTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // When gauge is null, the sweep is skipped entirely.
                if (owner.owner.gauge != null) {
                    Gauge gauge = owner.owner.gauge;
                    gauge.setTargetSpeed(gauge.getMaxSpeed());
                    gauge = owner.owner.gauge;
                    gauge.setTargetRPM(gauge.getMaxRPM());
                    gauge = owner.owner.gauge;
                    gauge.setTargetCoolantTemp(gauge.getMaxCoolantTemp());
                    gauge = owner.owner.gauge;
                    gauge.setTargetATFTemp(gauge.getMaxATFTemp());
                }
                break;
            default:
                EfiDashboardFragment efiDash = owner.owner;
                if (efiDash.gauge != null) {
                    efiDash.gauge.setTargetSpeed(0.0);
                    efiDash.gauge.setTargetRPM(0.0);
                    efiDash.gauge.setTargetCoolantTemp(0.0);
                    efiDash.gauge.setTargetATFTemp(0.0);
                }
                // Cleared even when gauge is null, so the flag is false after every reset.
                efiDash.gaugesEnabled = false;
        }
    }
}
