/*
 * Starts the second stage of a swipe dismiss once a row's first animation ends, animating the
 * row's height from its current value down to 1 over the controller's animationTime. Before
 * starting, it queues the row's position and view in the controller's pendingDismisses, which
 * DismissEndListener drains later. That listener receives the height read here, so it can restore
 * the row afterwards.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public final class DismissAnimationListener extends AnimatorListenerAdapter {
   public final SwipeDismissTouchListener controller;
   public final View view;
   public final int position;

   public DismissAnimationListener(int position, View view, SwipeDismissTouchListener controller) {
      this.controller = controller;
      this.view = view;
      this.position = position;
   }

   @Override
   public final void onAnimationEnd(Animator animator) {
      SwipeDismissTouchListener controller = this.controller;
      View view = this.view;
      ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
      int height = view.getHeight();
      // collapse the row down to a height of one pixel
      ValueAnimator collapseAnimator = ValueAnimator.ofInt(new int[]{height, 1}).setDuration(controller.animationTime);
      collapseAnimator.addListener(new DismissEndListener(controller, height));
      collapseAnimator.addUpdateListener(new HeaderAnimationListener(controller, layoutParams, view, 0));
      controller.pendingDismisses.add(new PositionedView(this.position, view));
      collapseAnimator.start();
   }
}
