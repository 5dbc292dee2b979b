/*
 * Drives the navigation drawer: a ListView of titles whose selection, through selectItem, swaps
 * the fragment in R.id.container of the host MainActivity, or opens SettingsActivity for position
 * 10. The chosen position lives in currentPosition, is saved in onSaveInstanceState and is
 * restored in onCreate. The host must implement ActivityCallbacks and also be a MainActivity using
 * an AppCompat action bar. onAttach must run before selectItem can switch fragments, and onDetach
 * turns switching off again.
 */
package com.valroza.toyota;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.ActivityCallbacks;
import app.ui.DrawerItemClickListener;
import app.ui.DrawerToggle;
import app.ui.DtcFragment;
import app.ui.EcuFinderFragment;
import app.ui.EfiDashboardFragment;
import app.ui.ConsoleFragment;
import app.ui.FreezeFrameFragment;
import app.ui.ScanController;
import app.ui.ScanFragment;
import app.ui.SensorsFragment;
import app.ui.SummaryFragment;
import app.ui.UnsupportedEcuFragment;
import app.ui.UtilityFragment;

public class NavigationDrawerFragment extends Fragment {

    public ActivityCallbacks activityCallbacks;
    public DrawerToggle drawerPresenter;
    public DrawerLayout drawerLayout;
    public ListView drawerListView;
    public View drawerView;

    /**
     * Read from default shared preferences in onCreate. fromSavedState becomes true only when
     * onCreate receives a saved bundle.
     */
    public boolean userLearnedDrawer;
    public boolean fromSavedState;
    /**
     * Index of the last selected drawer entry, 0 until something else is selected or restored.
     */
    public int currentPosition = 0;

    public NavigationDrawerFragment() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to false when the "navigation_drawer_learned" preference has never been
        // written.
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            fromSavedState = true;
        }
        // Here currentPosition already equals the argument, so selectItem takes its early-return
        // branch, and no view or drawer is attached yet. The only exception is a restored value of
        // 10, which opens settings again.
        selectItem(currentPosition);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Item clicks go through DrawerItemClickListener, built with the value 1 and this
        // fragment.
        drawerListView.setOnItemClickListener(new DrawerItemClickListener(1,this));
        setUpAdapter();
        return drawerListView;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// The host is cast once here. If it does not implement ActivityCallbacks, attaching
        	// fails with the rethrown message.
        	activityCallbacks = (ActivityCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement activityCallbacks.");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // With the callbacks cleared, later selectItem calls still update the list and drawer but
        // skip fragment switching.
        activityCallbacks = null;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putInt("selected_navigation_drawer_position", currentPosition);
    }
    
    public final void selectItem(int position) {
        // Reselecting the current entry only closes the drawer. Position 10 is excluded so that
        // settings can be opened twice in a row.
        if (currentPosition == position && position != 10) {
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(drawerView);
            }
            return;
        }

        // The position is recorded before the switch, so even 10 or an unknown value becomes
        // currentPosition.
        currentPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (activityCallbacks != null) {
        	androidx.fragment.app.Fragment fr = null;
        	// The callbacks object is also cast to MainActivity, so a host that is not a
        	// MainActivity throws ClassCastException at this line.
        	MainActivity main = (MainActivity)activityCallbacks;
        	FragmentManager fm = main.getSupportFragmentManager();
        	FragmentTransaction ft = null;
        	switch (position) {
    		case 0: // Summary
    	    	ft = fm.beginTransaction();
    	    	fr = new SummaryFragment();
    			break;
    		case 1:
    	    	ft = fm.beginTransaction();
    	    	fr = new DtcFragment();
    			break;
    		case 2:
    	    	ft = fm.beginTransaction();
    	    	fr = new FreezeFrameFragment();
    			break;
    		case 3: // Sensors
    	    	ft = fm.beginTransaction();
    	    	fr = new SensorsFragment();
    			break;
    		case 4:
    	    	ft = fm.beginTransaction();
    	    	fr = new ScanFragment();
    			break;
    		case 5:
    	    	ft = fm.beginTransaction();
    	    	fr = new UtilityFragment();
    			break;
    		case 6:
    	    	ft = fm.beginTransaction();
    	    	fr = new ScanController();
    			break;
    		case 7:
        		// A dashboard mode of -1 or 0 from the ECU gives the EFI dashboard. Any other
        		// value shows UnsupportedEcuFragment.
        		int dashBoardMode = main.ecu.getDashboardMode();
    			if (dashBoardMode == -1 || dashBoardMode == 0) {
    		    	ft = fm.beginTransaction();
    		    	fr = new EfiDashboardFragment();
    			} else {
    		    	ft = fm.beginTransaction();
    		    	fr = new UnsupportedEcuFragment();
    			}
    			break;
    		case 8:
    	    	ft = fm.beginTransaction();
    	    	fr = new ConsoleFragment();
    			break;
    		case 9:
    	    	ft = fm.beginTransaction();
    	    	fr = new EcuFinderFragment();
    			break;
    		case 10:
    			// Settings is a separate activity started with request code 1, so no fragment
    			// transaction follows.
    			Intent in = new Intent(main, SettingsActivity.class);
    			main.startActivityForResult(in, 1);
    			return;
    		default:
    			return;
        	}
        	if (ft != null) {
                ft.replace(R.id.container, fr);
                ft.commit();
        	}
        }
    }

    public final void setUpAdapter() {
        // The order of R.array.actions decides which title sits at each list position. The action
        // bar's themed context styles the items, so the host must be an AppCompatActivity with a
        // support action bar.
        String[] titles = getResources().getStringArray(R.array.actions);
        drawerListView.setAdapter(new ArrayAdapter(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext(), 
        		R.layout.navigation_drawer_item, android.R.id.text1,titles));
        drawerListView.setItemChecked(currentPosition, true);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerPresenter.drawerArrowDelegate.getThemeUpIndicator();
        drawerPresenter.syncState();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open, the action bar shows the app name as its title.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerView)) {
        	ActionBar  cfrag = ((AppCompatActivity) getActivity()).getSupportActionBar();
            
        	cfrag.setDisplayShowTitleEnabled(true);
        	String main_title = getString(R.string.app_name);
        	cfrag.setTitle(main_title);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
    	// The home button toggles the drawer and consumes the event. Every other item goes to the
    	// default handler.
    	if (item != null && item.getItemId() == android.R.id.home) {
    		drawerPresenter.toggle();
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }  
}
