package app.dialog;

import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.ContentFrameLayout;

import app.theme.ThemedContext;

public final class DialogFrameLayout extends ContentFrameLayout {

    public final WindowDelegate host;

    public DialogFrameLayout(WindowDelegate host, ThemedContext context) {
        super(context, null);
        this.host = host;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // The host sees keys first; a true result consumes the event.
        if (!host.handleKeyEvent(keyEvent)) {
            return super.dispatchKeyEvent(keyEvent);
        }
        return true;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Action 0 is ACTION_DOWN, so only the start of a gesture is tested.
        if (motionEvent.getAction() == 0) {
            // Coordinates are truncated, so with width 100, x from -5 through 105 counts as
            // inside.
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();
            // a touch down outside the bounds (with a small margin) closes the panel
            if (x < -5 || y < -5 || x > getWidth() + 5 || y > getHeight() + 5) {
                WindowDelegate host = this.host;
                host.closePanel(host.getPanelState(0), true);
                // Returning true intercepts the gesture so no child receives it.
                return true;
            }
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public final void setBackgroundResource(int resId) {
        setBackgroundDrawable(com.google.android.material.timepicker.a_2.i0(getContext(), resId));
    }
}
