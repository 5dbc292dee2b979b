/*
 * Writes each tick or untick into the array it was given, so whoever holds the same array sees the
 * current choices.
 */
package app.ui;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;

    public MultiChoiceListener(boolean[] checkedItems) {
        checked = checkedItems;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        checked[which] = isChecked;
    }
}
