package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import ui.binding.EditFieldsBinding;
import ui.binding.SerialBinding;

/**
 * A TextWatcher that ensures a numeric input field does not exceed a specified maximum value.
 * In mode 0 a value above the maximum is reset to zero; in other modes it is clamped to the maximum.
 */
public final class NumericRangeWatcher implements TextWatcher {
	/**
	 * Flag indicating the type of field being watched:
	 * 0 - port field of {@link EditFieldsBinding} (maximum 65536),
	 * any other value - numeric field of {@link SerialBinding} (maximum 1000000).
	 */
	public final int mode;
	public final Object target;
	/**
	 * Cleared during the rewrite so the afterTextChanged it triggers returns at once.
	 */
	public boolean isUpdating;

	/**
	 * Creates a watcher for the given binding and mode.
	 *
	 * @param binding the settings field binding
	 * @param mode the mode determining which field is being watched
	 */
	public NumericRangeWatcher(Object binding, int mode) {
		this.mode = mode;
		this.target = binding;
		isUpdating = true;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	
	}

    @Override
    public void afterTextChanged(Editable s) {
		if (!isUpdating) {
			return;
		}
		isUpdating = false;

		int tc = 0;
		try {
			// Empty text, non-numeric text and values beyond int range all become 0. Negative
			// numbers parse and are kept.
			tc = Integer.parseInt(s.toString());
		}
		catch(NumberFormatException e) {
			tc = 0;
		}


		int maxValue = 65535;
		if (mode != 0) maxValue = 1000000;
		int oldLength = s.length();
		// A value equal to the maximum is kept. In mode 0, 70000 becomes 0; in other modes,
		// 2000000 becomes 1000000.
		if (tc > maxValue) {
			tc = mode == 0 ? 0 : maxValue;
		}
		// The text is always rewritten, which also drops leading zeros and turns empty text into
		// "0". For example, "007" becomes "7" and the cursor moves back two.
		String newText = Integer.toString(tc);
		int newLength = newText.length();
		int cursorPosition;
		int diff;

		// Both branches shift the cursor by the length change and clamp it to between 0 and the
		// new length.
		if (mode != 0) {
			SerialBinding binding = (SerialBinding) target;
			cursorPosition = ((EditText) binding.valueEdit).getSelectionEnd();
			EditText addrEdit = (EditText) binding.valueEdit;
			addrEdit.setText(newText);
			diff = oldLength - newLength;
			cursorPosition -= diff;
			if (cursorPosition < 0) {
				cursorPosition = 0;
			}
			int maxPos = newText.length();
			if (cursorPosition > maxPos) {
				cursorPosition = maxPos;
			}
			addrEdit.setSelection(cursorPosition);
		}
		else {
			EditFieldsBinding settings = (EditFieldsBinding) target;
			cursorPosition = settings.secondEdit.getSelectionEnd();
			EditText addrEdit = settings.secondEdit;
			addrEdit.setText(newText);
			diff = oldLength - newLength;
			cursorPosition -= diff;
			if (cursorPosition < 0) {
				cursorPosition = 0;
			}
			int maxPos = newText.length();
			if (cursorPosition > maxPos) {
				cursorPosition = maxPos;
			}
			addrEdit.setSelection(cursorPosition);
		}
		isUpdating = true;
	}
}
