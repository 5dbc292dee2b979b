/*
 * Drives a screen that scans a range of ECU addresses using chosen protocols and baud rates.
 * onAttach stores the activity as callbacks and sets the title. onCreateView binds the views,
 * fills both spinners with hex addresses, attaches listeners, creates the ScreenHandler task, and
 * disables every control if the activity reports no ECU connection. The volatile fields are read
 * across threads. setResult stores a reply and wakes one thread waiting on the static LOCK, and
 * onDetach clears callbacks and interrupts the scan thread.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;
import com.google.android.material.timepicker.a_2;

import java.util.ArrayList;

import app.dialog.ScreenHandler;
import ui.binding.EcuFinderBinding;

public class EcuFinderFragment extends Fragment {
	/**
	 * Assigned by setResult before the notify, so a thread waking from LOCK.wait can read it.
	 */
	public String result;
	public Thread scanThread;
	public EcuListAdapter adapter;
	public ArrayList ecuList;
	public ActivityCallbacks callbacks;
	/**
	 * Static, so every instance of this fragment shares one monitor, and each notify wakes at most
	 * one waiter across all of them.
	 */
	public static final Object LOCK = new Object();
	public ScreenHandler scanTask;
	public EcuFinderBinding binding;  // view binding
	/**
	 * volatile makes a newly assigned array visible to other threads; writes to elements inside an
	 * existing array get no such guarantee.
	 */
	public volatile int[] baudRates;
	public volatile int[] protocols;
	public volatile int startAddressIndex;
	public volatile int endAddressIndex;

	@Override
	public final void onDetach() {
		super.onDetach();
		// Interrupting makes a thread blocked in LOCK.wait throw InterruptedException, so a
		// waiting scan thread does not stay blocked after detach.
		callbacks = null;
		Thread thread = scanThread;
		if (thread != null) {
			thread.interrupt();
		}
	}

	//===============================================================================================
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.toyota_ecu_finder_layout, parent, false);
		// As in the lookups below, id holds the view being checked so the final exception can name
		// the missing resource.
		int id = R.id.ecu_finder;
		TextView ecuFinderText = (TextView) a_2.a0(view, R.id.ecu_finder);
		if (ecuFinderText != null) {
			id = R.id.ecu_finder_list;
			ListView ecuFinderList = (ListView) a_2.a0(view, R.id.ecu_finder_list);
			if (ecuFinderList != null) {
				id = R.id.end_address_spinner;
				Spinner endAddressSpinner = (Spinner) a_2.a0(view, R.id.end_address_spinner);
				if (endAddressSpinner != null) {
					id = R.id.iso14230check;
					CheckBox iso14230Check = (CheckBox) a_2.a0(view, R.id.iso14230check);
					if (iso14230Check != null) {
						id = R.id.iso9141check;
						CheckBox iso9141Check = (CheckBox) a_2.a0(view, R.id.iso9141check);
						if (iso9141Check != null) {
							id = R.id.layout;
							// The layout, textView and textView2 are only checked for presence;
							// none of them goes into the binding.
							if ((RelativeLayout) a_2.a0(view, R.id.layout) != null) {
								id = R.id.rate10400check;
								CheckBox rate10400Check = (CheckBox) a_2.a0(view, R.id.rate10400check);
								if (rate10400Check != null) {
									id = R.id.rate9600check;
									CheckBox rate9600Check = (CheckBox) a_2.a0(view, R.id.rate9600check);
									if (rate9600Check != null) {
										id = R.id.start_address_spinner;
										Spinner startAddressSpinner = (Spinner) a_2.a0(view, R.id.start_address_spinner);
										if (startAddressSpinner != null) {
											id = R.id.start_stop_button;
											Button startStopButton = (Button) a_2.a0(view, R.id.start_stop_button);
											if (startStopButton != null) {
												id = R.id.textView;
												if ((TextView) a_2.a0(view, R.id.textView) != null) {
													id = R.id.textView2;
													if ((TextView) a_2.a0(view, R.id.textView2) != null) {
														binding = new EcuFinderBinding((RelativeLayout) view, ecuFinderText, ecuFinderList,
																endAddressSpinner, iso14230Check, iso9141Check, rate10400Check, rate9600Check,
																startAddressSpinner, startStopButton);
														// One adapter serves both spinners, so their lists
														// match and a spinner position equals the address
														// value: position 26 shows "1A".
														ArrayAdapter<String> spinner_adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item);
														spinner_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
														binding.startAddressSpinner.setAdapter(spinner_adapter);
														binding.endAddressSpinner.setAdapter(spinner_adapter);
														ecuList = new ArrayList();
														adapter = new EcuListAdapter(this, getActivity(), ecuList);
														binding.ecuFinderList.setAdapter(adapter);
														// %02X formats 0..255 as "00".."FF" with two
														// upper-case digits.
														for (int i = 0; i < 256; i++) {
															spinner_adapter.add(String.format("%02X", i));
														}
														spinner_adapter.notifyDataSetChanged();
														// Position 255 is "FF", so by default the range runs
														// from 00 to FF.
														binding.endAddressSpinner.setSelection(255);
														binding.startAddressSpinner.setOnItemSelectedListener(new SpinnerSyncListener(this, 0));
														binding.endAddressSpinner.setOnItemSelectedListener(new SpinnerSyncListener(this, 1));
														// The second argument, 0 to 3, tells the shared
														// listener class which check box fired.
														binding.iso14230Check.setOnCheckedChangeListener(new AtLeastOneCheckedListener(this, 0));
														binding.iso9141Check.setOnCheckedChangeListener(new AtLeastOneCheckedListener(this, 1));
														binding.rate9600Check.setOnCheckedChangeListener(new AtLeastOneCheckedListener(this, 2));
														binding.rate10400Check.setOnCheckedChangeListener(new AtLeastOneCheckedListener(this, 3));
														binding.startStopButton.setOnClickListener(new ActionClickListener(2, this));
														scanTask = new ScreenHandler(5, this);
														// Set here, not only on Start, so a link loss is routed
														// to this screen.
														((MainActivity)callbacks).lastCommandId = 9;
														// Casting callbacks to MainActivity relies on
														// onAttach having run first. With no connection,
														// every input and the start button are disabled, so
														// no scan can begin from this view.
														if (!((MainActivity)callbacks).isEcuConnected()) {	// ELM is not connected
															binding.startStopButton.setEnabled(false);
															binding.startAddressSpinner.setEnabled(false);
															binding.endAddressSpinner.setEnabled(false);
															binding.iso14230Check.setEnabled(false);
															binding.iso9141Check.setEnabled(false);
															binding.rate9600Check.setEnabled(false);
															binding.rate10400Check.setEnabled(false);
														}
														return binding.rootLayout;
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
			}
		}
		// Reached only when a lookup returned null, and id then holds the first missing view.
		throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
	}

	/**
	 * result is written before the lock is taken. notify must run while holding LOCK or it throws
	 * IllegalMonitorStateException, and if no thread is waiting the signal is lost.
	 */
	public final void setResult(String result) {
		this.result = result;
		synchronized (LOCK) {
			LOCK.notify();
		}
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The failed cast is rethrown with a message naming the activity.
			callbacks = (ActivityCallbacks)activity;
		} catch (ClassCastException ex) {
			throw new ClassCastException(activity + " must implement activityCallbacks");
		}
		// The host must be a MainActivity, not just an ActivityCallbacks, or this second cast
		// throws.
		MainActivity mainActivity = (MainActivity)activity;
		mainActivity.setActionTitle(9);
	}

}
