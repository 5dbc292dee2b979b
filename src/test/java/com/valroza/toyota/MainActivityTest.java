/*
 * Robolectric tests of the main activity: its start-up state and survival of recreation, drawer
 * navigation with entry contrast and titles, and leaving on a second back press. Screens are
 * reached through AppDriver's open by drawer index.
 */
package com.valroza.toyota;

import static com.valroza.toyota.AppDriver.dialog;
import static com.valroza.toyota.AppDriver.open;
import static com.valroza.toyota.AppDriver.screen;
import static com.valroza.toyota.AppDriver.snackbar;
import static com.valroza.toyota.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.graphics.ColorUtils;
import androidx.drawerlayout.widget.DrawerLayout;
import app.ui.ConsoleFragment;
import app.ui.DtcFragment;
import app.ui.EcuFinderFragment;
import app.ui.EfiDashboardFragment;
import app.ui.FreezeFrameFragment;
import app.ui.ScanController;
import app.ui.ScanFragment;
import app.ui.SensorsFragment;
import app.ui.SummaryFragment;
import app.ui.UtilityFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsDrawerSummaryAndReducedFunctionalityDialog() {
        // setup takes the activity through create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.navigation_drawer).getParent() instanceof DrawerLayout);
        assertTrue(screen(activity) instanceof SummaryFragment);
        assertNotNull(dialog(activity, "Reduced functionality dialog"));
        // At start the license status is 0.
        assertEquals(0, ECU.getLicenseStatus());
        controller.recreate(); // as after a theme change or a process restore, with the dialog shown
        assertTrue(screen(controller.get()) instanceof SummaryFragment);
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndTitles() {
        MainActivity activity = start();
        NavigationDrawerFragment drawer = activity.navigationDrawer;
        // Closing and reopening without animation, then idling, leaves every drawer entry laid out
        // for the contrast check.
        drawer.drawerLayout.closeDrawer(drawer.drawerView, false);
        drawer.drawerLayout.openDrawer(drawer.drawerView, false);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = drawer.drawerListView;
        for (int i = 0; i < list.getChildCount(); i++) { // each entry readable on the drawer's or its own background
            TextView entry = (TextView) list.getChildAt(i);
            // Each entry's current background colour is composited over the list's background. A
            // contrast of 4.5 is the WCAG AA ratio for normal text.
            int background = ColorUtils.compositeColors(((ColorDrawable) entry.getBackground().getCurrent()).getColor(),
                    ((ColorDrawable) list.getBackground()).getColor());
            assertTrue(entry.getText() + " is unreadable", ColorUtils.calculateContrast(entry.getCurrentTextColor(), background) >= 4.5);
        }
        // Index i opens screens[i] and sets the title to titles[i], so this order must match the
        // drawer and R.array.actions.
        Class<?>[] screens = {SummaryFragment.class, DtcFragment.class, FreezeFrameFragment.class,
                SensorsFragment.class, ScanFragment.class, UtilityFragment.class, ScanController.class,
                EfiDashboardFragment.class, ConsoleFragment.class, EcuFinderFragment.class};
        String[] titles = activity.getResources().getStringArray(R.array.actions);
        for (int i = 0; i < screens.length; i++) {
            open(activity, i);
            assertEquals(screens[i], screen(activity).getClass());
            assertEquals(titles[i], activity.actionTitle.toString());
        }
        // Entry 10 starts SettingsActivity instead of showing a screen. It is checked twice so
        // that a repeated press also starts it.
        for (int twice = 0; twice < 2; twice++) {
            open(activity, 10);
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        }
        // Using the drawer records that it has been learned.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("navigation_drawer_learned", false));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity activity = start();
        // The first press only shows the exit notice. The second, with no time advanced, finishes
        // the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.Press_again_for_exit), snackbar(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
