/*
 * Adds swipe-to-dismiss to ListView rows. ACTION_DOWN finds the touched child and starts velocity
 * tracking. ACTION_MOVE decides when horizontal travel becomes a swipe, then drags and fades the
 * row. ACTION_UP either animates the row off one side or springs it back. A gesture dismisses when
 * it travels over half the list's width, or when it is flung within the velocity band in the same
 * direction it moved. Each dismissal is counted and handed to a DismissAnimationListener along
 * with the row, its position and this listener.
 */
package app.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import java.util.ArrayList;

import app.dialog.SwipeCallbacks;

public final class SwipeDismissTouchListener implements View.OnTouchListener {

    public final ArrayList pendingDismisses = new ArrayList<>();

    /**
     * Pixels of horizontal travel needed before movement counts as a swipe. The same amount is
     * later subtracted while dragging.
     */
    public final int touchSlop;

    /**
     * ACTION_UP checks a flick against this band in pixels per second, the same unit
     * computeCurrentVelocity(1000) produces.
     */
    public final int minFlingVelocity;

    public final int maxFlingVelocity;

    public final long animationTime;

    public final ListView listView;

    public final SwipeCallbacks callbacks;

    /**
     * Raw screen coordinates of the ACTION_DOWN, which are the base for every delta. They are
     * reset to 0 after each tracked gesture.
     */
    public float downX;

    public float downY;

    /**
     * Set once a move passes the slop test. Only then do moves consume events and ACTION_UP
     * consider a dismissal.
     */
    public boolean swiping;

    /**
     * Non-null only between a DOWN that hit a row and the matching UP or CANCEL. A null tracker
     * makes MOVE, UP and CANCEL ignore the gesture.
     */
    public VelocityTracker velocityTracker;

    public int downPosition;

    public View downView;

    /**
     * When true, DOWN and MOVE are ignored, but UP and CANCEL still finish a gesture that is
     * already tracked.
     */
    public boolean paused;

    // touch slop with the sign of the swipe direction
    public int translationDirection;

    /**
     * Starts at 1 so the first touch reads the list's width. Any value under 2 is read again,
     * which covers a list that is not yet laid out and reports width 0.
     */
    public int viewWidth = 1;

    /**
     * Incremented before each dismiss animation starts; the animation listener is given this
     * instance.
     */
    public int dismissAnimations = 0;

    public SwipeDismissTouchListener(ListView listView, SwipeCallbacks callbacks) {

        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        this.touchSlop = vc.getScaledTouchSlop();
        // The platform minimum is multiplied by 16, so a minimum of 50 px/s becomes 800 px/s for a
        // flick to count.
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {

        if (this.viewWidth < 2)
            this.viewWidth = this.listView.getWidth();

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: {

                if (this.paused)
                    break;

                Rect childRect = new Rect();
                int childCount = this.listView.getChildCount();
                int[] listViewCoords = new int[2];
                this.listView.getLocationOnScreen(listViewCoords);
                // Subtracting the list's on-screen origin turns raw coordinates into list-local
                // ones, which is what the children's hit rects use.
                int x = (int) event.getRawX() - listViewCoords[0];
                int y = (int) event.getRawY() - listViewCoords[1];

                View child;

                // The first child whose hit rect contains the point becomes downView.
                for (int i = 0; i < childCount; i++) {
                    child = this.listView.getChildAt(i);
                    child.getHitRect(childRect);
                    if (childRect.contains(x, y)) {
                        this.downView = child;
                        break;
                    }
                }

                if (this.downView != null) {

                    this.downX = event.getRawX();
                    this.downY = event.getRawY();
                    // This can be INVALID_POSITION, in which case ACTION_UP never dismisses.
                    this.downPosition = this.listView.getPositionForView(this.downView);

                    // Taken from the platform pool and recycled on UP or CANCEL.
                    this.velocityTracker = VelocityTracker.obtain();
                    this.velocityTracker.addMovement(event);
                }

                break;
            }

            case MotionEvent.ACTION_UP: {

                if (this.velocityTracker == null)
                    break;

                float deltaX = event.getRawX() - this.downX;

                this.velocityTracker.addMovement(event);
                this.velocityTracker.computeCurrentVelocity(1000);
                float velocityX = this.velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(this.velocityTracker.getYVelocity());

                boolean dismiss = false;
                boolean dismissToRight = false;

                // The distance rule wins whatever the speed: on a 1080-pixel list, more than 540
                // pixels of travel dismisses toward the side the finger moved.
                if (Math.abs(deltaX) > this.viewWidth / 2 && this.swiping) {
                    dismiss = true;
                    dismissToRight = deltaX > 0;
                }
                else if (
                    this.minFlingVelocity <= absVelocityX &&
                    absVelocityX <= this.maxFlingVelocity &&
                    absVelocityY < absVelocityX &&
                    this.swiping
                ) {
                    // The fling must be mostly horizontal and inside the velocity band. It
                    // dismisses only if fling and net travel agree, so dragging right and then
                    // flicking left springs back.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissToRight = this.velocityTracker.getXVelocity() > 0;
                }

                if (dismiss && this.downPosition != ListView.INVALID_POSITION) {
                    // dismiss
                    final View downView = this.downView; // downView gets null'd before animation ends
                    // The position is copied for the same reason as the view: the fields are reset
                    // below, before the animation ends.
                    final int downPosition = this.downPosition;
                    ++this.dismissAnimations;
                    this.downView.animate()
                        .translationX(
                            dismissToRight ? this.viewWidth : -this.viewWidth
                        )
                        .alpha(0)
                        .setDuration(this.animationTime)
                        .setListener(new DismissAnimationListener(
                            downPosition,
                            downView,
                            this
                        ));
                }
                else
                    // cancel
                    this.downView.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(this.animationTime)
                        .setListener(null);

                // Every UP that had a tracker resets this state, dismissed or not, so the next
                // DOWN starts with no tracked row.
                this.velocityTracker.recycle();
                this.velocityTracker = null;
                this.downX = 0;
                this.downY = 0;
                this.downView = null;
                this.downPosition = ListView.INVALID_POSITION;
                this.swiping = false;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {

                if (this.velocityTracker == null)
                    break;

                // Only a row being dragged is sprung back; a row that never passed the slop was
                // never moved.
                if (this.downView != null && this.swiping)
                    this.downView.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(this.animationTime)
                        .setListener(null);

                this.velocityTracker.recycle();
                this.velocityTracker = null;
                this.downX = 0;
                this.downY = 0;
                this.downView = null;
                this.downPosition = ListView.INVALID_POSITION;
                this.swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                if (this.velocityTracker == null || this.paused)
                    break;

                this.velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - this.downX;
                float deltaY = event.getRawY() - this.downY;

                // A swipe needs horizontal travel beyond the slop with vertical travel under half
                // of it: 30 px across and 10 down qualifies, but 30 across and 20 down does not.
                if (Math.abs(deltaX) > this.touchSlop && Math.abs(deltaY) < (Math.abs(deltaX) / 2)) {

                    this.swiping = true;
                    this.translationDirection = deltaX > 0 ? this.touchSlop : -this.touchSlop;
                    // Asks the list and its ancestors not to intercept the rest of the gesture, so
                    // they cannot take it over, for example to scroll.
                    this.listView.requestDisallowInterceptTouchEvent(true);

                    // cancel listview selections
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    // A copy of the event relabeled as CANCEL, with its pointer index kept, makes
                    // the list drop any press or pending click. The copy is recycled right after.
                    cancelEvent.setAction(
                            MotionEvent.ACTION_CANCEL |
                            (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                        );
                    this.listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (this.swiping) {
                    // Subtracting the signed slop makes the row move from zero at the moment the
                    // swipe is recognized, instead of jumping by the slop.
                    this.downView.setTranslationX(deltaX - this.translationDirection);
                    // Alpha falls linearly and reaches 0 at half the width: on a 1080-pixel list,
                    // 270 pixels gives 1 - 2*270/1080 = 0.5.
                    this.downView.setAlpha(
                            Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX)
                                / this.viewWidth))
                        );
                    // Move events are consumed only while swiping; every other path returns false,
                    // so the list still handles them.
                    return true;
                }

                break;
            }
        }

        return false;
    }

}
