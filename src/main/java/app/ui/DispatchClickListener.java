/*
 * Routes a click to one of three actions on a DeviceSelectionDialog, chosen by the mode fixed at
 * construction: 0 starts a scan, 1 stops it, and any other value also clears scanning and
 * refreshes the views.
 */
package app.ui;

import android.view.View;

public final class DispatchClickListener implements View.OnClickListener {
  public final int mode;
  public final DeviceSelectionDialog target;

  public DispatchClickListener(DeviceSelectionDialog paymentDialogFragment, int i) {
    this.mode = i;
    this.target = paymentDialogFragment;
  }

  @Override 
  public final void onClick(View view) {
    int mode = this.mode;
    DeviceSelectionDialog target = this.target;
    switch (mode) {
      case 0:
        target.startScan();
        break;
      case 1:
        target.stopScan();
        break;
      default:
        target.stopScan();
        target.scanning = false;
        target.updateViews();
        break;
    }
  }
}
