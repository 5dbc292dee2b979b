/*
 * Routes results back into MainActivity, with kind choosing the branch in each of three handlers:
 * activity and permission results, string results from dialogs, and login credentials. A branch
 * sets activity fields and then calls connectByType or connectToDevice, shows a dialog, or starts
 * a background thread. In every switch, a kind not listed falls into the default branch. So an
 * instance must be built with the kind meant for the handler that will actually be called.
 */
package app.ui;

import android.app.AlertDialog;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Routes permission results, activity results and dialog callbacks back into {@link MainActivity}.
 * {@code kind} selects which handler is run.
 */
public final class MainCallbacks implements ActivityResultCallback, StringCallback, DialogPresenter {
		/**
		 * Kinds 0 and 1 serve onActivityResult, kind 7 serves storeCredentials, and several others
		 * serve onResult.
		 */
		public final int kind;
		public final MainActivity activity;

		public MainCallbacks(MainActivity activity, int kind) {
			this.kind = kind;
			this.activity = activity;
		}

		@Override
		public void onActivityResult(Object result) {
			switch (kind) {
				case 0: {
					// A single permission grant. If it is denied, a warning is shown, but a
					// connection is still attempted, with type "WIFIPERM" instead of "WIFI".
					Boolean b = (Boolean) result;
					String s = "WIFI";
					if (!b.booleanValue()) {
						activity.showSnackbar(activity.getString(R.string.unable_to_get_access_point_ssid), -1);
						s = "WIFIPERM";
					}
					activity.connectByType(s);
					break;
				}
				case 1: {
					Map<String, Boolean> map = (Map) result;
					ArrayList<Boolean> arrayList = new ArrayList(map.values());
					// Bluetooth is attempted only when the map holds more than one entry and its
					// first value in iteration order is TRUE. The other values are not checked,
					// and a one-entry map always leads to the error dialog.
					if (arrayList.size() > 1 && ((Boolean) arrayList.get(0)).equals(Boolean.TRUE)) {
						activity.connectByType("BT");
						break;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.bluetooth_permission_error);
					builder.setMessage(R.string.bluetooth_permission_is_not_granted);
					builder.setPositiveButton(17039370, null);
					builder.show();
					break;
				}
				default: {
					ActivityResult b = (ActivityResult) result;
					if (b.getResultCode() == -1)
						activity.connectByType("BT");
					break;
				}
			}
		}

		@Override
		public void onResult(String result) {
			switch (kind) {
				case 3: {
					activity.connectByType(result);
					break;
				}

				case 6: {
					// A name that matches no case keeps type 0. For example, "INSECURE1" appends
					// ";2" to the address.
					int deviceType = 0;
					switch (result) {
						case "SECURE_SPP":
							deviceType = 1;
							break;
						case "INSECURE1":
							deviceType = 2;
							break;
						case "INSECURE2":
							deviceType = 3;
							break;
					}
					// The type is appended to the current deviceAddress, so each call adds another
					// ";<type>" suffix.
					activity.deviceAddress = String.format(Locale.getDefault(), "%s;%d", activity.deviceAddress, deviceType);
					activity.connectToDevice(activity.deviceAddress);
					break;
				}
				case 9: {
					ConfigDialogFragment dialog = activity.newAccountDialog;
					dialog.text = activity.accountEmail;
					dialog.show(activity.getSupportFragmentManager(), "New account dialog");
					break;
				}
				case 10: {
					activity.accountEmail = result;
					// Kinds 10 and 11 differ only in the last AccountTask argument; kind 10 also
					// stores the email first.
					new Thread(new AccountTask(activity, result, activity.uiHandler, 0)).start();
					break;
				}
				case 11: {
					ConnectionHandler connectionHandler = activity.uiHandler;
					new Thread(new AccountTask(activity, result, connectionHandler, 1)).start();
					break;
				}
				case 4: {
					activity.showSnackbar(activity.getString(R.string.waiting_for_payment), 0);
					// licenseState and unitSelection are set before the worker starts, so the
					// thread finds them already set.
					activity.licenseState = 3;
					activity.unitSelection = 5;
					activity.workerThread = new Thread(new WorkerRunnable(11, activity));
					activity.workerThread.start();
					break;
				}

				default: {
					// selectedDeviceType must be a valid index into deviceItems, and the item
					// there must be a ProductType.
					ProductType deviceProduct = (ProductType) activity.deviceItems.get(activity.selectedDeviceType);
					PaymentDialogFragment paymentFragment = activity.notificationQueue;
					paymentFragment.receiverName = deviceProduct.receiverName;
					paymentFragment.label = activity.accountEmail;
					paymentFragment.sum = deviceProduct.sum;
					paymentFragment.paymentType = result;
					paymentFragment.show(activity.getSupportFragmentManager(), "WebView dialog");
					break;
				}
			}
		}

		@Override
		public void storeCredentials(String login, String password) {
			switch (kind) {
				case 7: {
					// Login and password are joined with a semicolon to form the device address.
					activity.deviceAddress = String.format("%s;%s", login, password);
					activity.connectToDevice(activity.deviceAddress);
					break;
				}
				default: {
					// Here the password itself becomes the device address, and the login is kept
					// as savedEmail.
					activity.savedEmail = login;
					activity.deviceAddress = password;
					activity.connectToDevice(activity.deviceAddress);
					break;
				}
			}
		}
	}
