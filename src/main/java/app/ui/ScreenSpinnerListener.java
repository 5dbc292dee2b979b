package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.valroza.toyota.MainActivity;

/**
 * The app's spinner listeners, one class for several screens: kind 2 the active-test selector
 * (SensorsFragment), 3 the category spinner (SummaryFragment), 4 the utility spinner
 * (UtilityFragment).
 */
public final class ScreenSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object owner;

    public ScreenSpinnerListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 2: {
                SensorsFragment fragment = (SensorsFragment) owner;
                TestSpec test = (TestSpec) fragment.activeTests.get(position);
                fragment.currentActiveTest = test;
                fragment.activeTestId = test.testId;
                fragment.testMinValue = test.mode;
                fragment.testValue = test.warningCount;
                // The seek bar starts at 0, so its range and position are offsets from the
                // lowest value.
                fragment.binding.activeTestSeek.setMax(test.value - test.mode);
                fragment.binding.activeTestSeek.setProgress(test.warningCount - test.mode);
                fragment.binding.activeTestValue.setText(fragment.ecu.getValueForTestID(test.testId, test.warningCount));
                SensorsFragment.updateButtonStates(fragment);
                return;
            }
            case 3: {
                SummaryFragment fragment = (SummaryFragment) owner;
                fragment.updateEcuAdapter(position);
                MainActivity activity = (MainActivity) fragment.activityCallbacks;
                // The saved ECU belongs to the saved category; another category starts at its
                // first ECU. Connect and auto-connect read the ECU spinner.
                if (position == activity.selectedCategory) {
                    fragment.binding.selectECUSpinner.setSelection(activity.selectedEcu);
                }
                return;
            }
            default:
                // The utility spinner: its position is read when the start button is pressed.
                return;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
