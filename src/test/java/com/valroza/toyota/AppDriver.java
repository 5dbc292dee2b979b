package com.valroza.toyota;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.ui.ConnectionStatusDialog;
import app.ui.SummaryFragment;
import elm327.Car;
import elm327.Elm327Server;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a user does: starts it, taps its dialogs and waits for its threads. */
final class AppDriver {
    private AppDriver() {
    }

    /** Runs the main looper until the condition holds, for up to twenty seconds. */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * As until, but runs the main looper one task at a time and checks after each, so a state that
     * lasts for one reply only is seen.
     */
    static void untilStep(String what, BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            if (looper.isIdle()) Thread.sleep(10);
            else looper.runOneTask();
        }
    }

    /** Starts the app and closes the drawer that a first start opens. */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.navigationDrawer.drawerLayout.closeDrawer(activity.navigationDrawer.drawerView, false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The screen in the main container. */
    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps drawer entry n and returns the screen it opens. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T open(MainActivity activity, int position) {
        ListView drawer = activity.navigationDrawer.drawerListView;
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return (T) screen(activity);
    }

    /** Starts the app, links it over Wi-Fi and connects the ECU from the Summary screen. */
    static MainActivity connected(Elm327Server adapter) {
        MainActivity activity = start();
        connectWifi(activity, adapter);
        activity.findViewById(R.id.initECUButton).performClick();
        ConnectionStatusDialog dialog = ((SummaryFragment) screen(activity)).connectDialog;
        until("the ECU", () -> activity.ecuOffline && dialog.state == 0);
        return activity;
    }

    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T dialog(MainActivity activity, String tag) {
        until(tag, () -> {
            DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static <T extends View> T view(DialogFragment dialog, int id) {
        return dialog.requireDialog().findViewById(id);
    }

    /**
     * Row n of the dialog's list as the dialog's window lays it out (the main looper runs the layout).
     * Fails where a user could not see or tap it: a row, or a text in it, of no width or height.
     */
    static View row(DialogFragment dialog, int listId, int n) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = ((RecyclerView) view(dialog, listId)).findViewHolderForAdapterPosition(n);
        if (holder == null) fail("row " + n + " is not laid out");
        seen(holder.itemView, "row " + n);
        return holder.itemView;
    }

    private static void seen(View view, String what) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? text(view) : null;
        if ((text == null || !text.isEmpty()) && (view.getWidth() == 0 || view.getHeight() == 0)) {
            fail(what + (text == null ? "" : " text '" + text + "'") + " is " + view.getWidth() + " x " + view.getHeight() + " px");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) seen(((ViewGroup) view).getChildAt(i), what);
        }
    }

    /** Taps row n of the dialog's list. */
    static void tapRow(DialogFragment dialog, int listId, int n) {
        row(dialog, listId, n).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each row of the dialog's list (R.id.deviceList) as its texts textIds show them, joined by "|". */
    static List<String> rows(DialogFragment dialog, int... textIds) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) view(dialog, R.id.deviceList)).getAdapter().getItemCount(); i++) {
            View row = row(dialog, R.id.deviceList, i);
            List<String> texts = new ArrayList<>();
            for (int id : textIds) texts.add(text(row.findViewById(id)));
            rows.add(String.join("|", texts));
        }
        return rows;
    }

    static void type(DialogFragment dialog, int id, String text) {
        EditText edit = view(dialog, id);
        edit.setText(text);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** The text of the snackbar showing now, or null. */
    static String snackbar(Activity activity) {
        TextView text = find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static TextView find(View view, int id) {
        if (view.getId() == id && view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Links the app to the adapter over Wi-Fi through the menu and the app's dialogs. */
    static void connectWifi(MainActivity activity, Elm327Server adapter) {
        shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        DialogFragment types = dialog(activity, "Connection select dialog");
        tapRow(types, R.id.deviceList, 1);
        DialogFragment address = dialog(activity, "Network address select dialog");
        type(address, R.id.ipAddressEdit, "127.0.0.1");
        type(address, R.id.portEdit, String.valueOf(adapter.getPort()));
        view(address, R.id.OKButton).performClick();
        until("the link", () -> activity.connectionState == 4);
    }

    static Elm327Server adapter(Car car) {
        try {
            return new Elm327Server(car, 0);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
