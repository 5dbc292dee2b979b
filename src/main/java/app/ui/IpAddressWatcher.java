package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.valroza.toyota.ECU;

import ui.binding.EditFieldsBinding;

/**
 * A TextWatcher implementation that restricts editing of an IP address field.
 * Input without exactly three dots is reverted to the last address; otherwise the address is normalized.
 */
public final class IpAddressWatcher implements TextWatcher {
	/**
	 * Cleared while this watcher rewrites the field, so the change caused by its own setText is
	 * ignored instead of recursing.
	 */
	public boolean isUpdating;
	public final EditFieldsBinding binding;
	public String lastAddress;

	/**
	 * Constructs an IP address watcher for the given binding.
	 *
	 * @param binding the binding containing the IP address field
	 */
	public IpAddressWatcher(EditFieldsBinding binding) {
		this.binding = binding;
		isUpdating = true;
		// Restored whenever the first edit does not contain exactly three dots.
		lastAddress = "192.168.0.10";
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!isUpdating) {
			return;
		}
		isUpdating = false;

		int oldLength = s.length();
		int dotCount = 0;

		EditFieldsBinding binding = this.binding;
		int cursorPosition = binding.firstEdit.getSelectionEnd();

		// Count existing dots
		for(int i = 0; i < s.length(); i++) {
			if(s.charAt(i) == '.') dotCount++;
		}

		// Restore the last valid address or fix the current input
		String fixedAddress;
		if (dotCount != 3) {
			fixedAddress = lastAddress.toString();
		}
		else {
			fixedAddress = ECU.fixIPAddress(s.toString());
		}
		int newLength = fixedAddress.length();

		EditText addrEdit = binding.firstEdit;
		addrEdit.setText(fixedAddress);
		// The cursor moves by the change in length. For example, 14 characters normalized to 12
		// move a cursor at 10 back to 8.
		int diff = oldLength - newLength;
		cursorPosition -= diff;
		if (cursorPosition < 0) {
			cursorPosition = 0;
		}
		if (cursorPosition > lastAddress.length()) {
			cursorPosition = fixedAddress.length();
		}
		addrEdit.setSelection(cursorPosition);
		lastAddress = fixedAddress;
		isUpdating = true;
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
