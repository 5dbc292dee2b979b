/*
 * First step of the memory clear. It shows the opening layout, titled by the host's utility name.
 * Exit sets the host's status to -1. Next raises the host's result counter and calls
 * UtilityFragment.showDialog with it. Every click, on any of the three buttons, closes this
 * dialog.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valroza.toyota.R;

public final class ClearMemoryDialog extends UtilityDialogBase implements View.OnClickListener {

	/**
	 * Filled by setHost, and every host access in this class goes through this field.
	 */
	public UtilityFragment host2;

	@Override
	public final void setHost(UtilityFragment host) {this.host2 = host;}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.exit_button) host2.status = -1;
		else if (view.getId() == R.id.next_button) {
			host2.result++;
			UtilityFragment.showDialog(host2);
		}
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		getDialog().setTitle(host2.getUtilityName(1000));
		View v = inflater.inflate(R.layout.toyota_efi_clear_ecu_memory_dialog_0, container, false);
		v.findViewById(R.id.exit_button).setOnClickListener(this);
		// Previous gets the listener, but onClick matches neither exit nor next for it, so its
		// click only dismisses.
		v.findViewById(R.id.previous_button).setOnClickListener(this);
		v.findViewById(R.id.next_button).setOnClickListener(this);
		return v;
	}

}
