/*
 * Turns an uncheck back on when the partner button, read from the owner fragment's binding, is
 * also unchecked. The integer mode decides which partner is consulted.
 */
package app.ui;

import android.widget.CompoundButton;

// keeps at least one button of each pair checked
public final class AtLeastOneCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final int mode;

    public final EcuFinderFragment owner;

    public AtLeastOneCheckedListener(EcuFinderFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(
        CompoundButton buttonView,
        boolean isChecked
    ) {
        // Modes 0 and 1 read pair one and mode 2 and any other value read pair two, each reading
        // the opposite member: mode 0 reads secondOfPairOne and mode 1 reads firstOfPairOne.
        switch (this.mode) {
            case 0: {
                if (!isChecked) {
                    // Re-checking fires this listener again with isChecked true, which passes
                    // every branch without action, so the callback does not loop.
                    if (!this.owner.binding.secondOfPairOne.isChecked())
                        buttonView.setChecked(true);
                }
                break;
            }
            case 1: {
                if (!isChecked) {
                    if (!this.owner.binding.firstOfPairOne.isChecked())
                        buttonView.setChecked(true);
                }
                break;
            }
            case 2: {
                if (!isChecked) {
                    if (!this.owner.binding.firstOfPairTwo.isChecked())
                        buttonView.setChecked(true);
                }
                break;
            }
            default: {
                if (!isChecked) {
                    if (!this.owner.binding.secondOfPairTwo.isChecked())
                        buttonView.setChecked(true);
                }
            }
        }
    }
}
