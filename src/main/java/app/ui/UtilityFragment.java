/*
 * Shows the ECU utility screen: when the activity's ecuOffline flag is false a not-connected page
 * is shown, and otherwise a spinner is filled with the names of the utility IDs the ECU supports,
 * with a start button and a spinner listener wired to this fragment. A thread waiting on LOCK is
 * woken by setResponse once a reply is stored. The volatile status and result fields pick which
 * dialog showDialog opens.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.ClickHandler;
import app.dialog.ScreenHandler;

import com.valroza.toyota.ECU;
import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;

public class UtilityFragment extends Fragment {

    /**
     * Static, so one monitor is shared by all instances of this fragment.
     */
    public static final Object LOCK = new Object();

    public ECU ecu;

    public Button startButton;
    public TextView usageText, descriptionText;
    public Spinner utilitySpinner;
    public ArrayAdapter adapter;
    public ActivityCallbacks activityCallbacks;
    public String label;
    public UtilityDialogBase dialog;
    public Thread worker;
    /**
     * With status 1000, showDialog maps result 0, 1, 254 and 255 to its dialogs and ignores other
     * values.
     */
    public volatile int result;
    public volatile int status;
    public String response;
    /**
     * Utility IDs in the order they were added to the spinner, so spinner position i names
     * ecuFunctions[i].
     */
    public int[] ecuFunctions;
    public ScreenHandler selectionListener;

    /**
     * Maps a utility ID to its localized name; any ID outside the five known ones, such as 1001,
     * gets the Unknown string.
     */
    public final String getUtilityName(int index) {
        int s;
        switch (index) {
            case 1102:
                s = R.string.Immobilizer_Key_Code_Registration;
                break;
            case 1100:
                s = R.string.Immobilizer_Auto_Registration_Closure;
                break;
            case 1101:
                s = R.string.Immobilizer_Key_Code_Erasure;
                break;
            case 1002:
                s = R.string.Utility_Check_Mode;
                break;
            case 1000:
                s = R.string.Reset_ECU_Memory;
                break;
            default:
                s = R.string.Unknown;
                break;
        }

        return getString(s);
    }

    /**
     * The response is stored before notify, so the thread woken from LOCK.wait finds it set;
     * notify wakes only one waiter.
     */
    public final void setResponse(String s) {
        response = s;
        synchronized (LOCK) {
            LOCK.notify();
        }
    }

    /**
     * Acts only while status is 1000, the ID getUtilityName names Reset ECU Memory; result 1 shows
     * a progress dialog that can't be cancelled, 254 and 255 show the result dialog with argument
     * 0 and 1, and any other result returns before anything is shown, leaving dialog as it was.
     */
    public static void showDialog(UtilityFragment f) {
        if (f.status == 1000) {

            switch (f.result) {
                case 0:
                    f.dialog = new ClearMemoryDialog();
                    f.dialog.setHost(f);
                    break;
                case 1:
                    f.dialog = new ClearMemoryProgressDialog();
                    f.dialog.setHost(f);
                    f.dialog.setCancelable(false);
                    break;
                case 254:
                    f.dialog = new ClearMemoryResultDialog(0);
                    f.dialog.setHost(f);
                    break;
                case 255:
                    f.dialog = new ClearMemoryResultDialog(1);
                    f.dialog.setHost(f);
                    break;
                default:
                    return;
            }
            // Each dialog is shown with the tag dialog1000 on the activity's framework fragment
            // manager.
            f.dialog.show(f.requireActivity().getFragmentManager(), "dialog1000");
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.

        try {
            activityCallbacks = (ActivityCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement activityCallbacks");
        }

        ((MainActivity) activity).setActionTitle(5);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        if (!((MainActivity) activityCallbacks).ecuOffline)//if ECU is not connected then show ecu_not_connected layout, otherwise show utility_layout.
        {
            v = inflater.inflate(R.layout.ecu_not_connected, container, false);
            TextView tv = v.findViewById(R.id.fragment_name);
            // The actions array needs at least six entries for index 5 to exist.
            String items[] = getActivity().getResources().getStringArray(R.array.actions);
            tv.setText(items[5]); //get list of menu item names and set fragment name as current menu item name.
            // Set here too, or a link lost on this screen resets the screen shown before it.
            ((MainActivity) activityCallbacks).lastCommandId = 5;
            return v;
        } else {
            v = inflater.inflate(R.layout.utility_layout, container, false);
            ecu = ((MainActivity) activityCallbacks).ecu;
            startButton = v.findViewById(R.id.startUtilityButton);
            usageText = v.findViewById(R.id.usage_string1);
            descriptionText = v.findViewById(R.id.description_string1);
            utilitySpinner = v.findViewById(R.id.selectUtilitySpinner);
            adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            utilitySpinner.setAdapter(adapter);
            // ecuFunctions stays null when ecu is null, which is why the check below tests ecu
            // before reading its length.
            if (ecu != null)
                ecuFunctions = ecu.getUtilityIds();
            if (ecu != null && ((MainActivity) activityCallbacks).ecuOffline)
            {
                // An ECU with no utilities gets a disabled button and spinner, with a single
                // explanatory entry instead of names.
                if (ecuFunctions.length != 0) {
                    for (int item : ecuFunctions)
                        adapter.add(getUtilityName(item));
                } else {
                    startButton.setEnabled(false);
                    adapter.clear();
                    adapter.add(getString(R.string.No_utilities_for_selected_ECU));
                    utilitySpinner.setEnabled(false);
                }
            } else {
                startButton.setEnabled(false);
                adapter.clear();
                adapter.add(getString(R.string.Not_connected_to_ECU));
                utilitySpinner.setEnabled(false);
            }
            // Listeners are attached even when the controls are disabled, so enabling them later
            // needs no rebinding.
            startButton.setOnClickListener(new ClickHandler(6, this));
            utilitySpinner.setOnItemSelectedListener(new ScreenSpinnerListener(4, this));
        }

        ((MainActivity) activityCallbacks).lastCommandId = 5;
        // Only reached on the utility layout path, because the not-connected branch returns
        // earlier, so selectionListener stays null there.
        selectionListener = new ScreenHandler(7, this);
        return v;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        activityCallbacks = null; //release reference to activity to avoid leaking activity
    }

}
