/*
 * Screen for diagnostic trouble codes, built as a list view when the activity's ecuOffline flag or
 * Defaults.DEMO is set and as a titled placeholder otherwise. A read empties the ECU's stored
 * lists and the table, then hands the ECU's command list to a DtcReadTask thread. populateDtcList
 * merges the ECU's current, history, pending and freeze lists into one DtcItem per code and
 * rebuilds the rows the SimpleAdapter shows. The options menu starts reads or, for licensed users,
 * opens a ClearDtcDialogFragment, and onDetach interrupts any reader still running.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.dialog.DtcReadTask;
import app.dialog.ScreenHandler;
import views.ActionViewHolder;
import ui.binding.ListBinding;

import com.valroza.toyota.ECU;
import com.valroza.toyota.MainActivity;
import com.valroza.toyota.NavigationDrawerFragment;
import com.valroza.toyota.R;
import com.google.android.material.timepicker.a_2;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unchecked")
public class DtcFragment extends Fragment {

	public static final Object lock = new Object();
	public ListBinding viewBinding;
	public ECU ecu;
	public ActivityCallbacks activity;
	public MenuItem readMenuItem;
	public MenuItem clearMenuItem;
	public String statusText;
	public String response;
	public ArrayList<HashMap<String, String>> dtcRows;
	public SimpleAdapter adapter;
	public ArrayList<DtcItem> dtcItems;
	/**
	 * Set when a read starts; while it is true, onCreateOptionsMenu keeps the read and clear items
	 * hidden.
	 */
	public boolean reading = false;

	public Thread readThread;

	public ScreenHandler scanDialog;

	/**
	 * Interrupting the reader asks it to stop before the fragment loses its activity; the activity
	 * and scanner handler references are dropped too.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
		if(readThread != null) {
			readThread.interrupt();
			readThread = null;
		}
		scanDialog = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		int id = item.getItemId();
		// Read needs no license, while clear is refused with a snackbar when the license status is
		// 0; returning false leaves other items to other handlers.
		if (id == R.id.action_read_dtc) {
			readDtc();
		} else if (id == R.id.action_clear_dtc) {
			//verify license
			if (ECU.getLicenseStatus() == 0)
			{
				((MainActivity)activity).showSnackbar(getActivity().getString(R.string.Clear_DTC_in_demo), 0);
			}
			else
			{
				// The dialog gets a back reference to this fragment before it is shown on the
				// activity's framework fragment manager.
				ClearDtcDialogFragment dialog = new ClearDtcDialogFragment();
				dialog.fragment = this;
				dialog.show(getActivity().getFragmentManager(), "clear_dtc_dialog");
			}
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Linear search by numeric code, returning -1 when absent; the merge uses that to choose
	 * between appending an item and flagging an existing one.
	 */
	public int indexOfDtc(int code) {
		for(int i = 0; i < dtcItems.size(); i++) {
			if(dtcItems.get(i).code == code) return i;
		}
		return -1;
	}

	/**
	 * Needs a connected ECU, otherwise it shows a snackbar and returns. On supported ECUs the UI
	 * and the ECU's stored lists are reset before the reader starts, so old codes cannot mix with
	 * new ones.
	 */
	public void readDtc() {
		if (!((MainActivity)activity).isEcuConnected()) {
			((MainActivity)activity).showSnackbar(getString(R.string.not_connected), 0);
			return;
		} 
		// Fetched even when DTCs turn out unsupported; only the reader thread uses it.
		ArrayList commandList = ecu.getReadDTCs();
		if (ecu.isDTCSupported()) {
			reading = true;
			viewBinding.a.setText(getActivity().getString(R.string.Reading_DTC));
			((ProgressBar)viewBinding.e).setVisibility(View.VISIBLE);
			ecu.clearDTCLists();
			// The menu items may still be null if the options menu has not been created yet.
			if (readMenuItem != null) readMenuItem.setVisible(false);
			if (clearMenuItem != null) clearMenuItem.setVisible(false);
			((ImageView)viewBinding.d).setVisibility(View.GONE);
			dtcRows.clear();            
			adapter.notifyDataSetChanged();
			// interrupt only asks the old reader to stop, and dropping the reference lets the new
			// one start at once.
			if(readThread != null) {
				readThread.interrupt();
				readThread = null;
			}
			// The reader runs in mode 3 with this fragment as its owner.
			readThread = new Thread(new DtcReadTask(this, 3, commandList));
			readThread.start();
		} else {
			viewBinding.a.setText(getActivity().getString(R.string.DTC_not_supported_by_ECU));
		}
	}

	/**
	 * Rebuilds both lists from scratch. Current codes create items first, and each later list
	 * flags a matching item or appends a new one. Example: current [0x0101], history [0x0101,
	 * 0x0300] and pending [] give two items, 0x0101 marked current and history, then 0x0300 marked
	 * history only.
	 */
	public void populateDtcList() {
		dtcItems.clear();
		dtcRows.clear();
		viewBinding.a.setText(ecu.getDTCString());
		// current DTCs
		for(int dtc : (ArrayList<Integer>) ecu.getCurrentDTCs()) {
			// A code repeated in the current list is added once.
			if(!(indexOfDtc(dtc) == -1)) continue;
			DtcItem c = new DtcItem();
			c.code = dtc;
			c.description = ecu.getDTCDescription(dtc);
			c.current = true;
			c.history = false;
			c.pending = false;
			c.freeze  = false;
			dtcItems.add(c);
		}
		// history DTCs
		for(int dtc : (ArrayList<Integer>) ecu.getHistoryDTCs()) {
			int index = indexOfDtc(dtc);
			if(!(index == -1)) {
				DtcItem c = dtcItems.get(index);
				c.history = true;
				dtcItems.set(index, c);
			} else {
				DtcItem c = new DtcItem();
				c.code = dtc;
				c.description = ecu.getDTCDescription(dtc);
				c.current = false;
				c.history = true;
				c.pending = false;
				c.freeze  = false;
				dtcItems.add(c);
			}
		}
		// pending DTCs
		for(int dtc : (ArrayList<Integer>) ecu.getPendingDTCs()) {
			int index = indexOfDtc(dtc);
			if(!(index == -1)) {
				DtcItem c = dtcItems.get(index);
				c.pending = true;
				dtcItems.set(index, c);
			} else {
				DtcItem c = new DtcItem();
				c.code = dtc;
				c.description = ecu.getDTCDescription(dtc);
				c.current = false;
				c.history = false;
				c.pending = true;
				c.freeze  = false;
				dtcItems.add(c);
			}
		}
		// freeze DTC
		for(int dtc : (ArrayList<Integer>) ecu.getFreezeDTCs()) {
			// A freeze entry of 0 is skipped.
			if(dtc != 0) {
				int index = indexOfDtc(dtc);
				if(!(index == -1)) {
					DtcItem c = dtcItems.get(index);
					c.freeze = true;
					dtcItems.set(index, c);
				} else {
					DtcItem c = new DtcItem();
					c.code = dtc;
					c.description = ecu.getDTCDescription(dtc);
					c.current = false;
					c.history = false;
					c.pending = false;
					c.freeze  = true;
					dtcItems.add(c);
				} 
			}
		}
		// Only set flags get a key. SimpleAdapter shows an empty string for any key missing from a
		// row, including dtc_group, which is never filled.
		for (DtcItem c : dtcItems) {
			HashMap<String, String> row = new HashMap<>();
			row.put("dtc_code", ecu.getDTCCode(c.code));
			row.put("dtc_description", c.description);
			if(c.current) row.put("dtc_current", getActivity().getString(R.string.Current));
			if(c.history) row.put("dtc_history", getActivity().getString(R.string.History));
			if(c.pending) row.put("dtc_pending", getActivity().getString(R.string.Pending));
			if(c.freeze)  row.put("dtc_freeze", getActivity().getString(R.string.Freeze));
			dtcRows.add(row);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		try {
			activity = (ActivityCallbacks) a;
		} catch (ClassCastException e) {
			throw new ClassCastException(a.toString() + " must implement activityCallbacks");
		}
		((MainActivity) a).setActionTitle(1);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		NavigationDrawerFragment drawer = ((MainActivity) activity).navigationDrawer;
		// only add the menu while the navigation drawer is closed
		if (!(drawer.drawerLayout != null && drawer.drawerLayout.isDrawerOpen(drawer.drawerView))) {
			inflater.inflate(R.menu.dtc, menu);
			readMenuItem = menu.findItem(R.id.action_read_dtc);
			clearMenuItem = menu.findItem(R.id.action_clear_dtc);
			// The items stay visible only while ecuOffline is true and no read is running.
			if (!((MainActivity)activity).ecuOffline || reading) {
				readMenuItem.setVisible(false);
				clearMenuItem.setVisible(false);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Either the offline flag or the demo flag builds the real screen; otherwise only a titled
		// placeholder is returned.
		if (((MainActivity)activity).ecuOffline || Defaults.DEMO) {
			// Inflate the layout for this fragment
			View rootView = inflater.inflate(R.layout.dtc_layout, container, false);
			// id holds the ID of the lookup in progress, so when a lookup returns null the
			// exception below names that view.
			int id = R.id.dtc_list;
			ListView l1 = (ListView) a_2.a0(rootView, id);
			if(l1 != null) {
				id = R.id.dtc_mil_lamp;
				ImageView l2 = (ImageView) a_2.a0(rootView, id);
				if(l2 != null) {
					id = R.id.dtc_progressBar;
					ProgressBar l3 = (ProgressBar) a_2.a0(rootView, id);
					if(l3 != null) {
						id = R.id.dtc_string1;
						TextView l4 = (TextView) a_2.a0(rootView, id);
						if(l4 != null) {
							id = R.id.freeze_string2;
							RelativeLayout l5 = (RelativeLayout) a_2.a0(rootView, id);
							if(l5 != null) {
								id = R.id.trouble_codes;
								TextView l6 = (TextView) a_2.a0(rootView, id);
								if(l6 != null) {
									// Built only after all six views are found; its root is what
									// the fragment returns.
									viewBinding = new ListBinding((RelativeLayout)rootView,l1,l2,l3,l4,l5,l6);
									
									ecu = ((MainActivity)activity).ecu;

									dtcRows = new ArrayList<>();
									// The keys map in order onto the item layout's views. dtcRows
									// is the adapter's backing list, so clearing or adding rows
									// and then calling notifyDataSetChanged updates the list on
									// screen.
									adapter = new SimpleAdapter(getActivity(), dtcRows, R.layout.dtc_item,
											new String[] { "dtc_code", "dtc_description", "dtc_group", "dtc_current", "dtc_history", "dtc_pending", "dtc_freeze" },
											new int[] { R.id.dtc_code, R.id.dtc_decription, R.id.dtc_group, R.id.dtc_current, R.id.dtc_history, R.id.dtc_pending, R.id.dtc_freeze });
									((ListView)viewBinding.c).setAdapter(adapter);
									dtcItems = new ArrayList<>();

									((MainActivity)activity).lastCommandId = 1;
									scanDialog = new ScreenHandler(1, this);

									// Demo mode selects ECU 22 over CAN and feeds fixed replies
									// through compilePID, so populateDtcList has codes to show
									// without a connection.
									if (Defaults.DEMO) {
										ecu.selectECU(22, -1);
										ecu.setupCANProtocol(true);

										// 1380
										ecu.compilePID("1380","7E8 06 53 02 01 00 01 10 \r\r>");
										// 13B0
										ecu.compilePID("13B0","7E8 06 53 02 01 00 01 10 \r\r>");
										// 07
										ecu.compilePID("07","7E8 04 47 01 13 46 \r\r>");
										// 020200
										ecu.compilePID("020200","7E8 04 42 02 00 01 00 \r \r");
										// 020201
										ecu.compilePID("020201","7E8 04 42 02 01 01 10 \r \r");

										// display loaded DTCs
										populateDtcList();
									}

									if (((MainActivity)activity).ecuOffline) {
										// Codes already read are shown from the ECU's lists
										// without a new request; otherwise a read starts at once.
										if (ecu.isDTCReaded()) {
											populateDtcList();
										} else {
											readDtc();
										}
									}
									return (RelativeLayout) viewBinding.b;
								}
							}
						}
					}
				}
			}
			// Reached only when a lookup returned null; getResourceName turns the remembered id
			// into its resource name for the message.
			String name = rootView.getResources().getResourceName(id);
			throw new NullPointerException("Missing required view with ID: ".concat(name));
		} else {
			// Placeholder whose title is entry 1 of the actions string array.
			ActionViewHolder holder = ActionViewHolder.inflate(inflater, container);
			((TextView) holder.title).setText(getActivity().getResources().getStringArray(R.array.actions)[1]);
			// No screen id here: a reply or link loss must not be routed to this placeholder as if
			// it were another screen.
			((MainActivity)activity).lastCommandId = -1;
			return (LinearLayout) holder.root;
		}
	}


}
