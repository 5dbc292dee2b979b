package app.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Animation listener whose behaviour depends on mode. target and payload are cast to different
 * types in each mode, so the constructor arguments must match the mode used.
 */
public final class HeaderAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;

    public final Object target;

    public final Object payload;

    public final View targetView;

    public HeaderAnimationListener(DismissController dismissController, ViewGroup.LayoutParams layoutParams, View view, int mode) {
        this.mode = mode;
        this.target = dismissController;
        this.payload = layoutParams;
        this.targetView = view;
    }

    @Override  // android.animation.ValueAnimator$AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        View view = this.targetView;
        Object payload = this.payload;
        switch(this.mode) {
            // Mode 0 animates the view's height. payload must be that view's layout params, and
            // the animator must produce Integer values, as ValueAnimator.ofInt does.
            // setLayoutParams is what makes the new height take part in layout.
            case 0: {
                ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams)payload;
                layoutParams.height = (int)(((Integer)valueAnimator.getAnimatedValue()));
                view.setLayoutParams(layoutParams);
                return;
            }
            default: {
                i1.d_2 behavior = (AppBarLayout.BaseBehavior)this.target;
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout)payload;
                androidx.fragment.app.h1_2.i(view);
                int animatedValue = (int)(((Integer)valueAnimator.getAnimatedValue()));
                i1.e_2 offsetHelper = behavior.a;
                // With no offset helper, the current offset counts as 0.
                int currentOffset = offsetHelper == null ? 0 : offsetHelper.d;
                int totalOffset = 0 + currentOffset;
                int minValue = -0x80000000;
                if(totalOffset >= minValue && (totalOffset <= 0x7FFFFFFF && totalOffset != s1.n_2.d(animatedValue, minValue, 0x7FFFFFFF))) {
                    throw null;
                }
                e0.t0_2.m(coordinatorLayout, f0.i_2.h.a());
                e0.t0_2.i(coordinatorLayout, 0);
                e0.t0_2.m(coordinatorLayout, f0.i_2.i.a());
                e0.t0_2.i(coordinatorLayout, 0);
                throw null;
            }
        }
    }
}
