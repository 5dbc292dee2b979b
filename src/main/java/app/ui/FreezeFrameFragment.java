/*
 * Shows one freeze frame at a time, numbered 0 to 255, as a header, a status line and a list of
 * sensor rows. When the host activity's ecuOffline flag or the demo flag is set, onCreateView
 * binds the layout's views and builds an adapter over frameData; otherwise it shows a titled
 * placeholder. The previous and next menu items step frameIndex with wraparound and call
 * requestFreezeFrame, which clears the list, shows progress and starts a background worker thread.
 * updateView fills frameData from data already in the ecu for the current index. notifyResponse
 * stores a reply string and wakes a thread waiting on the shared static lock.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import views.ActionViewHolder;
import ui.binding.ScreenBinding;
import app.dialog.ScreenHandler;
import com.google.android.material.timepicker.a_2;

import com.valroza.toyota.ECU;
import com.valroza.toyota.MainActivity;
import com.valroza.toyota.NavigationDrawerFragment;
import com.valroza.toyota.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FreezeFrameFragment extends Fragment {

	/**
	 * Static, so every instance shares one monitor; notifyResponse calls notify on it, which wakes
	 * at most one thread waiting on this object.
	 */
	public static final Object lock = new Object();

	/**
	 * Set from the host activity in onAttach and cleared in onDetach; the methods below cast it to
	 * MainActivity, so calling them after detach throws a NullPointerException.
	 */
	public ActivityCallbacks callbacks;

    public ScreenBinding binding;
    /**
     * Captured in onCreateOptionsMenu and left null if the menu was built while the drawer was
     * open, which is why every use below checks for null first.
     */
    public MenuItem previousItem;
	public MenuItem nextItem;

	/**
	 * Backing list for adapter; each entry is a map whose keys sensor_description and sensor_value
	 * match the adapter's from-array, so values under other keys would not be shown. Created only
	 * in the bound branch of onCreateView.
	 */
	public ArrayList frameData;
	public ArrayList supportedPids;
    public SimpleAdapter adapter;
	public ECU ecu;
    /**
     * Index of the frame shown, kept in 0 to 255 by the menu handlers and printed with three
     * digits, so 7 shows as 007.
     */
    public int frameIndex = 0;

	public String statusText;

	/**
	 * Holds at most one background thread; requestFreezeFrame and onDetach interrupt the old one
	 * before dropping the reference.
	 */
	public Thread worker;
	public ScreenHandler refreshTask;

	/**
	 * Set true when a read starts; onCreateOptionsMenu hides the navigation items while it is
	 * true.
	 */
	public boolean reading = false;
    /**
     * Written by notifyResponse just before the lock is notified.
     */
    public String response;

    public FreezeFrameFragment() {
    }

    /**
     * Drops the activity reference, interrupts the worker and clears both the worker and
     * refreshTask references.
     */
    @Override
    public final void onDetach() {
        super.onDetach();
		callbacks = null;
		if(worker != null) {
			worker.interrupt();
			worker = null;
		}
		refreshTask = null;
	}

    /**
     * setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu for this
     * fragment.
     */
    @Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * The activity must implement ActivityCallbacks, or a ClassCastException naming it is
	 * rethrown; the cast to MainActivity that follows also throws if the activity is another type.
	 * setActionTitle receives the same value 2 that is used for actions[2] and lastCommandId
	 * below.
	 */
	@Override
    public final void onAttach(Activity a) {
		super.onAttach(a);
        try {
            callbacks = (ActivityCallbacks) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString() + " must implement activityCallbacks");
        }
        ((MainActivity) a).setActionTitle(2);
    }

    /**
     * Builds one of two views. With ecuOffline or Defaults.DEMO set, it binds the freeze frame
     * layout, wires the adapter, stores 2 in lastCommandId and, when ecuOffline is set, starts a
     * read at once. Otherwise it inflates a placeholder titled with actions[2].
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    	
    	if(((MainActivity) callbacks).ecuOffline || Defaults.DEMO)
		{
			View view = layoutInflater.inflate(R.layout.freeze_frame_layout, viewGroup, false);
			ScreenBinding viewBinding = null;
			// Id of the first required view that could not be found
			int missingId = R.id.freeze_frame;
			// Each lookup runs only if the one before it found its view, and missingId is moved on
			// first, so on failure it names the first view not found; for example, if freeze_list
			// is absent the exception reports that id and the progress bar and status view are
			// never looked up.
			TextView headerView = (TextView) a_2.a0(view, R.id.freeze_frame);
			if(headerView != null) {
				missingId = R.id.freeze_frame_back;
				RelativeLayout backView = (RelativeLayout) a_2.a0(view, R.id.freeze_frame_back);
				if(backView != null) {
					missingId = R.id.freeze_list;
					ListView listView = (ListView) a_2.a0(view, R.id.freeze_list);
					if(listView != null) {
						missingId = R.id.freeze_progressBar;
						ProgressBar progressBar = (ProgressBar) a_2.a0(view, R.id.freeze_progressBar);
						if(progressBar != null) {
							missingId = R.id.freeze_string1;
							TextView statusView = (TextView) a_2.a0(view, R.id.freeze_string1);
							if(statusView != null)
								viewBinding = new ScreenBinding((RelativeLayout) view, headerView, backView, listView, progressBar, statusView, 1);
						}
					}
				}
			}
			// Any missing view aborts creation instead of leaving binding partly filled.
			if(viewBinding == null)
				throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
			binding = viewBinding;

			frameData = new ArrayList<>();
			
			// Each row of sensor_item receives the two map values into sensor_name and
			// sensor_data, paired by position in the two arrays.
			adapter = new SimpleAdapter(getActivity(), frameData, R.layout.sensor_item, new String[]{"sensor_description", "sensor_value"}, new int[]{R.id.sensor_name, R.id.sensor_data});
			((ListView) binding.e).setAdapter(adapter);

			// ecu is taken from the activity here, before the read or demo setup below uses it.
			ecu = ((MainActivity) callbacks).ecu;	

			((TextView) binding.c).setText(getActivity().getString(R.string.Freeze_Frame_Header) + " " + String.format("%03d", frameIndex));
			
			if(!((MainActivity) callbacks).ecuOffline)
				((TextView) binding.g).setText(getActivity().getString(R.string.Not_connected_to_ECU));

			((MainActivity) callbacks).lastCommandId = 2;
			// Built with the same value 2 stored in lastCommandId just above; onDetach clears it
			// again.
			refreshTask = new ScreenHandler(2, this);
			// requestFreezeFrame runs only after binding, frameData, adapter and ecu are assigned
			// above, since it uses all four.
			if(((MainActivity) callbacks).ecuOffline) requestFreezeFrame();

			// Selects a module and compiles a fixed reply string for each request string into ecu,
			// then fills the list at once through updateView on this thread, with no worker.
			if(Defaults.DEMO) {
				ecu.selectECU(0x14, -1);
				//Freeze PIDs
				ecu.compilePID("020000", "42 00 00 7F 9A C0 00 \r\r>");
				ecu.compilePID("022000", "42 20 00 00 00 00 00 \r\r>");
				ecu.compilePID("024000", "42 40 00 00 00 00 00 \r\r>");
				ecu.compilePID("028000", "42 80 00 00 00 \r\r>");
				ecu.compilePID("029000", "42 90 00 00 00 \r\r>");
				ecu.compilePID("02A000", "42 A0 00 00 00 \r\r>");
				ecu.compilePID("02B000", "42 B0 00 00 00 \r\r>");
				ecu.compilePID("02C000", "42 C0 00 00 00 00 00 \r\r>");
				ecu.compilePID("02E000", "42 E0 00 00 00 00 00 \r\r>");
				ecu.compilePID("020100", "42 01 00 00 \r\r>");
				ecu.compilePID("020200", "42 02 00 01 00 \r\r>");
				ecu.compilePID("020300", "42 03 00 01 01 \r\r>");
				ecu.compilePID("020400", "42 04 00 1E \r\r>");
				ecu.compilePID("020500", "42 05 00 7E \r\r>");
				ecu.compilePID("020600", "42 06 00 80 \r\r>");
				ecu.compilePID("020700", "42 07 00 83 \r\r>");
				ecu.compilePID("020800", "42 08 00 7C \r\r>");
				ecu.compilePID("020900", "42 09 00 79 \r\r>");
				ecu.compilePID("020A00", "42 0A 00 01 \r\r>");
				ecu.compilePID("020B00", "42 0B 00 08 \r\r>");
				ecu.compilePID("020C00", "42 0C 00 0A F0 \r\r>");
				ecu.compilePID("020D00", "42 0D 00 00 \r\r>");
				ecu.compilePID("020E00", "42 0E 00 89 \r\r>");
				ecu.compilePID("020F00", "42 0F 00 40 \r\r>");
				ecu.compilePID("021000", "42 10 00 00 FF \r\r>");
				ecu.compilePID("021100", "42 11 00 14 \r\r>");
				ecu.compilePID("021200", "42 12 00 00 \r\r>");
				ecu.compilePID("021300", "42 13 00 11 \r\r>");
				ecu.compilePID("021400", "42 14 00 00 00 \r\r>");
				ecu.compilePID("021500", "42 15 00 02 02 \r\r>");
				ecu.compilePID("021600", "42 16 00 04 04 \r\r>");
				ecu.compilePID("021700", "42 17 00 06 06 \r\r>");
				ecu.compilePID("021800", "42 18 00 08 08 \r\r>");
				ecu.compilePID("021900", "42 19 00 0A 0A \r\r>");
				ecu.compilePID("021A00", "42 1A 00 0C 0C \r\r>");
				ecu.compilePID("021B00", "42 1B 00 0E 0E \r\r>");
				ecu.compilePID("021C00", "42 1C 00 0A \r\r>");
				ecu.compilePID("021D00", "42 1D 00 02 \r\r>");
				ecu.compilePID("021E00", "42 1E 00 00 \r\r>");
				ecu.compilePID("021F00", "42 1F 00 01 FF \r\r>");
				ecu.compilePID("022100", "42 21 00 02 01 \r\r>");
				ecu.compilePID("022200", "42 22 00 00 00 \r\r>");
				ecu.compilePID("022300", "42 23 00 00 00 \r\r>");
				ecu.compilePID("022400", "42 24 00 FF 00 FF 00 \r\r>");
				ecu.compilePID("022500", "42 25 00 FF 00 FF 00 \r\r>");
				ecu.compilePID("022600", "42 26 00 FF 00 FF 00 \r\r>");
				ecu.compilePID("022700", "42 27 00 FF 00 FF 00 \r\r>");
				ecu.compilePID("022800", "42 28 00 FF 00 FF 00 \r\r>");
				ecu.compilePID("022900", "42 29 00 FF 00 FF 00 \r\r>");
				ecu.compilePID("022A00", "42 2A 00 00 00 00 00 \r\r>");
				ecu.compilePID("022B00", "42 2B 00 FF 00 FF 00 \r\r>");
				ecu.compilePID("022C00", "42 2C 00 FF \r\r>");
				ecu.compilePID("022D00", "42 2D 00 80 \r\r>");
				ecu.compilePID("022E00", "42 2E 00 00 \r\r>");
				ecu.compilePID("022F00", "42 2F 00 00 \r\r>");
				ecu.compilePID("023000", "42 30 00 08 \r\r>");
				ecu.compilePID("023100", "42 31 00 01 02 \r\r>");
				ecu.compilePID("023200", "42 32 00 FF FF \r\r>");
				ecu.compilePID("023300", "42 33 00 0B \r\r>");
				ecu.compilePID("023400", "42 34 00 00 00 00 00 \r\r>");
				ecu.compilePID("023500", "42 35 00 10 00 00 10 \r\r>");
				ecu.compilePID("023600", "42 36 00 20 00 00 20 \r\r>");
				ecu.compilePID("023700", "42 37 00 30 00 00 30 \r\r>");
				ecu.compilePID("023800", "42 38 00 40 00 00 40 \r\r>");
				ecu.compilePID("023900", "42 39 00 50 00 00 50 \r\r>");
				ecu.compilePID("023A00", "42 3A 00 60 00 00 60 \r\r>");
				ecu.compilePID("023B00", "42 3B 00 70 00 00 70 \r\r>");
				ecu.compilePID("023C00", "42 3C 00 02 10 \r\r>");
				ecu.compilePID("023D00", "42 3D 00 02 20 \r\r>");
				ecu.compilePID("023E00", "42 3E 00 02 40 \r\r>");
				ecu.compilePID("023F00", "42 3F 00 02 00 \r\r>");
				ecu.compilePID("024200", "42 42 00 FF FF FF FF \r\r>");
				ecu.compilePID("024300", "42 43 00 00 FF \r\r>");
				ecu.compilePID("024400", "42 44 00 FF FF \r\r>");
				ecu.compilePID("024500", "42 45 00 FF \r\r>");
				ecu.compilePID("024600", "42 46 00 80 \r\r>");
				ecu.compilePID("024700", "42 47 00 10 \r\r>");
				ecu.compilePID("024800", "42 48 00 20 \r\r>");
				ecu.compilePID("024900", "42 49 00 30 \r\r>");
				ecu.compilePID("024A00", "42 4A 00 40 \r\r>");
				ecu.compilePID("024B00", "42 4B 00 50 \r\r>");
				ecu.compilePID("024C00", "42 4C 00 60 \r\r>");
				ecu.compilePID("024D00", "42 4D 00 FF FF \r\r>");
				ecu.compilePID("024E00", "42 4E 00 FF FF \r\r>");
				ecu.compilePID("025200", "42 52 00 FF \r\r>");
				ecu.compilePID("028100", "42 81 00 FF \r\r>");
				ecu.compilePID("028200", "42 82 00 FF \r\r>");
				ecu.compilePID("028300", "42 83 00 FF \r\r>");
				ecu.compilePID("028400", "42 84 00 FF \r\r>");
				ecu.compilePID("028500", "42 85 00 FF \r\r>");
				ecu.compilePID("028600", "42 86 00 FF \r\r>");
				ecu.compilePID("028700", "42 87 00 FF \r\r>");
				ecu.compilePID("028800", "42 88 00 FF \r\r>");
				ecu.compilePID("028900", "42 89 00 00 00 00 \r\r>");
				ecu.compilePID("029100", "42 91 00 00 00 \r\r>");
				ecu.compilePID("029200", "42 92 00 01 \r\r>");
				ecu.compilePID("029300", "42 93 00 00 \r\r>");
				ecu.compilePID("029400", "42 94 00 00 \r\r>");
				ecu.compilePID("029500", "42 95 00 00 \r\r>");
				ecu.compilePID("029600", "42 96 00 00 \r\r>");
				ecu.compilePID("029700", "42 97 00 00 \r\r>");
				ecu.compilePID("029800", "42 98 00 FF FF \r\r>");
				ecu.compilePID("029900", "42 99 00 FF FF \r\r>");
				ecu.compilePID("029A00", "42 9A 00 FF FF \r\r>");
				ecu.compilePID("029B00", "42 9B 00 00 \r\r>");
				ecu.compilePID("029C00", "42 9C 00 20 40 80 FF \r\r>");
				ecu.compilePID("029D00", "42 9D 00 55 \r\r>");
				ecu.compilePID("029E00", "42 9E 00 00 00 \r\r>");
				ecu.compilePID("029F00", "42 9F 00 FF \r\r>");
				ecu.compilePID("02AD00", "42 AD 00 80 \r\r>");
				ecu.compilePID("02AE00", "42 AE 00 02 \r\r>");
				ecu.compilePID("02AF00", "42 AF 00 12 83 \r\r>");
				ecu.compilePID("02B100", "42 B1 00 00 \r\r>");
				ecu.compilePID("02B200", "42 B2 00 10 20 30 FF 08 FE \r\r>");
				ecu.compilePID("02B300", "42 B3 00 40 10 20 30 40 FF \r\r>");
				ecu.compilePID("02B400", "42 B4 00 17 39 \r\r>");
				ecu.compilePID("02B600", "42 B6 00 10 20 30 20 04 \r\r>");
				ecu.compilePID("02B700", "42 B7 00 FF FF FF \r\r>");
				ecu.compilePID("02B800", "42 B8 00 00 00 80 \r\r>");
				ecu.compilePID("02BB00", "42 BB 00 05 01 \r\r>");
				ecu.compilePID("02BC00", "42 BC 00 FF \r\r>");
				ecu.compilePID("02BD00", "42 BD 00 80 \r\r>");
				ecu.compilePID("02BE00", "42 BE 00 80 \r\r>");
				ecu.compilePID("02D300", "42 D3 00 45 43 55 30 31 \r\r>");
				ecu.compilePID("02D500", "42 D5 00 FF \r\r>");
				ecu.compilePID("02D900", "42 D9 00 03 03 81 \r\r>");
				ecu.compilePID("02DA00", "42 DA 00 00 00 00 00 00 00 \r\r>");
				ecu.compilePID("02DB00", "42 DB 00 00 00 00 00 00 00 \r\r>");
				ecu.compilePID("02DD00", "42 DD 00 01 \r\r>");
				ecu.compilePID("02DF00", "42 DF 00 01 00 \r\r>");
				ecu.compilePID("02E200", "42 E2 00 00 00 \r\r>");
				ecu.compilePID("02E300", "42 E3 00 00 00 \r\r>");
				ecu.compilePID("02E400", "42 E4 00 00 \r\r>");
				ecu.compilePID("02E500", "42 E5 00 00 \r\r>");
				ecu.compilePID("02E600", "42 E6 00 00 \r\r>");
				ecu.compilePID("02E700", "42 E7 00 00 \r\r>");
				ecu.compilePID("02E800", "42 E8 00 04 00 00 \r\r>");
				ecu.compilePID("02E900", "42 E9 00 00 00 00 00 \r\r>");
				ecu.compilePID("02EA00", "42 EA 00 00 00 00 00 \r\r>");
				ecu.compilePID("02EB00", "42 EB 00 00 00 \r\r>");
				ecu.compilePID("02EC00", "42 EC 00 7F \r\r>");
				ecu.compilePID("02ED00", "42 ED 00 00 \r\r>");
				ecu.compilePID("02EE00", "42 EE 00 00 \r\r>");
				ecu.compilePID("02EF00", "42 EF 00 00 00 00 00 \r\r>");
				ecu.compilePID("02F000", "42 F0 00 00 00 \r\r>");
				ecu.compilePID("02F100", "42 F1 00 00 00 00 00 \r\r>");
				ecu.compilePID("02F200", "42 F2 00 00 00 00 00 \r\r>");
				ecu.compilePID("02F300", "42 F3 00 00 \r\r>");
				ecu.compilePID("02F400", "42 F4 00 00 \r\r>");
				ecu.compilePID("02F500", "42 F5 00 00 \r\r>");
				ecu.compilePID("02F600", "42 F6 00 00 \r\r>");
				ecu.compilePID("02F700", "42 F7 00 02 00 00 00 \r\r>");
				ecu.compilePID("02F800", "42 F8 00 0D \r\r>");
				ecu.compilePID("02F900", "42 F9 00 00 02 \r\r>");
				ecu.compilePID("02FA00", "42 FA 00 80 \r\r>");
				ecu.compilePID("02FB00", "42 FB 00 55 \r\r>");
				ecu.compilePID("02FC00", "42 FC 00 01 \r\r>");
				ecu.compilePID("02FD00", "42 FD 00 02 \r\r>");
				ecu.compilePID("02FE00", "42 FE 00 03 \r\r>");
				// supportedPids is assigned in this branch with a single entry.
				supportedPids = new ArrayList<String>();
				supportedPids.add("0203");
				// Runs with frameIndex still at its initial 0, so the list from getFreezeDTCs must
				// already hold at least one entry or get throws.
				updateView();
			}

			// The bound branch returns the binding's layout as the fragment's view.
			return (RelativeLayout) binding.b;
		}
		else
		{
			// Placeholder branch: shows only a title taken from index 2 of the actions string
			// array.
			ActionViewHolder holder = ActionViewHolder.inflate(layoutInflater, viewGroup);
			String[] actions = getActivity().getResources().getStringArray(R.array.actions);
			((TextView) holder.title).setText(actions[2]);
			// No screen id here: a reply or link loss must not be routed to this placeholder as if
			// it were another screen.
			((MainActivity) callbacks).lastCommandId = -1;
			return (LinearLayout) holder.root;
		}
    }

	/**
	 * Inflates the two navigation items only when the drawer is closed; a null drawerLayout counts
	 * as closed.
	 */
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// If the nav drawer is open, hide action items related to the content view
		NavigationDrawerFragment navigationDrawerFragment = ((MainActivity) callbacks).navigationDrawer;
		boolean drawerOpen = navigationDrawerFragment.drawerLayout != null && navigationDrawerFragment.drawerLayout.isDrawerOpen(navigationDrawerFragment.drawerView);
		if (!drawerOpen) {
			inflater.inflate(R.menu.freeze_frame, menu);
			// Kept in fields so requestFreezeFrame and updateView can hide and show these items
			// later.
			previousItem = menu.findItem(R.id.action_previous_freeze_frame);
			nextItem = menu.findItem(R.id.action_next_freeze_frame);
			//If ECU is not connected or a frame is being read, hide the menu
			if(!((MainActivity) callbacks).ecuOffline || reading) {
				previousItem.setVisible(false);
				nextItem.setVisible(false);
			}
		}
	}

    /**
     * Steps frameIndex and wraps it: 0 minus one gives -1, which becomes 255; 255 plus one gives
     * 256, which becomes 0. Either item then starts a read. Other items return false, so the
     * framework handles them elsewhere.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_previous_freeze_frame) {
			frameIndex--;
			if(frameIndex < 0) frameIndex = 0xFF;
			requestFreezeFrame();
            return true;
        }
		if (id == R.id.action_next_freeze_frame) {
			frameIndex++;
			if(frameIndex > 0xFF) frameIndex = 0x00;
			requestFreezeFrame();
            return true;
        }
		return false;
    }

	/**
	 * Starts a read of the frame at frameIndex. Without a link it only shows a snackbar and
	 * changes nothing. If the ecu reports no DTC support, it only writes a status line. Otherwise
	 * it calls getReadDTCs, marks reading, shows the new header, status and progress bar, hides
	 * the navigation items, empties the list and replaces any earlier worker with a new one.
	 */
	public final void requestFreezeFrame() 
	{
		if(!((MainActivity) callbacks).isEcuConnected()) {
			((MainActivity) callbacks).showSnackbar(getString(R.string.not_connected), 0);
			return;
		}
		if(ecu.isDTCSupported()) {
			ecu.getReadDTCs();
			reading = true;
			((TextView) binding.c).setText(getActivity().getString(R.string.Freeze_Frame_Header) + " " + String.format("%03d", frameIndex));
			((TextView) binding.g).setText(getActivity().getString(R.string.Reading_Freeze_Frame));
			//Display progress bar
			((ProgressBar) binding.f).setVisibility(View.VISIBLE);
			//Hide menu
			if(previousItem != null) previousItem.setVisible(false);
			if(nextItem != null) nextItem.setVisible(false);
			// updateView only appends rows, so without this clear the rows of the previous frame
			// would stay in the list.
			frameData.clear();
			adapter.notifyDataSetChanged();
			// Interrupts and drops an earlier worker before starting the new one, so the worker
			// field holds only the latest read.
			if(worker != null) {
				worker.interrupt();
				worker = null;
			}
			worker = new Thread(new WorkerRunnable(9, this));
			worker.start();
		} else ((TextView) binding.g).setText(getActivity().getString(R.string.DTC_not_supported_by_ECU));
	}

    /**
     * Stores the reply and wakes one thread waiting on the static lock. response is assigned
     * before the synchronized block is entered.
     */
    public final void notifyResponse(String ret) {
		response = ret;
		synchronized(lock) {
			lock.notify();
		}
	}

	/**
	 * Shows the frame at frameIndex from data already in ecu. It touches views, so it must run on
	 * the UI thread. It makes the navigation items visible and hides the progress bar. When the
	 * DTC entry at that index is 0, it shows an empty-frame status and returns without adding
	 * rows. Otherwise the header gets the DTC code appended, the status shows its description, and
	 * one row is added per item from getSupportedFreezeFrame.
	 */
	public final void updateView() 
	{
		if(previousItem != null) previousItem.setVisible(true);
		if(nextItem != null) nextItem.setVisible(true);
		((ProgressBar) binding.f).setVisibility(View.INVISIBLE);
		
		ArrayList<Integer> freezeDTCs = ecu.getFreezeDTCs();
		// freezeDTCs must hold an entry at frameIndex, up to 255, or get throws; a 0 entry means
		// an empty frame. For example, frameIndex 3 with entry 0 gives header "… 003" and the
		// empty-frame status.
		if(freezeDTCs.get(frameIndex) == 0) {
			((TextView) binding.c).setText(getActivity().getString(R.string.Freeze_Frame_Header) + " " + String.format("%03d", frameIndex));
			((TextView) binding.g).setText(getActivity().getString(R.string.Empty_Freeze_Frame));
			return;
		}
		
		((TextView) binding.c).setText(getActivity().getString(R.string.Freeze_Frame_Header) + " " + String.format("%03d", frameIndex) + " - " + ecu.getDTCCode(freezeDTCs.get(frameIndex)));
		((TextView) binding.g).setText(ecu.getDTCDescription(freezeDTCs.get(frameIndex)));
		// Rows are appended to frameData without clearing it here; callers are expected to empty
		// it first, as requestFreezeFrame does.
		ArrayList<DeviceInfo> sensors = (ArrayList<DeviceInfo>) ecu.getSupportedFreezeFrame();
		for(DeviceInfo sensor : sensors) {
			HashMap<String, String> sensorValue = new HashMap<String, String>();
			sensorValue.put("sensor_description", sensor.label);
			sensorValue.put("sensor_value", sensor.deviceType + " " + sensor.uuid);
			frameData.add(sensorValue);
		}
		
		// Without this notify, the ListView would keep drawing the old rows.
		adapter.notifyDataSetChanged();
	}

}
