/*
 * Exercises the ECU diagnostics screens against an Elm327Server running a configurable demo Car,
 * reached over the Wi-Fi link. The screens are connecting from Summary, trouble codes, freeze
 * frames, the ECU finder and the memory reset in Utilities. Each test builds its Car, opens the
 * server in try-with-resources, links with connected or connectWifi, opens a screen by index and
 * waits on that screen's reading flag, dialog state or text before asserting. Changes made to the
 * Car during a test, such as clearCodes, pending or on(false), alter what later reads return, so
 * each assertion follows the re-read it depends on. rows and texts turn list rows into " |
 * "-joined strings, and frameworkDialog waits for android.app dialog fragments shown by tag.
 */
package com.valroza.toyota;

import static com.valroza.toyota.AppDriver.adapter;
import static com.valroza.toyota.AppDriver.connected;
import static com.valroza.toyota.AppDriver.open;
import static com.valroza.toyota.AppDriver.screen;
import static com.valroza.toyota.AppDriver.connectWifi;
import static com.valroza.toyota.AppDriver.snackbar;
import static com.valroza.toyota.AppDriver.start;
import static com.valroza.toyota.AppDriver.text;
import static com.valroza.toyota.AppDriver.until;
import static com.valroza.toyota.AppDriver.untilStep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import app.ui.ClearDtcDialogFragment;
import app.ui.ClearMemoryDialog;
import app.ui.ClearMemoryProgressDialog;
import app.ui.ClearMemoryResultDialog;
import app.ui.ConnectionStatusDialog;
import app.ui.DtcFragment;
import app.ui.EcuFinderFragment;
import app.ui.FreezeFrameFragment;
import app.ui.SummaryFragment;
import app.ui.UtilityFragment;
import elm327.Car;
import elm327.Elm327Server;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9-J12, J19, J20: the ECU diagnostics screens over the Wi-Fi link to the ELM327 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiagTest {
    /** Taps Connect on the Summary screen and returns the connection status dialog it opens. */
    private static ConnectionStatusDialog tapConnect(MainActivity activity) {
        // The dialog field is read from the Summary fragment, so the activity must be showing
        // Summary when this is called.
        activity.findViewById(R.id.initECUButton).performClick();
        ConnectionStatusDialog dialog = ((SummaryFragment) screen(activity)).connectDialog;
        // Waiting for statusText means the dialog's view exists before callers read its boxes or
        // text.
        until("the connection status dialog", () -> dialog.statusText != null);
        return dialog;
    }

    /** The rows of a list as the screen shows them: each row's non-empty texts joined by " | ". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // getView with no view to reuse builds every row from the adapter, so rows outside the
        // visible part of the list are included too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder out) {
        // Depth-first over the view tree; empty TextViews are skipped, and buttons count too since
        // they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends android.app.DialogFragment> T frameworkDialog(MainActivity activity, String tag) {
        until(tag, () -> {
            android.app.DialogFragment d = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void connectsToTheEcuAndShowsVehicleInfo() throws Exception {
        // The VIN is set so the first vehicle info field can be checked against it.
        Car car = Car.demo().vin("JTDBR32E720123456");
        try (Elm327Server elm = adapter(car)) {
            MainActivity activity = start();
            connectWifi(activity, elm);
            Spinner category = activity.findViewById(R.id.selectCategorySpinner);
            Spinner ecus = activity.findViewById(R.id.selectECUSpinner);
            // Idling after each category selection lets the spinner's listener refill the ECU
            // list: category 0 holds the extended array and category 1 lists "OBD-II ECU 201" at
            // index 1.
            category.setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getResources().getStringArray(R.array.Toyota_Lexus_ECUs_extended).length, ecus.getCount());
            category.setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("OBD-II ECU 201", ecus.getAdapter().getItem(1).toString());
            ecus.setSelection(1);
            ConnectionStatusDialog dialog = tapConnect(activity);
            // Each box writes its preference when clicked, and the spinner choices are saved with
            // them as category 1 and ECU 1.
            dialog.alwaysConnectBox.performClick();
            dialog.fuelConsumptionBox.performClick();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            assertTrue(prefs.getBoolean("autoconnectonstart", false));
            assertTrue(prefs.getBoolean("switchintofuelconsumption", false));
            assertEquals(1, prefs.getInt("autoconnectcategorynumber", -1));
            assertEquals(1, prefs.getInt("autoconnectecunumber", -1));
            // A second click clears the fuel consumption preference again.
            dialog.fuelConsumptionBox.performClick();
            assertEquals(false, prefs.getBoolean("switchintofuelconsumption", true));
            // dialog.state 0 together with ecuOffline marks the connect sequence as finished.
            until("the ECU", () -> activity.ecuOffline && dialog.state == 0);
            String log = dialog.statusText.getText().toString();
            assertTrue(log, log.contains(activity.getString(R.string.Connected_to_adapter, "ELM327 v1.5")));
            assertEquals(activity.getString(R.string.Connected_to_ECU), text(activity, R.id.string1));
            assertEquals("JTDBR32E720123456", text(activity, R.id.vehicle_info_value_0));
            assertEquals("SIMCAL0001", text(activity, R.id.vehicle_info_value_1));
            assertEquals("Current: 1, History: 0", text(activity, R.id.vehicle_info_value_2));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.mil_lamp).getVisibility());
            assertTrue(activity.findViewById(R.id.initECUButton).isEnabled());
            // Leaving Summary for screen 1 and coming back keeps the ECU choice, the status and
            // the vehicle info.
            open(activity, 1);
            open(activity, 0);
            assertEquals("OBD-II ECU 201", ((Spinner) activity.findViewById(R.id.selectECUSpinner)).getSelectedItem().toString());
            assertEquals(activity.getString(R.string.Connected_to_ECU), text(activity, R.id.string1));
            assertEquals("JTDBR32E720123456", text(activity, R.id.vehicle_info_value_0));
        }
    }

    @Test
    public void readsTroubleCodesOnOpenAndFromTheMenu() throws Exception {
        // Besides these two codes the demo car gives P0171 as pending, as the third expected row
        // shows.
        Car car = Car.demo().stored("P0300").permanent("P0133");
        try (Elm327Server elm = adapter(car)) {
            MainActivity activity = connected(elm);
            open(activity, 1);
            DtcFragment dtc = (DtcFragment) screen(activity);
            ListView list = activity.findViewById(R.id.dtc_list);
            until("the codes", () -> !dtc.reading);
            assertEquals(List.of("P0133 | Powertrain - Fuel and air metering | Current | History | Freeze frame",
                    "P0300 | Powertrain - Ignition system or misfire | Current",
                    "P0171 | Powertrain - Fuel and air metering | Pending"), rows(list));
            assertEquals("Current: 2, History: 1", text(activity, R.id.dtc_string1));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.dtc_mil_lamp).getVisibility());
            // Clears the car's codes and adds a pending one; the menu item then reads the codes
            // again.
            car.clearCodes().pending("P0420");
            shadowOf(activity).clickMenuItem(R.id.action_read_dtc);
            until("the codes", () -> !dtc.reading);
            // Clearing leaves the permanent code.
            assertEquals(List.of("P0133 | Powertrain - Fuel and air metering | History",
                    "P0420 | Powertrain - Auxiliary emission controls | Pending"), rows(list));
            assertEquals("Current: 0, History: 1", text(activity, R.id.dtc_string1));
            assertEquals(View.GONE, activity.findViewById(R.id.dtc_mil_lamp).getVisibility());
        }
    }

    @Test
    public void clearingCodesIsRefusedInDemoAndClearsBehindTheGate() throws Exception {
        Car car = Car.demo();
        try (Elm327Server elm = adapter(car)) {
            MainActivity activity = connected(elm);
            open(activity, 1);
            DtcFragment dtc = (DtcFragment) screen(activity);
            until("the codes", () -> !dtc.reading);
            shadowOf(activity).clickMenuItem(R.id.action_clear_dtc);
            // In demo mode Clear DTC gives a snackbar and opens no dialog under the
            // clear_dtc_dialog tag.
            until("the demo snackbar", () -> activity.getString(R.string.Clear_DTC_in_demo).equals(snackbar(activity)));
            assertEquals(null, activity.getFragmentManager().findFragmentByTag("clear_dtc_dialog"));
            // Behind the licence gate: what its licensed branch does.
            ClearDtcDialogFragment clear = new ClearDtcDialogFragment();
            clear.fragment = dtc;
            clear.show(activity.getFragmentManager(), "clear_dtc_dialog");
            ((AlertDialog) frameworkDialog(activity, "clear_dtc_dialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until("the re-read", () -> "Current: 0, History: 0".equals(text(activity, R.id.dtc_string1)));
            assertEquals(List.of(), rows(activity.findViewById(R.id.dtc_list)));
            assertEquals(List.of(), car.storedCodes());
        }
    }

    @Test
    public void readsFreezeFramesAndStepsThroughThem() throws Exception {
        try (Elm327Server elm = adapter(Car.demo())) {
            MainActivity activity = connected(elm);
            open(activity, 2);
            FreezeFrameFragment frames = (FreezeFrameFragment) screen(activity);
            until("frame 0", () -> !frames.reading);
            assertEquals("Freeze frame 000 - P0133", text(activity, R.id.freeze_frame));
            assertEquals("Powertrain - Fuel and air metering", text(activity, R.id.freeze_string1));
            List<String> rows = rows(activity.findViewById(R.id.freeze_list));
            assertTrue(rows.toString(), rows.contains("Engine speed | 750 rpm"));
            assertTrue(rows.toString(), rows.contains("Engine coolant temperature | 88 \u00b0C"));
            shadowOf(activity).clickMenuItem(R.id.action_next_freeze_frame);
            ListView list = activity.findViewById(R.id.freeze_list);
            // Scrolling during the read checks that the new frame still leaves the list empty.
            list.scrollListBy(60); // the user scrolls while frame 1 is read
            until("frame 1", () -> !frames.reading);
            assertEquals("Freeze frame 001", text(activity, R.id.freeze_frame));
            assertEquals(activity.getString(R.string.Empty_Freeze_Frame), text(activity, R.id.freeze_string1));
            assertEquals(List.of(), rows(activity.findViewById(R.id.freeze_list)));
            shadowOf(activity).clickMenuItem(R.id.action_previous_freeze_frame);
            until("frame 0", () -> !frames.reading);
            assertEquals("Freeze frame 000 - P0133", text(activity, R.id.freeze_frame));
            // Returning to frame 0 yields the same rows as the first read.
            assertEquals(rows, rows(activity.findViewById(R.id.freeze_list)));
            // Previous from frame 0 goes round to frame 255.
            shadowOf(activity).clickMenuItem(R.id.action_previous_freeze_frame);
            until("frame 255", () -> !frames.reading);
            assertEquals("Freeze frame 255", text(activity, R.id.freeze_frame));
        }
    }

    @Test
    public void ecuFinderListsTheAddressesThatAnswer() throws Exception {
        // The car answers on 0x01 and 0x33, and the search range 0x30 to 0x34 holds only 0x33.
        try (Elm327Server elm = adapter(Car.demo().kwpEcus(0x01, 0x33))) {
            MainActivity activity = start();
            connectWifi(activity, elm);
            open(activity, 9);
            EcuFinderFragment finder = (EcuFinderFragment) screen(activity);
            Spinner from = activity.findViewById(R.id.start_address_spinner);
            Spinner to = activity.findViewById(R.id.end_address_spinner);
            to.setSelection(0x34);
            from.setSelection(0x30);
            ((CheckBox) activity.findViewById(R.id.rate9600check)).setChecked(false);
            Button button = activity.findViewById(R.id.start_stop_button);
            button.performClick();
            assertEquals(activity.getString(R.string.Stop), button.getText().toString());
            until("the end of the search", () -> activity.getString(R.string.Start).equals(button.getText().toString()));
            assertEquals(activity.getString(R.string.ECU_FINDER), text(activity, R.id.ecu_finder));
            String rate = activity.getString(R.string.Rate) + " " + activity.getString(R.string.r10400) + ", "
                    + activity.getString(R.string.Protocol) + " ";
            String address = activity.getString(R.string.Address) + " 33 - Steering | " + rate;
            assertEquals(List.of(address + "ISO-14230 5 baud init", address + "ISO-14230 fast init", address + "ISO-9141"),
                    rows(activity.findViewById(R.id.ecu_finder_list)));
            // Stop: the full range is interrupted.
            from.setSelection(0);
            to.setSelection(0xFF);
            button.performClick();
            until("a try", () -> text(activity, R.id.ecu_finder).startsWith(activity.getString(R.string.Trying_address)));
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.Start), button.getText().toString());
            Thread scan = finder.scanThread;
            until("the search thread ends", () -> !scan.isAlive());
        }
    }

    /** Start, Next, the progress dialog, the result dialog and its Exit; returns the result dialog's mode. */
    private static int resetMemory(MainActivity activity, UtilityFragment utility) {
        // The first dialog's Next opens the progress dialog and then the result dialog; all three
        // use the tag dialog1000.
        activity.findViewById(R.id.startUtilityButton).performClick();
        android.app.DialogFragment first = frameworkDialog(activity, "dialog1000");
        assertTrue(first instanceof ClearMemoryDialog);
        first.getDialog().findViewById(R.id.next_button).performClick();
        assertTrue(utility.dialog instanceof ClearMemoryProgressDialog);
        until("the result", () -> utility.dialog instanceof ClearMemoryResultDialog);
        ClearMemoryResultDialog result = frameworkDialog(activity, "dialog1000");
        result.getDialog().findViewById(R.id.exit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After Exit the utility status is -1 and the result dialog is removed.
        assertEquals(-1, utility.status);
        assertFalse(result.isAdded());
        return result.mode;
    }

    @Test
    public void resetEcuMemoryIsListedAndEndsOkWithTheCarOnAndFailedWithItOff() throws Exception {
        Car car = Car.demo();
        try (Elm327Server elm = adapter(car)) {
            MainActivity activity = connected(elm);
            open(activity, 5);
            UtilityFragment utility = (UtilityFragment) screen(activity);
            Spinner spinner = activity.findViewById(R.id.selectUtilitySpinner);
            assertEquals(activity.getString(R.string.Reset_ECU_Memory), spinner.getSelectedItem().toString());
            assertTrue(spinner.isEnabled() && activity.findViewById(R.id.startUtilityButton).isEnabled());
            // Mode 1 when the car is on; after on(false) the same steps end with mode 0.
            assertEquals(1, resetMemory(activity, utility));
            car.on(false);
            assertEquals(0, resetMemory(activity, utility));
        }
    }

    @Test
    public void aFailedProbeMovesToTheNextProtocolRowAndAfterTheLastTheEcuDoesNotRespond() throws Exception {
        // The car starts off, so the first protocol row fails.
        Car car = Car.demo().on(false);
        try (Elm327Server elm = adapter(car)) {
            MainActivity activity = start();
            connectWifi(activity, elm);
            // One reply at a time, so the car comes on while row 1 is being set up.
            activity.findViewById(R.id.initECUButton).performClick();
            ConnectionStatusDialog dialog = ((SummaryFragment) screen(activity)).connectDialog;
            // The car is switched on once row 1 is reached, so row 1 links, as asserted just
            // below.
            untilStep("the second protocol row", () -> dialog.protocolIndex == 1);
            car.on(true);
            until("the ECU", () -> activity.ecuOffline && dialog.state == 0);
            assertEquals(1, dialog.protocolIndex);
            assertEquals("1ABCD23EF4G567890", text(activity, R.id.vehicle_info_value_0));
            // With the car off again every row fails; the status ends with ECU_not_respond, the
            // progress bar is hidden and the Summary fields reset.
            car.on(false);
            ConnectionStatusDialog again = tapConnect(activity);
            String notResponding = activity.getString(R.string.ECU_not_respond);
            until("the last row", () -> again.statusText.getText().toString().endsWith(notResponding));
            assertEquals(View.INVISIBLE, again.progressBar.getVisibility());
            assertFalse(activity.ecuOffline);
            assertEquals(activity.getString(R.string.Not_connected_to_ECU), text(activity, R.id.string1));
            assertEquals("", text(activity, R.id.vehicle_info_value_0));
            // Cancel removes the dialog and leaves the connect button enabled.
            again.cancelButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(again.isAdded());
            assertTrue(activity.findViewById(R.id.initECUButton).isEnabled());
        }
    }

    @Test
    public void ecuFinderKeepsAReplyThatComesBeforeItWaits() throws Exception {
        // A single ECU at 0x33, searched from 0x33 to 0x33 with ISO-9141 and 9600 unchecked, so
        // only a few tries run.
        try (Elm327Server elm = adapter(Car.demo().kwpEcus(0x33))) {
            MainActivity activity = start();
            connectWifi(activity, elm);
            open(activity, 9);
            EcuFinderFragment finder = (EcuFinderFragment) screen(activity);
            ((Spinner) activity.findViewById(R.id.start_address_spinner)).setSelection(0x33);
            ((Spinner) activity.findViewById(R.id.end_address_spinner)).setSelection(0x33);
            ((CheckBox) activity.findViewById(R.id.iso9141check)).setChecked(false);
            ((CheckBox) activity.findViewById(R.id.rate9600check)).setChecked(false);
            Button button = activity.findViewById(R.id.start_stop_button);
            // While the test holds the lock, a reply to a command already sent is delivered before
            // the search thread can wait for it.
            synchronized (EcuFinderFragment.LOCK) {
                button.performClick();
                Thread scan = finder.scanThread;
                until("the search thread blocks on the lock (and the reply to a sent command is in)", () -> {
                    // The thread must be BLOCKED on LOCK's monitor, and the app must be past
                    // pending command 9 or the finder must already hold a result, meaning the
                    // reply came in before the search thread could wait.
                    ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(scan.getId());
                    return info != null && info.getThreadState() == Thread.State.BLOCKED
                            && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(EcuFinderFragment.LOCK)
                            && (activity.pendingCommandId != 9 || finder.result != null);
                });
            }
            until("the end of the search", () -> activity.getString(R.string.Start).equals(button.getText().toString()));
            // Two rows show the early reply was kept, not lost.
            assertEquals(2, rows(activity.findViewById(R.id.ecu_finder_list)).size());
        }
    }

    @Test
    public void aLinkLostOnTheTroubleCodesPlaceholderIsRoutedToNoOtherScreen() throws Exception {
        // The server closes at the end of the try block while the trouble codes placeholder is
        // showing, which is what drops the link.
        MainActivity activity = start();
        try (Elm327Server elm = adapter(Car.demo())) {
            connectWifi(activity, elm);
            open(activity, 1);
            assertEquals(activity.getResources().getStringArray(R.array.actions)[1], text(activity, R.id.fragment_name));
        }
        until("the link loss", () -> activity.getString(R.string.Connection_lost).equals(snackbar(activity)));
        // After the loss the screen is still the DtcFragment; the loss is not passed to another
        // screen.
        assertTrue(screen(activity) instanceof DtcFragment);
    }
}
