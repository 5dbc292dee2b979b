/*
 * Finishes a batch of swipe dismisses when a row's collapse animation ends. Each end decrements
 * the controller's shared dismissAnimations counter. Only when it reaches zero are the pending
 * positions removed from the owning SensorsFragment's lists, the fragment refreshed, the queued
 * views restored and the list sent a cancel event.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.dialog.SwipeCallbacks;

import java.util.ArrayList;
import java.util.Collections;

public final class DismissEndListener extends AnimatorListenerAdapter {
   public final SwipeDismissTouchListener controller;
   /**
    * The row's height before it collapsed. Every queued view is restored to the value held by
    * whichever listener finishes last.
    */
   public final int targetHeight;

   public DismissEndListener(SwipeDismissTouchListener controller, int targetHeight) {
      this.controller = controller;
      this.targetHeight = targetHeight;
   }

   @Override
   public final void onAnimationEnd(Animator animator) {
      SwipeDismissTouchListener controller = this.controller;
      // only the last finished dismiss animation removes the rows
      if(--controller.dismissAnimations == 0) {
         // The queued PositionedView entries are sorted by their own ordering before their
         // positions are copied out. The copy loop runs backwards but fills each index i, so
         // positions keeps the sorted order.
         Collections.sort(controller.pendingDismisses);
         int size = this.controller.pendingDismisses.size();
         int[] positions = new int[size];
         for(int i = this.controller.pendingDismisses.size() - 1; i >= 0; i--) {
            positions[i] = ((PositionedView)this.controller.pendingDismisses.get(i)).position;
         }

         SwipeCallbacks callbacks = this.controller.callbacks;
         SensorsFragment fragment = (SensorsFragment)callbacks.owner;
         int i = 0;
         // running stays false while the two lists change, until the adapter has been notified.
         fragment.running = false;
         for(; i < size; i++) {
            // Each position is removed from both lists, keeping sensorItems and selectedSensors in
            // step.
            int position = positions[i];
            ((SensorsFragment)callbacks.owner).sensorItems.remove(position);
            ((SensorsFragment)callbacks.owner).selectedSensors.remove(position);
         }

         ((SensorsFragment)callbacks.owner).refreshSensorNames();
         ((SensorsFragment)callbacks.owner).sensorAdapter.notifyDataSetChanged();
         ((SensorsFragment)callbacks.owner).running = true;
         SwipeDismissTouchListener current = this.controller;
         current.downPosition = -1;
         // The views go back to full opacity, zero offset and their old height, because the list
         // may reuse them for other rows.
         for(PositionedView dismissed : (ArrayList<PositionedView>)current.pendingDismisses) {
            dismissed.view.setAlpha(1.0F);
            dismissed.view.setTranslationX(0.0F);
            ViewGroup.LayoutParams layoutParams = dismissed.view.getLayoutParams();
            layoutParams.height = this.targetHeight;
            dismissed.view.setLayoutParams(layoutParams);
         }

         // send a cancel event so the list resets its touch state
         long uptimeMillis = SystemClock.uptimeMillis();
         MotionEvent event = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0F, 0.0F, 0);
         this.controller.listView.dispatchTouchEvent(event);
         // Cleared last because the restore loop above still walks the queued views.
         this.controller.pendingDismisses.clear();
      }
   }
}
