package app.ui;

import android.view.View;

// Click listener for the connection-mode fragment: mode 0 only dismisses it,
// any other mode also passes an empty string to the callback.
public final class DialogButtonClickListener implements View.OnClickListener {

    public final ConnectionModeFragment owner;
    public final int mode;

    public DialogButtonClickListener(ConnectionModeFragment owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        switch(mode) {
            case 0:
                owner.dismiss();
                break;
            // Both modes dismiss the dialog. Only a non-zero mode also passes an empty string to
            // the callback.
            default:
                owner.dismiss();
                owner.callback.onResult("");
                break;
        }
    }
}
