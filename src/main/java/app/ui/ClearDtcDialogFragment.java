/*
 * Asks the user to confirm clearing diagnostic trouble codes and, on confirmation, starts the
 * clear on a new worker thread kept by the DtcFragment in the fragment field. If the ECU lists no
 * clear commands, a snackbar reports the function as unsupported and nothing starts.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;

public final class ClearDtcDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
{

    /**
     * Must be set by the caller before the dialog is shown, since onClick dereferences it without
     * a null check.
     */
    public DtcFragment fragment;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String string = getActivity().getString(R.string.DTC_Clear);
        builder.setTitle(string);
        string = getActivity().getString(R.string.Clear);
        // Both buttons share this listener; onClick acts only on the positive one, and the dialog
        // closes either way.
        builder.setPositiveButton(string, this);
        string = getActivity().getString(R.string.Cancel);
        builder.setNegativeButton(string, this);
        string = getActivity().getString(R.string.Clearing_DTC_Description);
        builder.setMessage(string);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        // -1 is DialogInterface.BUTTON_POSITIVE, so Cancel (-2) falls through and does nothing.
        if (id == -1)
        {
            if (fragment.ecu.getClearDTCs().isEmpty())
            {
                String message = fragment.getString(R.string.Function_not_supported);
                ((MainActivity)fragment.activity).showSnackbar(message, 0);
            }
            else
            {
                String message = fragment.getActivity().getString(R.string.Clearing_DTC);
                fragment.viewBinding.a.setText(message);
                ((ProgressBar)fragment.viewBinding.e).setVisibility(0);

                // Any running worker is interrupted first, so readThread never loses track of a
                // started thread.
                if (fragment.readThread != null)
                {
                    fragment.readThread.interrupt();
                    fragment.readThread = null;
                }

                // The new worker replaces readThread, so a later clear or read can interrupt it
                // the same way.
                fragment.readThread = new Thread(new WorkerRunnable(7, fragment));
                fragment.readThread.start();
            }
        }
    }

}
