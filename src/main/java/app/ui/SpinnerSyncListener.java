/*
 * Keeps the start address spinner at or before the end spinner. Mode 0 watches the start spinner
 * and pushes the end spinner up to match it; any other mode watches the end spinner and pulls the
 * start spinner down. For example, picking start 5 while end is at 3 moves end to 5.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

 public final class SpinnerSyncListener implements AdapterView.OnItemSelectedListener {
        public final int mode;
        public final EcuFinderFragment owner;

        public SpinnerSyncListener(EcuFinderFragment header, int type) {
            this.mode = type;
            this.owner = header;
        }

        @Override
        public void onItemSelected(android.widget.AdapterView<?> p1, View p2, int p3, long p4) {
            switch (mode) {
                case 0:
                    // The comparison is strict, so equal positions are left alone, and no further
                    // change is triggered once they match.
                    if (p3 > owner.binding.endAddressSpinner.getSelectedItemPosition())
                        owner.binding.endAddressSpinner.setSelection(p3);
                    break;
                default:
                    if (p3 < owner.binding.startAddressSpinner.getSelectedItemPosition())
                        owner.binding.startAddressSpinner.setSelection(p3);
                    break;
            }
        }

        @Override
        public void onNothingSelected(android.widget.AdapterView<?> p1) {

        }
    }
