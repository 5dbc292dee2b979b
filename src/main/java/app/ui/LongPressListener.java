/*
 * Handles long presses on six controls of a ScanController, chosen by mode. Each mode resets one
 * set of averages or trip totals, asks pollTask to redraw with message 0, and starts a ScanWorker.
 * The worker mode started here sets the very flag checked before starting it, so a press during
 * that run resets the values but starts no second worker. Every case returns true, consuming the
 * long press.
 */
package app.ui;

import android.view.View;

import com.valroza.toyota.MainActivity;

public final class LongPressListener implements View.OnLongClickListener {
   public final int mode;
   public final ScanController owner;

   public LongPressListener(ScanController owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   @Override
   public final boolean onLongClick(View view) {
      switch(this.mode) {
      case 0: {
         ScanController owner = this.owner;
         owner.averageConsumptionA = 0.0D;
         owner.averageCountA = 0L;
         owner.averageEconomyAKml = 0.0D;
         owner.averageCountAKml = 0L;
         owner.pollTask.sendEmptyMessage(0);
         // Only the two average resets also require the activity's fuelConsumptionAverage to
         // differ from 1 before starting a worker; the values are reset either way.
         if(!owner.isRunning && ((MainActivity)owner.activityCallbacks).fuelConsumptionAverage != 1) {
            new Thread(new ScanWorker(owner, 5)).start();
         }
         return true;
      }
      case 1: {
         ScanController owner = this.owner;
         owner.averageConsumptionB = 0.0D;
         owner.averageCountB = 0L;
         owner.averageEconomyBKml = 0.0D;
         owner.averageCountBKml = 0L;
         owner.pollTask.sendEmptyMessage(0);
         if(!owner.isPolling && ((MainActivity)owner.activityCallbacks).fuelConsumptionAverage != 1) {
            new Thread(new ScanWorker(owner, 2)).start();
         }
         return true;
      }
      // Modes 2 and 4 reset the same trip A values and both check isLoading, but they start worker
      // modes 4 and 1, which run the same pattern.
      case 2: {
         ScanController owner = this.owner;
         owner.tripA = 0.0D;
         owner.consumedTotalA = 0.0D;
         owner.pollTask.sendEmptyMessage(0);
         if(!owner.isLoading) {
            new Thread(new ScanWorker(owner, 4)).start();
         }
         return true;
      }
      // Mode 3 and the default case do the same for trip B, checking isDemoData and starting
      // worker modes 6 and 3.
      case 3: {
         ScanController owner = this.owner;
         owner.tripB = 0.0D;
         owner.consumedTotalB = 0.0D;
         owner.pollTask.sendEmptyMessage(0);
         if(!owner.isDemoData) {
            new Thread(new ScanWorker(owner, 6)).start();
         }
         return true;
      }
      case 4: {
         ScanController owner = this.owner;
         owner.tripA = 0.0D;
         owner.consumedTotalA = 0.0D;
         owner.pollTask.sendEmptyMessage(0);
         if(!owner.isLoading) {
            new Thread(new ScanWorker(owner, 1)).start();
         }
         return true;
      }
      default: {
         ScanController owner = this.owner;
         owner.tripB = 0.0D;
         owner.consumedTotalB = 0.0D;
         owner.pollTask.sendEmptyMessage(0);
         if(!owner.isDemoData) {
            new Thread(new ScanWorker(owner, 3)).start();
         }
         return true;
      }
      }
   }
}
