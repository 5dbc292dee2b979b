/*
 * Shows a placeholder under screen 7, the number EfiDashboardFragment also uses, with that
 * screen's title and a message saying why no data appears: no ECU connection, or an unsupported
 * ECU.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;

import views.ActionViewHolder;

public class UnsupportedEcuFragment extends androidx.fragment.app.Fragment
{

    public ActivityCallbacks activityCallbacks;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A cast failure is rethrown naming the host, so a wrong activity fails at attach.
            activityCallbacks = (ActivityCallbacks)activity;
        }
        catch (ClassCastException exception)
        {
            throw new ClassCastException(activity + " must implement activityCallbacks");
        }

        ((MainActivity)activity).setActionTitle(7);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ActionViewHolder dashboardViewHolder = ActionViewHolder.inflate(inflater, container);
        ((TextView)dashboardViewHolder.title).setText(getActivity().getResources().getStringArray(R.array.actions)[7]);

        // With ecuOffline unset the not-connected message shows; with it set, the unsupported-ECU
        // message.
        if (!((MainActivity)activityCallbacks).ecuOffline)
        {
            ((TextView)dashboardViewHolder.message).setText(getActivity().getString(R.string.Not_connected_to_ECU));
        }
        else
        {
            ((TextView)dashboardViewHolder.message).setText(getActivity().getString(R.string.Selected_ECU_is_not_supported));
        }

        // No screen id here: a reply or link loss must not be routed to this placeholder as if it
        // were another screen.
        ((MainActivity)activityCallbacks).lastCommandId = -1;

        return (LinearLayout)dashboardViewHolder.root;
    }

}
