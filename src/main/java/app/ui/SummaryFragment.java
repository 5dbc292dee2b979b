/*
 * Lets the user pick an ECU category and an ECU from two spinners, starts a connection through the
 * hosting MainActivity, and shows up to five label/value rows of vehicle information plus a MIL
 * lamp icon. onAttach keeps the activity as activityCallbacks, and onCreateView binds the views,
 * fills the spinner adapters, restores the saved category and calls refreshVehicleInfo.
 * startConnection turns the spinner selection into ECU.selectECU arguments, saves the selection
 * and opens a ConnectionStatusDialog. Nearly every method casts activityCallbacks to MainActivity,
 * so the fragment must be attached to a MainActivity, and binding, labelViews and valueViews exist
 * only after onCreateView has run.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.dialog.ClickHandler;
import com.valroza.toyota.ECU;
import com.valroza.toyota.MainActivity;
import com.valroza.toyota.NavigationDrawerFragment;
import com.valroza.toyota.R;
import com.google.android.material.timepicker.a_2;
import ui.binding.SummaryBinding;

public class SummaryFragment extends Fragment {
	public static final int DEFAULT_INDEX = 0;

	public SummaryBinding binding;
	public Menu menu;
	public ArrayAdapter<CharSequence> ecuAdapter;
	public ArrayAdapter<CharSequence> extendedEcuAdapter;
	/**
	 * Parallel to valueViews: index n of both arrays is the label and value of info row n.
	 */
	public TextView[] labelViews;
	public TextView[] valueViews;
	public boolean initialized = true;
	public boolean connecting = false;
	public boolean disconnecting = false;
	/**
	 * A new dialog is created on each startConnection call and holds a reference back to this
	 * fragment.
	 */
	public ConnectionStatusDialog connectDialog;
	/**
	 * Set only by sendCommand, to the last string forwarded to the activity.
	 */
	public String lastCommand;
	/**
	 * Copied from MainActivity.ecu in onCreateView and startConnection; while it is null,
	 * refreshVehicleInfo clears the rows.
	 */
	public ECU ecu;
	public ActivityCallbacks activityCallbacks;

	/**
	 * Row must be below 5, the length of both view arrays built in onCreateView(); a larger row throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final void setInfoRow(final int row, final String label, final String value) {
		labelViews[row].setText(label);
		valueViews[row].setText(value);
		labelViews[row].setVisibility(View.VISIBLE);
		valueViews[row].setVisibility(View.VISIBLE);
	}

	/**
	 * Row 0 stays visible with empty text so the info area keeps one blank line, while rows 1 to 4
	 * are hidden; the MIL lamp is hidden as well.
	 */
	public final void clearInfoRows() {
		labelViews[0].setVisibility(View.VISIBLE);
		valueViews[0].setVisibility(View.VISIBLE);
		labelViews[0].setText("");
		valueViews[0].setText("");
		for (int i = 1; i < labelViews.length; i++) {
			labelViews[i].setVisibility(View.GONE);
			valueViews[i].setVisibility(View.GONE);
			labelViews[i].setText("");
			valueViews[i].setText("");
		}
		binding.milLamp.setVisibility(View.GONE);
	}

	@Override
	public final void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			activityCallbacks = (ActivityCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
										 + " must implement activityCallbacks");
		}
		((MainActivity) activity).setActionTitle(0);
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		// From here on activityCallbacks is null, so startConnection, onCreateOptionsMenu, onCreateView() and
		// sendCommand would throw until the next onAttach.
		activityCallbacks = null;
	}

	/**
	 * The init button is disabled first and is not enabled again anywhere in this method, and the
	 * rows are cleared before a new ECU is selected.
	 */
	public final void startConnection() {
		binding.initECUButton.setEnabled(false);
		((MainActivity) activityCallbacks).setOfflineMode(false);
		binding.string1.setText(getString(R.string.Not_connected_to_ECU));
		clearInfoRows();
		ActivityCallbacks callbacks = activityCallbacks;
		// The category decides how the ECU position is read: category 0 maps it through
		// MainActivity.ecuIdList, category 1 uses the position itself. For example, category 0
		// with ecuIdList[ecuIndex] equal to 220 calls selectECU(30, 120), and category 1 at
		// position 3 calls selectECU(22, 203). Any other category or id skips selectECU, but the
		// method still saves the selection and opens the dialog.
		int category = binding.selectCategorySpinner.getSelectedItemPosition();
		int ecuIndex = binding.selectECUSpinner.getSelectedItemPosition();
		final MainActivity activityCallbacksMain = (MainActivity)callbacks;
		
		switch (category) {
			case 0: {
				// ecuIndex is an index into MainActivity.ecuIdList here, so a position past the
				// end of that array throws ArrayIndexOutOfBoundsException.
				switch (MainActivity.ecuIdList[ecuIndex]) {
					case 100: {
						activityCallbacksMain.ecu.selectECU(20, -1);
						break;
					}
					case 110: {
						activityCallbacksMain.ecu.selectECU(20, 110);
						break;
					}
					case 120: {
						activityCallbacksMain.ecu.selectECU(20, 120);
						break;
					}
					case 130: {
						activityCallbacksMain.ecu.selectECU(21, -1);
						break;
					}
					case 140: {
						activityCallbacksMain.ecu.selectECU(22, -1);
						break;
					}
					case 150: {
						activityCallbacksMain.ecu.selectECU(23, -1);
						break;
					}
					case 160: {
						activityCallbacksMain.ecu.selectECU(24, -1);
						break;
					}
					case 170: {
						activityCallbacksMain.ecu.selectECU(25, -1);
						break;
					}
					case 180: {
						activityCallbacksMain.ecu.selectECU(26, -1);
						break;
					}
					case 200: {
						activityCallbacksMain.ecu.selectECU(30, -1);
						break;
					}
					case 220: {
						activityCallbacksMain.ecu.selectECU(30, 120);
						break;
					}
					case 230: {
						activityCallbacksMain.ecu.selectECU(30, 130);
						break;
					}
					case 300: {
						activityCallbacksMain.ecu.selectECU(50, -1);
						break;
					}
					case 400: {
						activityCallbacksMain.ecu.selectECU(60, -1);
						break;
					}
					case 420: {
						activityCallbacksMain.ecu.selectECU(60, 120);
						break;
					}
					case 430: {
						activityCallbacksMain.ecu.selectECU(60, 130);
						break;
					}
					case 500: {
						activityCallbacksMain.ecu.selectECU(70, -1);
						break;
					}
					case 600: {
						activityCallbacksMain.ecu.selectECU(80, -1);
						break;
					}
					case 700: {
						activityCallbacksMain.ecu.selectECU(40, -1);
						break;
					}
					case 720: {
						activityCallbacksMain.ecu.selectECU(40, 120);
						break;
					}
					case 730: {
						activityCallbacksMain.ecu.selectECU(40, 130);
						break;
					}
				}
				break;
			}
			case 1: {
				// Positions 0, 1, 2 and 4 pass 1 as the first argument, and position 3 passes 22;
				// the second argument runs from 200 to 203.
				switch (ecuIndex) {
					case 0: {
						activityCallbacksMain.ecu.selectECU(1, 200);
						break;
					}
					case 1: {
						activityCallbacksMain.ecu.selectECU(1, 201);
						break;
					}
					case 2: {
						activityCallbacksMain.ecu.selectECU(1, 202);
						break;
					}
					case 3: {
						activityCallbacksMain.ecu.selectECU(22, 203);
						break;
					}
					case 4: {
						activityCallbacksMain.ecu.selectECU(1, 203);
						break;
					}
				}
				break;
			}
		}
		
		// Account email, Android ID and license key are read from the activity and passed to ECU
		// before the dialog opens.
		ECU.setLicenseData(activityCallbacksMain.accountEmail, activityCallbacksMain.androidId, "YOUR_APP_ID", activityCallbacksMain.licenseKey);

		// Kept on the activity, where onCreateView() reads selectedCategory to restore the spinner, and also
		// written to preferences.
		activityCallbacksMain.selectedCategory = category;
		activityCallbacksMain.selectedEcu = ecuIndex;
		// Each key is written with its own edit() and apply(), and apply() stores it
		// asynchronously.
		activityCallbacksMain.preferences.edit().putInt("selected_category", activityCallbacksMain.selectedCategory).apply();
		activityCallbacksMain.preferences.edit().putInt("selected_ecu", activityCallbacksMain.selectedEcu).apply();
		// The field is refreshed from the activity so the fragment reads the same ECU object that
		// selectECU was called on.
		ecu = ((MainActivity) activityCallbacks).ecu;
		connectDialog = new ConnectionStatusDialog();
		// The back reference is set before show(), and the dialog goes through the framework
		// FragmentManager returned by requireActivity().getFragmentManager().
		connectDialog.fragment = this;
		connectDialog.show(requireActivity().getFragmentManager(), "connection_status_dialog");
	}

	/**
	 * Category 0 gets the extended ECU list and category 1 the OBD-II list, both on the same
	 * spinner; any other value returns and leaves the current adapter in place.
	 */
	public final void updateEcuAdapter(final int category) {
		Spinner ecuSpinner;
		ArrayAdapter<CharSequence> adapter;
		
		switch (category) {
			case 0: {
				ecuSpinner = binding.selectECUSpinner;
				adapter = extendedEcuAdapter;
				break;
			}
			case 1: {
				ecuSpinner = binding.selectECUSpinner;
				adapter = ecuAdapter;
				break;
			}
			default: {
				return;
			}
		}
		ecuSpinner.setAdapter(adapter);
	}

	/**
	 * Fills rows in the fixed order model, engine, VIN, calibration ID and trouble codes, and
	 * skips empty values so the rows shown stay packed from the top. For example, with an empty
	 * model code but an engine and a VIN, the engine lands in row 0 and the VIN in row 1. With all
	 * five present the last index is 4, the array limit. Rows past the last one written keep their
	 * earlier content, because only the ecu == null branch clears them.
	 */
	public final void refreshVehicleInfo() {
		if (ecu != null) {
			final Boolean DEMO = Defaults.DEMO;

			// Demo mode: canned ECU responses instead of a real vehicle
			if (DEMO) {
				// Each compilePID call pairs a request string with a response text, and all of
				// them run before setModelAndEngineNameAuto below.
				ecu.selectECU(20, -1);

				// %02X writes a char code as two upper-case hex digits, so code 65 gives "41"; the
				// next-but-one line subtracts '0' first, so a digit char gives its numeric value,
				// for example '7' gives "07".
				ecu.compilePID("A402FFCC", String.format("E4 02 FF CC %02X %02X \r\r>", (int)"MCV".charAt(1), (int)"MCV".charAt(0)));
				ecu.compilePID("A402FFCA", String.format("E4 02 FF CA 00 %02X \r\r>", (int)"MCV".charAt(2)));
				ecu.compilePID("A402FFC9", String.format("E4 02 FF C9 %02X 00 \r\r>", (int)"1FE".charAt(0) - '0'));
				ecu.compilePID("A402FFC7", String.format("E4 02 FF C7 %02X %02X \r\r>", (int)"1FE".charAt(2), (int)"1FE".charAt(1)));

				ecu.compilePID("0903", "49 03 08 \r>");

				// Calibration ID
				ecu.compilePID("0904",

				"49 04 01 33 33 33 34 \r" +
				"49 04 02 38 30 30 30 \r" +
				"49 04 03 00 00 00 00 \r" +
				"49 04 04 00 00 00 00 \r" +
				"49 04 05 35 33 33 33 \r" +
				"49 04 06 32 30 30 30 \r" +
				"49 04 07 00 00 00 00 \r" +
				"49 04 08 00 00 00 00 \r" +

				">");
			}

			ecu.setModelAndEngineNameAuto();

			String modelCode = ecu.getModelCode();
			// trim() makes a whitespace-only code count as empty; the name goes in parentheses
			// only when it is non-empty, so code C with name N shows "C (N)".
			if (!modelCode.trim().isEmpty()) {
				String modelName = ecu.getModelName();
				String MODEL_NAME = !modelName.isEmpty() ? modelCode + " (" + modelName + ")" : modelCode;
				setInfoRow(0, getActivity().getString(R.string.Model_name), MODEL_NAME);
			}

			// Rows after the model start at 1 only when the model row is shown
			int num = modelCode.trim().isEmpty() ? 0 : 1;
			// The vehicle spec decides whether the engine row appears, but when an engine name
			// exists the row shows that name with the displacement instead, for example "name
			// (1998 cc)".
			if (!ecu.getVehicleSpec().trim().isEmpty()) {
				String engineName = ecu.getEngineName();
				if (engineName.isEmpty()) {
					setInfoRow(num, getActivity().getString(R.string.Engine_name), ecu.getVehicleSpec());
				} else {
					setInfoRow(num, getActivity().getString(R.string.Engine_name), engineName + " (" + ecu.getEngineDisplacement() + " cc)");
				}
				num++;
			}

			String VIN = ecu.getVIN();
			if (!VIN.isEmpty()) {
				setInfoRow(num, getActivity().getString(R.string.VIN_code), VIN);
				num++;
			}

			String CAL_ID = ecu.getCalibrationID();
			if (!CAL_ID.isEmpty()) {
				setInfoRow(num, getActivity().getString(R.string.Calibration_ID), CAL_ID);
				num++;
			}

			String DIAG_TROUBLE_CODES;
			if (DEMO) {
				DIAG_TROUBLE_CODES = "Current: 2, History: 2";
			} else {
				DIAG_TROUBLE_CODES = ecu.getDTCString();
			}
			// num is not incremented after this last row, so with all earlier rows present it
			// writes index 4.
			if (!DIAG_TROUBLE_CODES.isEmpty()) {
				setInfoRow(num, getActivity().getString(R.string.Trouble_codes), DIAG_TROUBLE_CODES);
			}

			// The lamp's visibility follows getMILLamp on every refresh, whatever rows were
			// written.
			if (ecu.getMILLamp()) {
				binding.milLamp.setVisibility(View.VISIBLE);
			} else {
				binding.milLamp.setVisibility(View.GONE);
			}

		} else {
			clearInfoRows();
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this, the framework does not call onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		this.menu = menu;
		NavigationDrawerFragment drawer = ((MainActivity) activityCallbacks).navigationDrawer;
		boolean drawerOpen = drawer.drawerLayout != null && drawer.drawerLayout.isDrawerOpen(drawer.drawerView);
		if (!drawerOpen) {
			inflater.inflate(R.menu.summary, menu);
			MenuItem item = menu.findItem(R.id.action_new_account);
			if (item != null) {
				if (ECU.getLicenseStatus() != 0) {
					item.setVisible(false);
				}
			}
			boolean demoConnect = Defaults.DEMO;
			if (((MainActivity) activityCallbacks).isEcuConnected()) {
				item = menu.findItem(R.id.action_connect);
				if (item != null) {
					item.setTitle(R.string.action_disconnect);
					item.setIcon(getResources().getDrawable(R.drawable.baseline_power_24));
				}
			}
			if (demoConnect) {
				item = menu.findItem(R.id.action_connect);
				if (item != null) {
					item.setVisible(true);
					item.setTitle(R.string.action_disconnect);
					item.setIcon(getResources().getDrawable(R.drawable.baseline_power_24));
				}
			}
		}
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.summary_layout, container, false);
		// Every required view is looked up in turn; the first one missing is reported
		int id;
		lookup:
		{
			id = R.id.RelativeLayout2;
			// Each required id is passed to a_2.a0; a null result breaks out. Some ids are only
			// checked and never kept.
			if (a_2.a0(view, id) == null) break lookup;
			id = R.id.connection_status;
			if (a_2.a0(view, id) == null) break lookup;
			id = R.id.frameLayout;
			if (a_2.a0(view, id) == null) break lookup;
			id = R.id.frameLayout2;
			if (a_2.a0(view, id) == null) break lookup;
			id = R.id.frameLayout3;
			if (a_2.a0(view, id) == null) break lookup;
			id = R.id.initECUButton;
			Button initEcuButton = (Button) a_2.a0(view, id);
			if (initEcuButton == null) break lookup;
			id = R.id.mil_lamp;
			ImageView milLamp = (ImageView) a_2.a0(view, id);
			if (milLamp == null) break lookup;
			id = R.id.scrollView;
			if (a_2.a0(view, id) == null) break lookup;
			id = R.id.selectCategorySpinner;
			Spinner categorySpinner = (Spinner) a_2.a0(view, id);
			if (categorySpinner == null) break lookup;
			id = R.id.selectECUSpinner;
			Spinner ecuSpinner = (Spinner) a_2.a0(view, id);
			if (ecuSpinner == null) break lookup;
			id = R.id.select_ecu;
			if (a_2.a0(view, id) == null) break lookup;
			id = R.id.string1;
			TextView statusText = (TextView) a_2.a0(view, id);
			if (statusText == null) break lookup;
			id = R.id.vehicle_info;
			if (a_2.a0(view, id) == null) break lookup;
			id = R.id.vehicle_info_label_0;
			TextView label0 = (TextView) a_2.a0(view, id);
			if (label0 == null) break lookup;
			id = R.id.vehicle_info_label_1;
			TextView label1 = (TextView) a_2.a0(view, id);
			if (label1 == null) break lookup;
			id = R.id.vehicle_info_label_2;
			TextView label2 = (TextView) a_2.a0(view, id);
			if (label2 == null) break lookup;
			id = R.id.vehicle_info_label_3;
			TextView label3 = (TextView) a_2.a0(view, id);
			if (label3 == null) break lookup;
			id = R.id.vehicle_info_label_4;
			TextView label4 = (TextView) a_2.a0(view, id);
			if (label4 == null) break lookup;
			id = R.id.vehicle_info_value_0;
			TextView value0 = (TextView) a_2.a0(view, id);
			if (value0 == null) break lookup;
			id = R.id.vehicle_info_value_1;
			TextView value1 = (TextView) a_2.a0(view, id);
			if (value1 == null) break lookup;
			id = R.id.vehicle_info_value_2;
			TextView value2 = (TextView) a_2.a0(view, id);
			if (value2 == null) break lookup;
			id = R.id.vehicle_info_value_3;
			TextView value3 = (TextView) a_2.a0(view, id);
			if (value3 == null) break lookup;
			id = R.id.vehicle_info_value_4;
			TextView value4 = (TextView) a_2.a0(view, id);
			if (value4 == null) break lookup;

			// The inflated root is cast to RelativeLayout, so a layout with a different root type
			// throws ClassCastException here.
			binding = new SummaryBinding((RelativeLayout) view, initEcuButton, milLamp, categorySpinner, ecuSpinner,
					statusText, label0, label1, label2, label3, label4, value0, value1, value2, value3, value4);
			ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.Category, R.layout.spinner_item);
			categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			binding.selectCategorySpinner.setAdapter(categoryAdapter);
			ecuAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.OBDII_ECUs, R.layout.spinner_item);
			ecuAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			extendedEcuAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.Toyota_Lexus_ECUs_extended, R.layout.spinner_item);
			extendedEcuAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			// The OBD-II list is set first; updateEcuAdapter below replaces it to match the
			// restored category.
			binding.selectECUSpinner.setAdapter(ecuAdapter);
			binding.selectCategorySpinner.setOnItemSelectedListener(new ScreenSpinnerListener(3, this));
			final Boolean DEMO = Defaults.DEMO;
			// DEMO always restores category 1 and ignores the saved category.
			if (DEMO) {
				binding.selectCategorySpinner.setSelection(1);
				updateEcuAdapter(1);
			} else {
				binding.selectCategorySpinner.setSelection(((MainActivity) activityCallbacks).selectedCategory);
				updateEcuAdapter(((MainActivity) activityCallbacks).selectedCategory);
			}

			// ecuOffline true shows the Connected_to_ECU string, and false shows
			// Not_connected_to_ECU.
			if (((MainActivity) activityCallbacks).ecuOffline) {
				binding.string1.setText(getActivity().getString(R.string.Connected_to_ECU));
			} else {
				binding.string1.setText(getActivity().getString(R.string.Not_connected_to_ECU));
			}

			// In DEMO this overwrites the text chosen by the branch above.
			if (DEMO) {
				binding.string1.setText(getActivity().getString(R.string.Connected_to_ECU));
			}
			ecu = ((MainActivity) activityCallbacks).ecu;
			// Both arrays must be built before refreshVehicleInfo, whose setInfoRow calls index
			// into them.
			labelViews = new TextView[]{
					binding.vehicleInfoLabel0,
					binding.vehicleInfoLabel1,
					binding.vehicleInfoLabel2,
					binding.vehicleInfoLabel3,
					binding.vehicleInfoLabel4
			};
			valueViews = new TextView[]{
					binding.vehicleInfoValue0,
					binding.vehicleInfoValue1,
					binding.vehicleInfoValue2,
					binding.vehicleInfoValue3,
					binding.vehicleInfoValue4
			};
			refreshVehicleInfo();
			binding.initECUButton.setOnClickListener(new ClickHandler(3, this));
			((MainActivity) activityCallbacks).lastCommandId = 0;
			return binding.rootView;
		}
		// The message uses the resource name of the id that failed the lookup.
		throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
	}

	/**
	 * Static: it stores str in admin.lastCommand, then forwards it with 0 as the second argument;
	 * admin must be attached, because activityCallbacks is cast to MainActivity.
	 */
	public static void sendCommand(final SummaryFragment admin, final String str) {
		admin.lastCommand = str;
		((MainActivity) admin.activityCallbacks).sendCommand(str, 0);
	}
}
