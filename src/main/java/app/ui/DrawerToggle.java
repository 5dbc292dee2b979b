package app.ui;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import app.dialog.BaseCompatActivity;
import app.dialog.CompatDelegate;
import app.dialog.DrawerToggleDelegate;
import app.dialog.DrawerToggleDelegateProvider;
import app.dialog.DrawerToggleImpl;
import app.dialog.FrameworkToggleDelegate;

import com.valroza.toyota.NavigationDrawerFragment;
import com.valroza.toyota.R;

import drawable.ArrowDrawable;
import drawer.DrawerEventListener;

/**
 * Keeps the action-bar arrow and its description in step with the start drawer, and opens or
 * closes that drawer on request.
 */
public final class DrawerToggle implements DrawerEventListener
{

    public final ArrowDrawable drawerArrowDrawable;
    public final DrawerToggleDelegate drawerArrowDelegate;
    public final DrawerLayout drawerLayout;
    public boolean warnedNoIcon;
    public final int openResId;
    public final int closeResId;
    public final NavigationDrawerFragment navigationFragment;

    public DrawerToggle(NavigationDrawerFragment navigationFragment, Activity activity, DrawerLayout drawerLayout)
    {
        DrawerToggleDelegate delegate;
        this.navigationFragment = navigationFragment;
        this.warnedNoIcon = false;

        // Activities that provide a delegate get one built on their compat delegate. Others use
        // the framework action bar.
        if (activity instanceof DrawerToggleDelegateProvider)
        {
            CompatDelegate compatDelegate = (CompatDelegate)((BaseCompatActivity)activity).getDelegate();
            delegate = new DrawerToggleImpl(compatDelegate, 3);
        }
        else
        {
            delegate = new FrameworkToggleDelegate(activity);
        }

        this.drawerArrowDelegate = delegate;
        this.drawerLayout = drawerLayout;
        this.openResId = R.string.navigation_drawer_open;
        this.closeResId = R.string.navigation_drawer_close;
        DrawerToggleDelegate delegateInit = this.drawerArrowDelegate;
        this.drawerArrowDrawable = new ArrowDrawable(delegateInit.getActionBarThemedContext());
        DrawerToggleDelegate delegateFinal = this.drawerArrowDelegate;
        delegateFinal.getThemeUpIndicator();
    }

    /**
     * The arrow mirrors vertically only at the ends: 1 sets the mirror and 0 clears it. Values in
     * between keep the last state, so the arrow turns the same way through a whole swipe.
     */
    public void setArrowProgress(float progress)
    {
        ArrowDrawable drawable = this.drawerArrowDrawable;

        if (progress == 1.0f)
        {
            if (!drawable.verticalMirror)
            {
                drawable.verticalMirror = true;
                drawable.invalidateSelf();
            }
        }
        else if (progress == 0.0f)
        {
            if (drawable.verticalMirror)
            {
                drawable.verticalMirror = false;
                drawable.invalidateSelf();
            }
        }

        // Redraws only when the progress value changes.
        if (drawable.progress != progress)
        {
            drawable.progress = progress;
            drawable.invalidateSelf();
        }
    }

    /**
     * While the drawer is open the description uses the close text, and while closed the open
     * text, naming what a tap will do.
     */
    public void syncState()
    {
        DrawerLayout dl = this.drawerLayout;
        View drawerView = dl.d(Gravity.START);
        setArrowProgress((drawerView != null ? DrawerLayout.m(drawerView) : false) ? 1.0f : 0.0f);
        View currentDrawer = dl.d(Gravity.START);
        int descriptionResId = (currentDrawer != null ? DrawerLayout.m(currentDrawer) : false) ? closeResId : openResId;
        DrawerToggleDelegate delegate = this.drawerArrowDelegate;

        // The missing-icon warning is logged at most once per instance.
        if (!warnedNoIcon && !delegate.isNavigationVisible())
        {
            Log.w("ActionBarDrawerToggle",
                    "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
            warnedNoIcon = true;
        }

        delegate.setActionBarUpIndicator(drawerArrowDrawable, descriptionResId);
    }

    /**
     * Closes an open drawer unless it is locked open. Otherwise it opens the drawer unless it is
     * locked closed. A missing start drawer throws IllegalArgumentException.
     */
    public void toggle()
    {
        DrawerLayout dl = this.drawerLayout;
        int dir = dl.g(Gravity.START);
        View drawerView = dl.d(Gravity.START);
        boolean open = drawerView != null ? DrawerLayout.o(drawerView) : false;

        // Lock mode 2 keeps the drawer locked open
        if (open && dir != 2)
        {
            View drawer = dl.d(Gravity.START);

            if (drawer == null)
            {
                throw new IllegalArgumentException("No drawer view found with gravity " + DrawerLayout.j(Gravity.START));
            }
            else
            {
                dl.b(drawer);
                return;
            }
        }

        // Lock mode 1 keeps the drawer locked closed
        if (dir != 1)
        {
            View drawer = dl.d(Gravity.START);

            if (drawer == null)
            {
                throw new IllegalArgumentException("No drawer view found with gravity " + DrawerLayout.j(Gravity.START));
            }
            else
            {
                dl.p(drawer);
                return;
            }
        }
    }

}
