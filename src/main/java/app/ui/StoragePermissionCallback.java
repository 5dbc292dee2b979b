/*
 * Handles two ways into saving the console log. As a StringCallback it stores the file base name
 * and saves. As an activity-result callback it gets a map of permission results and saves only if
 * more than one result came back and the first value is true. Otherwise it shows an error dialog
 * with an OK button.
 */
package app.ui;

import android.app.AlertDialog;

import androidx.activity.result.ActivityResultCallback;

import com.valroza.toyota.R;

import java.util.ArrayList;
import java.util.Map;

public final class StoragePermissionCallback implements StringCallback, ActivityResultCallback {

	public final ConsoleFragment fragment;

	public StoragePermissionCallback(ConsoleFragment fragment) {
		this.fragment = fragment;
	}

    //===============================================================================================
    // String callback
    @Override
    public final void onResult(String data) {
        fragment.fileBaseName = data;
        fragment.saveConsoleToFile();
    }

    //===============================================================================================
    // Activity result callback
    @Override
    public final void onActivityResult(Object result) {
        int flags = ConsoleFragment.NO_FLAGS;
        Map<String, Boolean> map = (Map)result;
        // Values are copied in the map's iteration order, so which permission counts as "first"
        // depends on that map.
        ArrayList<Object> statusList = new ArrayList<>(map.values());
        // At least two results are needed, so a map with a single granted entry still leads to the
        // error dialog.
        if (statusList.size() > 1 && statusList.get(0).equals(Boolean.TRUE)) {
            fragment.saveConsoleToFile();
        } else {
			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
			builder.setTitle(R.string.save_file_error);
			builder.setMessage(fragment.getString(R.string.write_permission_is_not_granted));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }
}
