/*
 * Animates a view's height: on each frame the animated integer becomes the height in the given
 * layout params, which are then applied to the view again.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public final class HeaderAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;

    public final Object target;

    public final Object payload;

    public final View targetView;

    public HeaderAnimationListener(SwipeDismissTouchListener dismissController, ViewGroup.LayoutParams layoutParams, View view, int mode) {
        this.mode = mode;
        this.target = dismissController;
        this.payload = layoutParams;
        this.targetView = view;
    }

    @Override  // android.animation.ValueAnimator$AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        View view = this.targetView;
        Object payload = this.payload;
        // Only mode 0 does any work; any other mode leaves the view unchanged.
        switch(this.mode) {
            case 0: {
                ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams)payload;
                // getAnimatedValue must return an Integer, as ValueAnimator.ofInt gives. Passing
                // the changed params back through setLayoutParams is what asks the view to lay out
                // again at the new height.
                layoutParams.height = (int)(((Integer)valueAnimator.getAnimatedValue()));
                view.setLayoutParams(layoutParams);
                return;
            }
        }
    }
}
