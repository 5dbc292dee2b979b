/*
 * Runs one of three scan actions on a DeviceSelectionDialog, chosen by the mode given at
 * construction: 0 stops the scan, 1 hands the dialog's scanCallback straight to its leScanner, and
 * any other value calls startScan.
 */
package app.ui;

public final class BackgroundRunnable implements Runnable {
    public final int mode;

    public final DeviceSelectionDialog owner;

    public BackgroundRunnable(DeviceSelectionDialog owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        DeviceSelectionDialog dialog = owner;
        switch (mode) {
            case 0: {
                dialog.stopScan();
                return;
            }
            case 1: {
                dialog.leScanner.startScan(dialog.scanCallback);
                return;
            }
            default: {
                dialog.startScan();
                return;
            }
        }
    }
}
