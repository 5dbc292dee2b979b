package app.ui;

import android.widget.SeekBar;

import com.valroza.toyota.ECU;
import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;

// Drives the active-test slider: refreshes the value readout on every progress change,
// and on release posts message 1 to the test handler when the active test has timings
// and sends the start command. Demo builds cannot run active tests.
public final class TestSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final SensorsFragment owner;

    public TestSeekBarListener(SensorsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The value is minValue plus progress; e.g. min -5 and progress 7 give 2.
        owner.binding.activeTestValue.setText(owner.ecu.getValueForTestID(owner.activeTestId, owner.testMinValue + progress));
        SensorsFragment.updateButtonStates(owner);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //verify license
        if (ECU.getLicenseStatus() == 0)
        {
            ((MainActivity) owner.activityCallbacks).showSnackbar(owner.getActivity().getString(R.string.Active_tests_is_not_available_in_demo_version), 0);
        }
        else
        {
            owner.activeTestValue = 0;
            owner.seekValue = 0;
            // Timings are cleared first. They are set again only if the test has one and the
            // slider was released away from testValue. Releasing at testValue still sends
            // the command, but with no countdown.
            if (owner.currentActiveTest.firstDuration > 0 || owner.currentActiveTest.secondDuration > 0)
            {
                if(seekBar.getProgress() + owner.testMinValue != owner.testValue)
                {
                    owner.activeTestValue = owner.currentActiveTest.firstDuration;
                    owner.seekValue = owner.currentActiveTest.secondDuration;

                    if (owner.activeTestValue > 0 || owner.seekValue > 0)
                    {
                        owner.activeTestTask.sendEmptyMessage(1);
                    }
                }
            }
            // Queued in lastValue for the poll loop to send.
            owner.lastValue = owner.currentActiveTest.description + owner.ecu.getSendForTestID(owner.activeTestId, owner.testMinValue + seekBar.getProgress());
        }
    }
}
