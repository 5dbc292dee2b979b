/*
 * Progress step of the memory clear: creating its view starts TaskRunnable mode 9 on a new thread
 * kept as the host's worker, then shows a static layout.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valroza.toyota.R;

public final class ClearMemoryProgressDialog extends UtilityDialogBase {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		getDialog().setTitle(host.getUtilityName(1000));
		host.worker = new Thread(new TaskRunnable(9, this));
		host.worker.start();
		return inflater.inflate(R.layout.toyota_efi_clear_ecu_memory_dialog_1, container, false);
	}

}
