/*
 * Last step of the memory clear. Mode 0 shows the failed layout and any other mode shows the
 * success layout. Both are titled by the host's utility name and have one exit button. Exit sets
 * the host's status to -1, and every click dismisses.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valroza.toyota.R;

public final class ClearMemoryResultDialog extends UtilityDialogBase implements View.OnClickListener {

	/**
	 * Fixed at construction, it picks only the layout, since both onClick branches do the same
	 * thing.
	 */
	public final int mode;

	public ClearMemoryResultDialog(int mode) {
		super();
		this.mode = mode;
	}

	@Override
	public void onClick(View view) {
		switch(mode) {
		case 0:
			if (view.getId() == R.id.exit_button) host.status = -1;
			dismiss();
			break;
		default:
			if (view.getId() == R.id.exit_button) host.status = -1;
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View v;
		switch(mode) {
		case 0:
			getDialog().setTitle(host.getUtilityName(1000));
			v = inflater.inflate(R.layout.toyota_efi_clear_ecu_memory_dialog_failed, container, false);
			v.findViewById(R.id.exit_button).setOnClickListener(this);
			break;
		default:
			getDialog().setTitle(host.getUtilityName(1000));
			v = inflater.inflate(R.layout.toyota_efi_clear_ecu_memory_dialog_ok, container, false);
			v.findViewById(R.id.exit_button).setOnClickListener(this);
		}
		return v;
	}

}
