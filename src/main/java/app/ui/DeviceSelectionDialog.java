package app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.EventReceiver;
import com.valroza.toyota.R;
import talretix.PortConfig;
import result.PermissionResultCallback;
import ui.binding.LayoutSnapshot;

import java.util.ArrayList;

public final class DeviceSelectionDialog extends androidx.fragment.app.DialogFragment {

	public static final int DEFAULT_STATE = 0;

	private static final int CLASSIC_SCAN_MODE = 1;
	private static final int LOW_ENERGY_SCAN_MODE = 2;
	private static final int WAIT_FOR_LOCATION_SERVICE = 3;

	/**
	 * Milliseconds, so a scan ends after 15 seconds unless stopScan runs first.
	 */
	private static final long SCAN_PERIOD = 15000;

	private static final String LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";

	public final DialogPresenter listener;
	public ConnectionAdapter adapter;
	public final ArrayList<PortConfig> allDevices;
	public final ArrayList<PortConfig> compatibleDevices;
	public final ArrayList<PortConfig> foundDevices;
	public final ArrayList<PortConfig> displayedDevices;
	/**
	 * CLASSIC_SCAN_MODE doubles as the idle marker: startScan only proceeds from it and stopScan
	 * always returns to it.
	 */
	public int scanMode = CLASSIC_SCAN_MODE;
	public final Handler handler;
	public final BluetoothAdapter bluetoothAdapter;
	/**
	 * Set when a scan starts and not cleared by stopScan, so the found list stays on screen after
	 * a scan ends; only onCancel with nothing found clears it.
	 */
	public boolean scanning;
	public final IntentFilter filter;
	public final ActivityResultLauncher<String> permissionLauncher;
	public BluetoothLeScanner leScanner;
	public final BleScanCallback scanCallback = new BleScanCallback(this);
	public final EventReceiver receiver = new EventReceiver(1, this);
	public LayoutSnapshot binding;
	public final BackgroundRunnable stopScanRunnable = new BackgroundRunnable(this, 0);

	public DeviceSelectionDialog(DialogPresenter listener) {
		this.listener = listener;
		scanning = false;
		allDevices = new ArrayList<>();
		compatibleDevices = new ArrayList<>();
		foundDevices = new ArrayList<>();
		displayedDevices = new ArrayList<>();
		// Main-looper handler, so the timeout runs on the UI thread, where stopScan changes button
		// visibility.
		handler = new Handler(Looper.getMainLooper());
		filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new PermissionResultCallback(this));
	}

	/**
	 * Handle a discovered device
	 * @param portConfig Discovered Bluetooth device info.
	 */
	@SuppressLint("MissingPermission")
	public static void addFoundDevice(DeviceSelectionDialog _this, BluetoothDevice portConfig) {

		// Return if the required Bluetooth permission is missing
		if(Build.VERSION.SDK_INT >= 31) {
			// From API 31, reading the device name requires a runtime Bluetooth permission;
			// without it the discovered device is ignored.
			if(ContextCompat.checkSelfPermission(_this.requireActivity(), "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}

		// Create port configuration structure
		PortConfig port = new PortConfig(
			portConfig.getName(),
			portConfig.getAddress(),
			portConfig.getBluetoothClass().getMajorDeviceClass(),
			portConfig.getType()
		);

		// Handle unnamed devices
		if(port.name == null || port.name.isEmpty()) {
			port.name = _this.getString(R.string.unnamed);
		}

		// Add the discovered device to the list of discovered devices
		if(!_this.foundDevices.contains(port)) {
			_this.foundDevices.add(port);
			_this.showDevices(_this.foundDevices);
		}
	}

	/**
	 * Unregister the Bluetooth event receiver
	 */
	@Override
	@SuppressWarnings("deprecation")
	public final void onPause() {
		super.onPause();
		// Pairs with the registration in F; unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		requireActivity().unregisterReceiver(receiver);
	}

	/**
	 * Register the Bluetooth event receiver
	 */
	@Override
	@SuppressWarnings("deprecation")
	public final void onResume() {
		super.onResume();
		requireActivity().registerReceiver(receiver, filter);
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		stopScan();
		// With devices found, scanning stays true and updateViews keeps showing the found list;
		// otherwise it falls back to the full and compatible lists.
		if(foundDevices.isEmpty()) {
			scanning = false;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Update the state of the views
	 */
	public final void updateViews() {
		if(scanning) {
			((CheckBox) binding.checkBoxState).setVisibility(View.GONE);
			showDevices(foundDevices);
			((Button) binding.okButtonState).setVisibility(View.VISIBLE);
			// While a scan is running, the neutral button takes the place of the cancel button;
			// stopScan swaps them back.
			if(scanMode != CLASSIC_SCAN_MODE) {
				((Button) binding.cancelButtonState).setVisibility(View.GONE);
				((Button) binding.neutralButtonState).setVisibility(View.VISIBLE);
			}
		}
		else {
			((Button) binding.okButtonState).setVisibility(View.GONE);
			((Button) binding.neutralButtonState).setVisibility(View.GONE);
			((Button) binding.cancelButtonState).setVisibility(View.VISIBLE);
			((CheckBox) binding.checkBoxState).setVisibility(View.VISIBLE);
			// With no compatible devices the box is cleared and disabled and the full list is
			// shown.
			if(compatibleDevices.isEmpty()) {
				((CheckBox) binding.checkBoxState).setChecked(false);
				((CheckBox) binding.checkBoxState).setEnabled(false);
			}
			else if(((CheckBox) binding.checkBoxState).isChecked()) {
				showDevices(compatibleDevices);
				return;
			}
			showDevices(allDevices);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout
		View view = getLayoutInflater().inflate(R.layout.device_selection_dialog, null, false);

		// Look up the required child views; remember the ID of the view being looked up
		int missingId = R.id.buttonBack;
		// missingId always holds the ID being looked up, so the exception names the first view
		// that is absent.
		Button backButton = (Button) com.google.android.material.timepicker.a_2.a0(view, R.id.buttonBack);
		if(backButton != null) {
			missingId = R.id.buttonStartScan;
			Button startScanButton = (Button) com.google.android.material.timepicker.a_2.a0(view, R.id.buttonStartScan);
			if(startScanButton != null) {
				missingId = R.id.buttonStopScan;
				Button stopScanButton = (Button) com.google.android.material.timepicker.a_2.a0(view, R.id.buttonStopScan);
				if(stopScanButton != null) {
					missingId = R.id.checkBoxCompatibleDevicesOnly;
					CheckBox compatibleOnlyBox = (CheckBox) com.google.android.material.timepicker.a_2.a0(view, R.id.checkBoxCompatibleDevicesOnly);
					if(compatibleOnlyBox != null) {
						missingId = R.id.deviceList;
						RecyclerView deviceList = (RecyclerView) com.google.android.material.timepicker.a_2.a0(view, R.id.deviceList);
						if(deviceList != null) {
							ConstraintLayout root = (ConstraintLayout) view;
							missingId = R.id.divider;
							View divider = com.google.android.material.timepicker.a_2.a0(view, R.id.divider);
							if(divider != null) {
								missingId = R.id.imageNoDevices;
								ImageView imageNoDevices = (ImageView) com.google.android.material.timepicker.a_2.a0(view, R.id.imageNoDevices);
								if(imageNoDevices != null) {
									missingId = R.id.selectDeviceBarrier;
									Barrier barrier = (Barrier) com.google.android.material.timepicker.a_2.a0(view, R.id.selectDeviceBarrier);
									if(barrier != null) {
										missingId = R.id.textNoDevices;
										TextView textNoDevices = (TextView) com.google.android.material.timepicker.a_2.a0(view, R.id.textNoDevices);
										if(textNoDevices != null) {
											missingId = R.id.textView;
											TextView textView = (TextView) com.google.android.material.timepicker.a_2.a0(view, R.id.textView);
											if(textView != null) {
												binding = new LayoutSnapshot(root, backButton, startScanButton, stopScanButton, compatibleOnlyBox,
													deviceList, root, divider, imageNoDevices, barrier, textNoDevices, textView);

												// Initialize views
												adapter = new ConnectionAdapter(this, displayedDevices, listener, 0);
												((RecyclerView) binding.listState).setAdapter(adapter);
												// Runs before the listeners are attached, so the
												// initial setChecked(false) does not fire the check
												// box listener.
												updateViews();

												// Handle actions for the check box and the buttons
												((CheckBox) binding.checkBoxState).setOnCheckedChangeListener(new CheckedChangeListener(DEFAULT_STATE, this));
												((Button) binding.cancelButtonState).setOnClickListener(new DispatchClickListener(this, 0));
												((Button) binding.neutralButtonState).setOnClickListener(new DispatchClickListener(this, 1));
												((Button) binding.okButtonState).setOnClickListener(new DispatchClickListener(this, 2));

												// Hide the dialog title
												(requireDialog()).getWindow().requestFeature(Window.FEATURE_NO_TITLE);

												return (ConstraintLayout) binding.rootLayout;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// A required view is missing from the layout
		String resourceName = view.getResources().getResourceName(missingId);
		throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
	}

	/**
	 * Check permissions and start a device scan
	 */
	public final void startScan() {

		// Return if a scan has already been started
		if(scanMode != CLASSIC_SCAN_MODE) {
			return;
		}

		// Indicate the start of a scan
		scanMode = LOW_ENERGY_SCAN_MODE;

		// Older Android versions do not have modern permissions
		if(Build.VERSION.SDK_INT < 23) {
			// Normal startup
		}

		// Check for permission to access location
		else if(ContextCompat.checkSelfPermission(requireActivity(), LOCATION_PERMISSION) == PackageManager.PERMISSION_GRANTED) {

			// Check for location services
			LocationManager locationManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
			boolean geoEnabled;
			try {
				geoEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
			catch(Exception ignored) {
				// A provider that throws counts as disabled; the network provider is still checked
				// below.
				geoEnabled = false;
			}
			try {
				// Either enabled provider is enough for a BLE scan.
				geoEnabled |= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
			catch(Exception ignored) {}

			// If no location provider is enabled, use classic discovery instead of a BLE scan
			if(!geoEnabled) {
				scanMode = WAIT_FOR_LOCATION_SERVICE;
			}
		}

		// Permissions have not been granted
		else {

			// Reset the scan mode
			scanMode = CLASSIC_SCAN_MODE;

			// Check if we should show a rationale for the permission request
			boolean showRationale;
			FragmentActivity host = getActivity();
			if(host != null) {
				// The permission compared here is never POST_NOTIFICATIONS, so only the SDK check
				// decides whether a rationale is looked up.
				if((Build.VERSION.SDK_INT >= 33 || !TextUtils.equals("android.permission.POST_NOTIFICATIONS", LOCATION_PERMISSION))
						&& Build.VERSION.SDK_INT >= 23) {
					showRationale = ActivityCompat.shouldShowRequestPermissionRationale(host, LOCATION_PERMISSION);
				}
				else {
					showRationale = false;
				}
			}
			else {
				showRationale = false;
			}

			if(showRationale) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.location_permission_title);
				builder.setMessage(R.string.location_permission_message);
				builder.setPositiveButton(android.R.string.ok, new DialogClickHandler(0, this));
				builder.show();
			}

			// Request permissions
			else {
				// scanMode was put back to CLASSIC_SCAN_MODE above, so a later startScan after the
				// permission result is not rejected as already running.
				permissionLauncher.launch(LOCATION_PERMISSION);
			}

			// Return and wait for permissions to complete
			return;
		}

		// Flag that the scan has started
		scanning = true;

		// Initialize views
		updateViews();

		// Get the BLE scanner, if available
		BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
		// Null when there is no adapter or no BLE scanner, in which case the BLE branch below
		// starts nothing.
		leScanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;

		// Stop the scan after a timeout
		handler.postDelayed(stopScanRunnable, SCAN_PERIOD);

		// Below API 23 the mode stays LOW_ENERGY_SCAN_MODE; only WAIT_FOR_LOCATION_SERVICE, set
		// when no location provider is on, takes the classic discovery branch.
		if(scanMode == LOW_ENERGY_SCAN_MODE) {
			// Start the BLE scan in the background
			if(leScanner != null) {
				// Returns so that the fallback stopScan at the end runs only when no scan was
				// started.
				new Thread(new BackgroundRunnable(this, 1)).start();
				return;
			}
		}
		else if(bluetoothAdapter != null) {
			// Restart classic Bluetooth discovery
			if(bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}
			bluetoothAdapter.startDiscovery();
			return;
		}

		// No scan could be started
		stopScan();
	}

	/**
	 * Stop a running device scan
	 */
	public final void stopScan() {

		// Return if the required Bluetooth permission is missing
		if(Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(requireActivity(), "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
			// Returning here leaves scanMode and the pending timeout as they were.
			return;
		}

		// Return if no scan is running
		if(scanMode == CLASSIC_SCAN_MODE) {
			return;
		}

		((Button) binding.neutralButtonState).setVisibility(View.GONE);
		((Button) binding.cancelButtonState).setVisibility(View.VISIBLE);

		// Remove any pending timeout actions
		handler.removeCallbacks(stopScanRunnable);

		// Stop the discovery that matches the current scan mode
		int modeIndex = scanMode - 1;
		// An index of 1 stops the BLE scanner and 2 cancels classic discovery; any other index
		// stops nothing, but the mode below is still reset.
		if(modeIndex != 1) {
			if(modeIndex == 2) {
				BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
				if(bluetoothAdapter != null) {
					bluetoothAdapter.cancelDiscovery();
				}
			}
		}
		else {
			BluetoothLeScanner leScanner = this.leScanner;
			if(leScanner != null) {
				leScanner.stopScan(scanCallback);
			}
		}

		// Reset the scan mode
		scanMode = CLASSIC_SCAN_MODE;
	}

	/**
	 * Filter displayed devices
	 * @param filteredDevices List of filtered devices
	 */
	public final void showDevices(ArrayList<PortConfig> filteredDevices) {

		// Populate the list of displayed devices from the filtered list
		displayedDevices.clear();
		// The adapter holds this same list instance, so it is refilled in place rather than
		// replaced.
		displayedDevices.addAll(filteredDevices);

		// Check to see if we should display the "no devices found" view
		if(displayedDevices.isEmpty()) {
			((ImageView) binding.icon).setVisibility(View.VISIBLE);
			((TextView) binding.message).setVisibility(View.VISIBLE);
			((RecyclerView) binding.listState).setVisibility(View.GONE);
		}

		// Hide the "no devices found" view and show the device list
		else {
			((ImageView) binding.icon).setVisibility(View.GONE);
			((TextView) binding.message).setVisibility(View.GONE);
			((RecyclerView) binding.listState).setVisibility(View.VISIBLE);
			// The adapter is notified only for a non-empty list; an empty list is hidden instead.
			adapter.notifyDataSetChanged();
		}
	}
}
