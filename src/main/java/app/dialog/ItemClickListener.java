package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

/**
 * Kind 0 forwards list taps to the dialog's click listener; any other kind treats owner as a t0_2
 * popup.
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {

    public final int kind;

    public final Object owner;
    public final Object holder;

    public ItemClickListener(Object owner, int kind, Object holder) {
        this.kind = kind;
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        int kind = this.kind;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                DialogParams params = ((DialogParams) owner);
                DialogInterface.OnClickListener listener = params.clickListener;
                DialogController controller = (DialogController) this.holder;
                listener.onClick(controller.dialog, position);
                // Only non-single-choice lists close the dialog after the listener runs;
                // single-choice lists stay open.
                if (!params.singleChoice) {
                    controller.dialog.close();
                    return;
                }
                return;
            default:
                androidx.appcompat.widget.t0_2 popup = (androidx.appcompat.widget.t0_2) owner;
                popup.H.setSelection(position);
                // The selection is set and the popup dismissed whether or not a listener exists.
                if (popup.H.getOnItemClickListener() != null) {
                    popup.H.performItemClick(view, position, popup.E.getItemId(position));
                }
                popup.dismiss();
                return;
        }
    }
}
