/*
 * Drives the action-bar drawer icon for the navigation drawer: slide events move the arrow
 * animation, open and close events resync the icon and its description and refresh the options
 * menu, and toggle opens or closes the start drawer according to its lock mode. The constructor
 * takes the action-bar delegate from the host activity, which must implement
 * ActionBarDrawerToggle.DelegateProvider or the cast fails. The first opening also sets and
 * persists the fragment's learned flag.
 */
package app.ui;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.valroza.toyota.NavigationDrawerFragment;
import com.valroza.toyota.R;

public final class DrawerToggle implements DrawerLayout.DrawerListener
{

    public final DrawerArrowDrawable drawerArrowDrawable;
    public final ActionBarDrawerToggle.Delegate drawerArrowDelegate;
    public final DrawerLayout drawerLayout;
    /**
     * Keeps the missing-icon warning to at most one log per toggle.
     */
    public boolean warnedNoIcon;
    /**
     * String resources handed to the action bar as the icon's description.
     */
    public final int openResId;
    public final int closeResId;
    public final NavigationDrawerFragment navigationFragment;

    public DrawerToggle(NavigationDrawerFragment navigationFragment, Activity activity, DrawerLayout drawerLayout)
    {
        ActionBarDrawerToggle.Delegate delegate;
        this.navigationFragment = navigationFragment;
        this.warnedNoIcon = false;

        // The host activity is an AppCompatActivity, which provides the delegate for its action bar.
        delegate = ((ActionBarDrawerToggle.DelegateProvider) activity).getDrawerToggleDelegate();

        this.drawerArrowDelegate = delegate;
        this.drawerLayout = drawerLayout;
        this.openResId = R.string.navigation_drawer_open;
        this.closeResId = R.string.navigation_drawer_close;
        ActionBarDrawerToggle.Delegate delegateInit = this.drawerArrowDelegate;
        this.drawerArrowDrawable = new DrawerArrowDrawable(delegateInit.getActionBarThemedContext());
        ActionBarDrawerToggle.Delegate delegateFinal = this.drawerArrowDelegate;
        delegateFinal.getThemeUpIndicator();
    }

    public void setArrowProgress(float progress)
    {
        DrawerArrowDrawable drawable = this.drawerArrowDrawable;

        // At the end points the drawable is vertically mirrored, so the arrow points the other way
        // once fully open; values in between keep the last mirror setting.
        if (progress == 1.0f)
        {
            drawable.setVerticalMirror(true);
        }
        else if (progress == 0.0f)
        {
            drawable.setVerticalMirror(false);
        }

        // Only a changed value is passed to the drawable.
        if (drawable.getProgress() != progress)
        {
            drawable.setProgress(progress);
        }
    }

    public void syncState()
    {
        DrawerLayout dl = this.drawerLayout;
        setArrowProgress(dl.isDrawerOpen(Gravity.START) ? 1.0f : 0.0f);
        // The description names what a tap will do: close while open, open while closed.
        int descriptionResId = dl.isDrawerOpen(Gravity.START) ? closeResId : openResId;
        ActionBarDrawerToggle.Delegate delegate = this.drawerArrowDelegate;

        if (!warnedNoIcon && !delegate.isNavigationVisible())
        {
            Log.w("ActionBarDrawerToggle",
                    "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
            warnedNoIcon = true;
        }

        // Reapplied on every sync so the icon and its description follow the drawer state.
        delegate.setActionBarUpIndicator(drawerArrowDrawable, descriptionResId);
    }

    public void toggle()
    {
        DrawerLayout dl = this.drawerLayout;
        int dir = dl.getDrawerLockMode(Gravity.START);
        boolean open = dl.isDrawerVisible(Gravity.START);

        // Lock mode 2 keeps the drawer locked open
        if (open && dir != 2)
        {
            dl.closeDrawer(Gravity.START);
            return;
        }

        // Lock mode 1 keeps the drawer locked closed
        if (dir != 1)
        {
            dl.openDrawer(Gravity.START);
            return;
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {
        // Clamped to 0..1; e.g. 1.2 becomes 1.0 and -0.1 becomes 0.0, and reaching either end also
        // sets the mirror.
        setArrowProgress(Math.min(1.0f, Math.max(0.0f, slideOffset)));
    }

    /**
     * The first opening marks the drawer as learned, so it no longer opens by itself on start.
     */
    @Override
    public void onDrawerOpened(View drawerView)
    {
        syncState();
        if (!navigationFragment.userLearnedDrawer)
        {
            navigationFragment.userLearnedDrawer = true;
            PreferenceManager.getDefaultSharedPreferences(drawerView.getContext()).edit().putBoolean("navigation_drawer_learned", true).apply();
        }
        // Invalidating the menu re-runs onCreateOptionsMenu, where ConsoleFragment hides its items
        // while the drawer is open.
        navigationFragment.getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView)
    {
        syncState();
        // Same as on open, so hidden menu items come back once the drawer closes.
        navigationFragment.getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDrawerStateChanged(int newState)
    {
    }

}
