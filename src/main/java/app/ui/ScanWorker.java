/*
 * Runs background tasks for a ScanController, picked by mode. Mode 0 is a polling loop: after an
 * ATI command, it sends each distance and consumption command through the activity, waits on
 * ScanController.LOCK, and hands the result to ecu.compilePID until the thread is interrupted.
 * Every other mode posts alternating message pairs to pollTask four times, 125 ms apart. During
 * that run, one controller flag stays true, and LongPressListener checks it before starting
 * another worker.
 */
package app.ui;

import android.os.Handler;

import com.valroza.toyota.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class ScanWorker implements Runnable {
   public final int mode;
   public final ScanController controller;

   public ScanWorker(ScanController controller, int mode) {
      this.mode = mode;
      this.controller = controller;
   }

   @Override
   public final void run() {
      switch(this.mode) {
      case 0: {
         ScanController controller = this.controller;
         try {
            Thread.sleep(1000L);
            // Held from each send to its wait (wait releases it), so a reply cannot notify before the wait.
            synchronized(ScanController.LOCK) {
            // lastMessage is set before each send and is the command later passed to compilePID
            // along with pendingMessage.
            controller.lastMessage = "ATI";
            ((MainActivity)controller.activityCallbacks).sendCommand("ATI", 6);
            // wait until the answer to the command has been received
            synchronized(ScanController.LOCK) {
               ScanController.LOCK.wait();
            }

            // An interrupt ends the loop either at this check or through the InterruptedException
            // thrown by wait, which the catch below turns into a return.
            while(!Thread.currentThread().isInterrupted()) {
               // Either list may be null or empty, and that stage is then skipped for this cycle.
               ArrayList distanceResults = controller.distanceResults;
               if(distanceResults != null && distanceResults.size() > 0) {
                  Iterator iterator = controller.distanceResults.iterator();
                  while(iterator.hasNext()) {
                     String command = controller.lastMessage = (String)iterator.next();
                     ((MainActivity)controller.activityCallbacks).sendCommand(command, 6);
                     synchronized(ScanController.LOCK) {
                        ScanController.LOCK.wait();
                     }
                     // Runs only after the wait returns, so compilePID sees pendingMessage as it
                     // stands at that point.
                     controller.ecu.compilePID(controller.lastMessage, controller.pendingMessage);
                  }
               }

               ArrayList consumptionResults = controller.consumptionResults;
               if(consumptionResults != null && consumptionResults.size() > 0) {
                  // the second command list is sent five times per cycle
                  for(int i = 0; i < 5; i++) {
                     Iterator iterator = controller.consumptionResults.iterator();
                     while(iterator.hasNext()) {
                        String command = controller.lastMessage = (String)iterator.next();
                        ((MainActivity)controller.activityCallbacks).sendCommand(command, 6);
                        synchronized(ScanController.LOCK) {
                           ScanController.LOCK.wait();
                        }
                        controller.ecu.compilePID(controller.lastMessage, controller.pendingMessage);
                     }

                     // After each of the five passes, message 0 asks pollTask to update; the null
                     // check skips this when no handler is set.
                     Handler handler = controller.pollTask;
                     if(handler != null) {
                        handler.sendEmptyMessage(0);
                     }
                  }
               }
            }
            }
         } catch(InterruptedException e) {
            e.printStackTrace();
         }
         return;
      }
      // Each of the other modes does four rounds of two 125 ms sleeps, about one second, with its
      // flag true throughout. Modes 1 and 4 use messages 5 and 6 with isLoading, mode 2 uses 3 and
      // 4 with isPolling, modes 3 and default use 7 and 8 with isDemoData, and mode 5 uses 1 and 2
      // with isRunning.
      case 1: {
         ScanController controller = this.controller;
         try {
            controller.isLoading = true;
            // blink four times
            for(int i = 0; i < 4; i++) {
               // pollTask is re-read and null-checked before every send, so a missing handler only
               // drops messages while the sleeps go on.
               Handler handler = controller.pollTask;
               if(handler != null) {
                  handler.sendEmptyMessage(5);
               }

               Thread.sleep(125L);
               Handler handler1 = controller.pollTask;
               if(handler1 != null) {
                  handler1.sendEmptyMessage(6);
               }

               Thread.sleep(125L);
            }

            // Cleared after the last sleep, which lets LongPressListener start this worker again.
            controller.isLoading = false;
         } catch(InterruptedException e) {
            e.printStackTrace();
         }
         return;
      }
      // Started from LongPressListener mode 1, which checks isPolling first.
      case 2: {
         ScanController controller = this.controller;
         try {
            controller.isPolling = true;
            for(int i = 0; i < 4; i++) {
               Handler handler = controller.pollTask;
               if(handler != null) {
                  handler.sendEmptyMessage(3);
               }

               Thread.sleep(125L);
               Handler handler1 = controller.pollTask;
               if(handler1 != null) {
                  handler1.sendEmptyMessage(4);
               }

               Thread.sleep(125L);
            }

            controller.isPolling = false;
         } catch(InterruptedException e) {
            e.printStackTrace();
         }
         return;
      }
      // Identical to the default case; started from LongPressListener's default mode.
      case 3: {
         ScanController controller = this.controller;
         try {
            controller.isDemoData = true;
            for(int i = 0; i < 4; i++) {
               Handler handler = controller.pollTask;
               if(handler != null) {
                  handler.sendEmptyMessage(7);
               }

               Thread.sleep(125L);
               Handler handler1 = controller.pollTask;
               if(handler1 != null) {
                  handler1.sendEmptyMessage(8);
               }

               Thread.sleep(125L);
            }

            controller.isDemoData = false;
         } catch(InterruptedException e) {
            e.printStackTrace();
         }
         return;
      }
      // Identical to mode 1. LongPressListener starts this one from its mode 2 and mode 1 from its
      // mode 4.
      case 4: {
         ScanController controller = this.controller;
         try {
            controller.isLoading = true;
            for(int i = 0; i < 4; i++) {
               Handler handler = controller.pollTask;
               if(handler != null) {
                  handler.sendEmptyMessage(5);
               }

               Thread.sleep(125L);
               Handler handler1 = controller.pollTask;
               if(handler1 != null) {
                  handler1.sendEmptyMessage(6);
               }

               Thread.sleep(125L);
            }

            controller.isLoading = false;
         } catch(InterruptedException e) {
            e.printStackTrace();
         }
         return;
      }
      // Started from LongPressListener mode 0, where isRunning is the flag checked.
      case 5: {
         ScanController controller = this.controller;
         try {
            controller.isRunning = true;
            for(int i = 0; i < 4; i++) {
               Handler handler = controller.pollTask;
               if(handler != null) {
                  handler.sendEmptyMessage(1);
               }

               Thread.sleep(125L);
               Handler handler1 = controller.pollTask;
               if(handler1 != null) {
                  handler1.sendEmptyMessage(2);
               }

               Thread.sleep(125L);
            }

            controller.isRunning = false;
         } catch(InterruptedException e) {
            e.printStackTrace();
         }
         return;
      }
      // Reached as mode 6 from LongPressListener mode 3, and by any other mode without its own
      // case.
      default: {
         ScanController controller = this.controller;
         try {
            controller.isDemoData = true;
            for(int i = 0; i < 4; i++) {
               Handler handler = controller.pollTask;
               if(handler != null) {
                  handler.sendEmptyMessage(7);
               }

               Thread.sleep(125L);
               Handler handler1 = controller.pollTask;
               if(handler1 != null) {
                  handler1.sendEmptyMessage(8);
               }

               Thread.sleep(125L);
            }

            controller.isDemoData = false;
         } catch(InterruptedException e) {
            e.printStackTrace();
         }
         return;
      }
      }
   }
}
