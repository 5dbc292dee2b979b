package app.ui;

import android.view.View;

import com.valroza.toyota.ECU;
import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;

// Click handler for the active-test buttons: decrement, increment and stop. Decrement and
// increment step the slider, verify the license, post message 1 to the test handler when
// the active test has timings and send the prefix + value command; stop resets the slider
// and sends the stop command.
public final class TestControlClickListener implements View.OnClickListener {

    public final SensorsFragment owner;
    public final int mode; // 0 decrement, 1 increment, anything else stop

    public TestControlClickListener(SensorsFragment owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {

        // Only 0 and 1 step the slider; every other mode value stops the test.
        switch(mode) {
            default: // Stop
                owner.activeTestValue = 0;
                owner.seekValue = 0;
                // Progress is offset by testMinValue, so this puts the thumb back on testValue;
                // e.g. min 10 and initial 15 give progress 5.
                owner.binding.seekBar.setProgress(owner.testValue - owner.testMinValue);

                //verify license
                if (ECU.getLicenseStatus() == 0)
                    ((MainActivity)owner.activityCallbacks).showSnackbar(owner.getActivity().getString(R.string.Active_tests_is_not_available_in_demo_version), 0);
                else
                    owner.lastValue = owner.ecu.getSendForStopTest();
                // The stop command is queued in lastValue only when licensed; the poll loop sends
                // it and then clears it.
                break;

            case 0: // Decrement
            case 1: // Increment
                // decrement
                if(mode == 0) owner.binding.seekBar.incrementProgressBy(-1);
                // increment
                if(mode == 1) owner.binding.seekBar.incrementProgressBy( 1);

                //verify license
                if (ECU.getLicenseStatus() == 0)
                {
                    ((MainActivity)owner.activityCallbacks).showSnackbar(owner.getActivity().getString(R.string.Active_tests_is_not_available_in_demo_version), 0);
                }
                else
                {
                    owner.activeTestValue = 0;
                    owner.seekValue = 0;
                    // Both timings are cleared first, so a test without timings never starts a
                    // countdown.
                    if (owner.currentActiveTest.firstDuration > 0 || owner.currentActiveTest.secondDuration > 0)
                    {
                        owner.activeTestValue = owner.currentActiveTest.firstDuration;
                        owner.seekValue = owner.currentActiveTest.secondDuration;

                        if (owner.activeTestValue > 0 || owner.seekValue > 0)
                        {
                            owner.activeTestTask.sendEmptyMessage(1);
                        }
                    }
                    // The progress read here already includes the step above, so the new value is
                    // sent.
                    owner.lastValue = owner.currentActiveTest.description + owner.ecu.getSendForTestID(owner.activeTestId, owner.testMinValue + owner.binding.seekBar.getProgress());
                }
        }
    }
}
