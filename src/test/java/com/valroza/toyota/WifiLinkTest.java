/*
 * Drives MainActivity under Robolectric through the AppDriver helpers, against an Elm327Server
 * serving the demo car. One test links over Wi-Fi through the app's dialogs, checks the snackbar
 * and the Summary menu, then sends console commands while the link's writer is blocked and after
 * Bluetooth is chosen. The other types into the network address dialog and checks which text each
 * field keeps.
 */
package com.valroza.toyota;

import static com.valroza.toyota.AppDriver.adapter;
import static com.valroza.toyota.AppDriver.connectWifi;
import static com.valroza.toyota.AppDriver.dialog;
import static com.valroza.toyota.AppDriver.open;
import static com.valroza.toyota.AppDriver.snackbar;
import static com.valroza.toyota.AppDriver.start;
import static com.valroza.toyota.AppDriver.type;
import static com.valroza.toyota.AppDriver.until;
import static com.valroza.toyota.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.DialogFragment;
import app.ui.SummaryFragment;
import elm327.Car;
import elm327.Elm327Server;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import talretix.ConnectionManager;

@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {
    @Test
    public void linksThroughTheDialogsAndOffersDisconnect() throws Exception {
        try (Elm327Server elm = adapter(Car.demo())) {
            MainActivity activity = start();
            connectWifi(activity, elm);
            // The expected text is the Connected_to string followed by a space and the literal
            // "<unknown ssid>".
            assertEquals(activity.getString(R.string.Connected_to) + " <unknown ssid>", snackbar(activity));
            SummaryFragment summary = (SummaryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(activity.getString(R.string.Disconnect), summary.menu.findItem(R.id.action_connect).getTitle());

            // Two commands sent before the writer takes the first (its lock held till then) are both answered.
            ListView console = open(activity, 8).requireView().findViewById(R.id.receiver);
            // The cast only holds while the Wi-Fi backend is a ConnectionManager, and the block
            // stays short so the writer is released right after both sends.
            synchronized (((ConnectionManager) activity.connectionManager.backend).readThread.writer.lock) {
                activity.sendCommand("ATI", 8);
                activity.sendCommand("ATI", 8);
            }
            until("both replies", () -> console.getCount() == 4);
            // A command sent as Bluetooth is chosen, before the Wi-Fi link's end is handled, goes nowhere.
            shadowOf(activity.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
            activity.connectByType("BT");
            activity.sendCommand("ATI", 8);
            until("the end of the link", () -> activity.connectionState == 1);
        }
    }

    @Test
    public void addressDialogRestoresABadAddressAndRefusesAPortOverTheLimit() {
        MainActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        activity.connectByType("WIFI");
        DialogFragment address = dialog(activity, "Network address select dialog");
        type(address, R.id.ipAddressEdit, "192.168.000.010");
        assertEquals("192.168.0.10", ((EditText) view(address, R.id.ipAddressEdit)).getText().toString());
        // An address with only three parts is refused, and the field goes back to the last address
        // it accepted.
        type(address, R.id.ipAddressEdit, "10.0.0");
        assertEquals("192.168.0.10", ((EditText) view(address, R.id.ipAddressEdit)).getText().toString());
        type(address, R.id.portEdit, "65535");
        assertEquals("65535", ((EditText) view(address, R.id.portEdit)).getText().toString());
        // One over the 65535 limit leaves "0" in the port field, not the previous "65535".
        type(address, R.id.portEdit, "65536");
        assertEquals("0", ((EditText) view(address, R.id.portEdit)).getText().toString());
    }
}
