/*
 * Drives the app's connection paths through Robolectric shadows and checks the link state, the
 * snackbar text, the saved preferences and the screen reset when a link drops. The paths are
 * classic Bluetooth, Bluetooth LE, USB serial and a saved Wi-Fi host and port, reached through the
 * connect menu's dialogs or from preferences saved before start. Each link ends at an Elm327
 * adapter running the demo car. For Bluetooth, serve runs that adapter on a daemon thread over a
 * shadow socket's streams; attachUsb joins it to UsbSerialProber's static input and output fields;
 * LeAdapter sits between the shadow GATT and the app's own callback. All tests share the
 * application's default SharedPreferences, which they write with commit() before start() so the
 * app finds the saved link as it starts.
 */
package com.valroza.toyota;

import static com.valroza.toyota.AppDriver.adapter;
import static com.valroza.toyota.AppDriver.open;
import static com.valroza.toyota.AppDriver.connectWifi;
import static com.valroza.toyota.AppDriver.dialog;
import static com.valroza.toyota.AppDriver.rows;
import static com.valroza.toyota.AppDriver.snackbar;
import static com.valroza.toyota.AppDriver.start;
import static com.valroza.toyota.AppDriver.tapRow;
import static com.valroza.toyota.AppDriver.text;
import static com.valroza.toyota.AppDriver.type;
import static com.valroza.toyota.AppDriver.until;
import static com.valroza.toyota.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.DialogFragment;
import app.ui.ScanFragment;
import app.ui.SummaryFragment;
import app.ui.UtilityFragment;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import elm327.Car;
import elm327.Elm327;
import elm327.Elm327Server;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;
import talretix.BluetoothSerial;

/**
 * The Bluetooth, Bluetooth LE and USB links, auto-connect at start and link loss (J5-J8). Robolectric's shadows
 * stand in for the radios; the ELM327 stand-in answers the bytes that cross them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    /**
     * The two runtime permissions the Bluetooth paths need. The first test asserts this exact
     * list, in this order, as the app's request; grantBluetooth grants both ahead of start so the
     * other tests skip that dialog.
     */
    private static final String[] BT_PERMISSIONS = {"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};
    /**
     * Address of the compatible adapter; the saved deviceaddress for a Bluetooth link is this
     * address, then ';' and the chosen mode, as everyBluetoothConnectionModeLinks asserts.
     */
    private static final String OBD_MAC = "00:11:22:33:44:55";

    @Test
    public void bluetoothLinksThroughPermissionEnableDeviceAndModeDialogs() throws Exception {
        MainActivity activity = start();
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        // The radio starts off, so after the permissions the flow must also pass through the
        // enable request before any device can be chosen.
        shadowOf(radio).setEnabled(false);
        // Bond order is kept by bond's LinkedHashSet, which is why the device rows are expected as
        // OBDII then Phone.
        bond(bt(OBD_MAC, "OBDII", 0x1F00, BluetoothDevice.DEVICE_TYPE_CLASSIC),
                bt("66:77:88:99:AA:BB", "Phone", 0x0200, BluetoothDevice.DEVICE_TYPE_DUAL));

        shadowOf(activity).clickMenuItem(R.id.action_connect);
        // Row 0 of the connection select dialog leads to the Bluetooth path here; the USB test
        // taps row 2.
        tapRow(dialog(activity, "Connection select dialog"), R.id.deviceList, 0);
        // With neither permission granted, tapping the row makes the app request both, and the
        // request is read back from the shadow activity.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(BT_PERMISSIONS), Arrays.asList(request.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(BT_PERMISSIONS);
        // Grant results of 0 are PackageManager.PERMISSION_GRANTED, one for each requested
        // permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
        // Because the radio is still off, the app next starts the system enable request for a
        // result.
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The shadow radio is switched on before the OK result is delivered, so the app finds it
        // enabled when it goes on to the device dialog.
        shadowOf(radio).setEnabled(true);
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);

        DialogFragment devices = dialog(activity, "Device select dialog");
        assertEquals(List.of("OBDII", "Phone"), rows(devices, R.id.primaryText));
        tapRow(devices, R.id.deviceList, 0);
        // Mode row 0 is covered only here; everyBluetoothConnectionModeLinks walks rows 1 to 3.
        tapRow(dialog(activity, "Bluetooth connection mode select dialog"), R.id.deviceList, 0);
        until("the link", () -> activity.connectionState == 4);
        assertEquals(activity.getString(R.string.Connected_to) + " OBDII", snackbar(activity));
        // The cast holds on this path because the app's Bluetooth backend is a BluetoothSerial;
        // its connected thread owns the shadow socket the app opened.
        BluetoothSocket socket = ((BluetoothSerial) activity.connectionManager.backend).connectedThread.socket;
        ShadowBluetoothSocket pipes = shadowOf(socket);
        // The sink receives what the app writes and the feeder supplies what the app reads, so
        // serve reads commands from the first and answers into the second.
        serve(pipes.getOutputStreamSink(), pipes.getInputStreamFeeder());

        assertEcuConnects(activity);
        // Closing the feeder ends the app's input stream, which is expected to take
        // connectionState to 1 with the Connection_lost snackbar.
        pipes.getInputStreamFeeder().close();
        until("the loss when the adapter ends the stream", () -> activity.connectionState == 1);
        assertEquals(activity.getString(R.string.Connection_lost), snackbar(activity));
    }

    @Test
    public void bluetoothLeLinksThroughGattAndWritesInMtuChunks() {
        // Granted before start, so the device dialog opens without a permission request.
        grantBluetooth();
        MainActivity activity = start();
        // DEVICE_TYPE_LE is what makes the device dialog tag this row with the ble string asserted
        // just below.
        BluetoothDevice le = bt(OBD_MAC, "OBDII BLE", 0x1F00, BluetoothDevice.DEVICE_TYPE_LE);
        bond(le);
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        tapRow(dialog(activity, "Connection select dialog"), R.id.deviceList, 0);
        DialogFragment devices = dialog(activity, "Device select dialog");
        assertEquals(List.of(activity.getString(R.string.ble)), rows(devices, R.id.tagText));
        tapRow(devices, R.id.deviceList, 0);
        // Built only after the row is tapped, because the app's connect creates the BluetoothGatt
        // that last(le) returns. The constructor replaces the app's callback with the relay and
        // then announces the connection.
        LeAdapter adapter = new LeAdapter(last(le));
        until("the link", () -> activity.connectionState == 4);
        assertEquals(activity.getString(R.string.Connected_to) + " OBDII BLE", snackbar(activity));

        // Screen index 8 is the one that holds the console views used below: the out field, the
        // send button and the receiver list.
        open(activity, 8);
        // The command is 20 characters long; the asserted chunk sizes of 20 and 1 show the app
        // sends one more byte, split at the 20-byte payload that an MTU of 23 allows.
        String command = "01 0C 0D 05 0F 10 11";
        EditText edit = activity.findViewById(R.id.editTextOut);
        edit.setText(command);
        activity.findViewById(R.id.console_send_button).performClick();
        ListView console = activity.findViewById(R.id.receiver);
        until("the reply", () -> console.getCount() >= 3);
        // A fresh Elm327 with the same demo car computes the expected reply, so the answer is not
        // written into the test. Carriage returns become newlines and trim drops the outer ones,
        // matching how the console shows it.
        String reply = new Elm327(Car.demo()).respond(command);
        assertEquals(activity.getString(R.string.Received) + "\n" + reply.replace('\r', '\n').trim(), console.getItemAtPosition(1));
        // Each entry is the length of one characteristic write, in order: here one full 20-byte
        // chunk and then the last byte.
        assertEquals(List.of(20, 1), adapter.written);
        // More than one notification shows the replies reached the app in several 20-byte or
        // shorter pieces.
        assertTrue(adapter.notifications > 1);
    }

    @Test
    public void usbLinksThroughTheDeviceDialogAtTheChosenRate() {
        // Attached before start so the USB dialog lists it. The ids 0x0403 and 0x6001 are saved in
        // decimal as 1027 and 24577, as the preference assertion below shows.
        attachUsb("/dev/bus/usb/001/002", 0x0403, 0x6001);
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        // Row 2 of the connection select dialog is the USB path.
        tapRow(dialog(activity, "Connection select dialog"), R.id.deviceList, 2);
        DialogFragment usb = dialog(activity, "USB device select dialog");
        assertEquals(List.of("FTDI FT232R"), rows(usb, R.id.primaryText));
        assertEquals(List.of("VID: 0403, PID: 6001"), rows(usb, R.id.secondaryText));
        // The preset button sets the rate field to 115200 before the device row is tapped, and
        // that rate is stored with the link.
        view(usb, R.id.button115200).performClick();
        tapRow(usb, R.id.deviceList, 0);
        until("the link", () -> activity.connectionState == 4);
        assertEquals(activity.getString(R.string.Connected_to) + " FTDI FT232R", snackbar(activity));
        // Saved as vendor;product;rate in decimal: 0x0403 gives 1027 and 0x6001 gives 24577.
        assertEquals("1027;24577;115200", prefs().getString("deviceaddress", null));
        assertEcuConnects(activity);
    }

    @Test
    public void autoConnectsToTheSavedLinkAndItsEcuAndResetsTheScreenWhenItDrops() throws Exception {
        // try-with-resources closes the server at the end even when an assertion fails.
        try (Elm327Server elm = adapter(Car.demo())) {
            // Mode 2 with a host;port address together with autoconnectonstart; commit() writes
            // synchronously, so start() finds all three values.
            prefs().edit().putInt("connectionmode", 2).putString("deviceaddress", "127.0.0.1;" + elm.getPort())
                    .putBoolean("autoconnectonstart", true).commit();
            MainActivity activity = start();
            // Both the link and the ECU must come up without a tap; these tests expect ecuOffline
            // to be true once the ECU is connected.
            until("the link and the ECU", () -> activity.connectionState == 4 && activity.ecuOffline);
            assertEquals(activity.getString(R.string.Connected_to_ECU), text(activity, R.id.string1));
            // Closing the server drops the link from the adapter's side.
            elm.close();
            until("the loss", () -> activity.connectionState == 1);
            assertEquals(activity.getString(R.string.Connection_lost), snackbar(activity));
            // After the loss the ECU flag, the Summary status text and the menu item title all
            // return to their unconnected values.
            assertFalse(activity.ecuOffline);
            assertEquals(activity.getString(R.string.Not_connected_to_ECU), text(activity, R.id.string1));
            SummaryFragment summary = (SummaryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(activity.getString(R.string.action_connect), summary.menu.findItem(R.id.action_connect).getTitle());
        }
    }

    /**
     * A start with the saved adapter off, its host name unknown or its Bluetooth mode unknown ends, after its tries,
     * with the link lost, no Wi-Fi network request left and the app running.
     */
    @Test
    public void aStartWithTheSavedAdapterOffEndsWithTheLinkLost() throws Exception {
        grantBluetooth();
        int port;
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so a connection to it is refused.
        try (ServerSocket off = new ServerSocket(0)) {
            port = off.getLocalPort();
        }
        // Three failing saved links: a closed local port, a host under the reserved .invalid name
        // that never resolves, and the Bluetooth address with mode 4, outside the modes 1 to 3
        // that link elsewhere.
        for (String saved : new String[] {"127.0.0.1;" + port, "obd.invalid;" + port, OBD_MAC + ";4"}) {
            // The Bluetooth case is saved as mode 1 and both host;port cases as mode 2.
            prefs().edit().putInt("connectionmode", saved.startsWith(OBD_MAC) ? 1 : 2).putString("deviceaddress", saved).commit();
            MainActivity activity = start();
            until("the loss from " + saved, () -> activity.connectionState == 1);
            assertEquals(activity.getString(R.string.Connection_lost), snackbar(activity));
            assertFalse(activity.isFinishing());
            // No network callback is left registered with the connectivity shadow once the
            // attempts have ended.
            assertTrue(shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        }
    }

    /** A lost link resets the screen showing and stops its worker, whichever screen was shown before it. */
    @Test
    public void aLostLinkResetsTheScreenShowing() throws Exception {
        MainActivity activity = start();
        try (Elm327Server elm = adapter(Car.demo())) {
            connectWifi(activity, elm);
            // Screen index 4 is Graphs; its worker runs only while linked, so it must be non-null
            // before the loss and null after it.
            ScanFragment graphs = (ScanFragment) open(activity, 4);
            assertNotNull(graphs.worker);
            elm.close();
            until("the loss on Graphs", () -> activity.connectionState == 1);
            assertNull(graphs.worker);
        }
        // A second server is opened and the same activity links again, to show the reset also
        // applies on Utilities (screen 5).
        try (Elm327Server elm = adapter(Car.demo())) {
            connectWifi(activity, elm);
            assertTrue(open(activity, 5) instanceof UtilityFragment);
            elm.close();
            until("the loss on Utilities", () -> activity.connectionState == 1);
            assertEquals(activity.getString(R.string.Connection_lost), snackbar(activity));
        }
    }

    /** A failed attempt is tried again until three have failed; only then is the link reported lost. */
    @Test
    public void aFailingLinkIsTriedThreeTimes() {
        grantBluetooth();
        BluetoothDevice le = bt(OBD_MAC, "OBDII BLE", 0x1F00, BluetoothDevice.DEVICE_TYPE_LE);
        // The device is not bonded; only mode 1 and the bare address are saved, and start alone
        // leads to the first GATT attempt.
        prefs().edit().putInt("connectionmode", 1).putString("deviceaddress", OBD_MAC).commit();
        MainActivity activity = start();
        for (int attempt = 1; attempt <= 3; attempt++) {
            // Each attempt creates a new BluetoothGatt, so the count of GATTs equals the attempt
            // number, while connectionState stays 0.
            assertEquals(attempt, shadowOf(le).getBluetoothGatts().size());
            assertEquals(0, activity.connectionState);
            BluetoothGatt gatt = last(le);
            // Failing status 133 with STATE_DISCONNECTED is sent through the app's own callback to
            // end this attempt.
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
            // Idling the main looper lets the app's handling of the failure, including starting
            // the next try, run before the loop checks again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Still three after the third failure: no fourth attempt is made, and only now is the
        // state 1 with the loss snackbar.
        assertEquals(3, shadowOf(le).getBluetoothGatts().size());
        assertEquals(1, activity.connectionState);
        assertEquals(activity.getString(R.string.Connection_lost), snackbar(activity));
    }

    /** Each connection mode but the first (which the link test takes) opens its own kind of socket and links. */
    @Test
    public void everyBluetoothConnectionModeLinks() {
        grantBluetooth();
        bond(bt(OBD_MAC, "OBDII", 0x1F00, BluetoothDevice.DEVICE_TYPE_CLASSIC));
        MainActivity activity = start();
        // The mode row tapped is the mode number, and the saved address ends with it, for example
        // "00:11:22:33:44:55;2" for mode 2.
        for (int mode = 1; mode <= 3; mode++) {
            shadowOf(activity).clickMenuItem(R.id.action_connect);
            tapRow(dialog(activity, "Connection select dialog"), R.id.deviceList, 0);
            tapRow(dialog(activity, "Device select dialog"), R.id.deviceList, 0);
            tapRow(dialog(activity, "Bluetooth connection mode select dialog"), R.id.deviceList, mode);
            // connectedThread is checked as well because connectionState may still be 4 from the
            // previous mode's link when the next one starts.
            until("the link in mode " + mode, () -> activity.connectionState == 4
                    && ((BluetoothSerial) activity.connectionManager.backend).connectedThread != null);
            assertEquals(OBD_MAC + ";" + mode, prefs().getString("deviceaddress", null));
        }
    }

    @Test
    public void deviceDialogOffersTheCompatibleFilterOnlyWithCompatibleAdapters() {
        grantBluetooth();
        BluetoothDevice phone = bt("66:77:88:99:AA:BB", "Phone", 0x0200, BluetoothDevice.DEVICE_TYPE_DUAL);
        bond(phone);
        MainActivity activity = start();
        // connectByType("BT") opens the device dialog directly, without the menu or the connection
        // select dialog.
        activity.connectByType("BT");
        DialogFragment devices = dialog(activity, "Device select dialog");
        CheckBox compatible = view(devices, R.id.checkBoxCompatibleDevicesOnly);
        // With only the phone bonded the compatible-only box is disabled and the phone is still
        // listed.
        assertFalse(compatible.isEnabled());
        assertEquals(List.of("Phone"), rows(devices, R.id.primaryText));
        // Dismissing and idling removes this dialog so the next lookup by the same tag finds the
        // new one.
        devices.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        bond(bt(OBD_MAC, "OBDII", 0x1F00, BluetoothDevice.DEVICE_TYPE_CLASSIC), phone);
        activity.connectByType("BT");
        devices = dialog(activity, "Device select dialog");
        compatible = view(devices, R.id.checkBoxCompatibleDevicesOnly);
        assertTrue(compatible.isEnabled());
        // Checking the box leaves only the compatible adapter; unchecking restores both rows in
        // bond order.
        compatible.setChecked(true);
        assertEquals(List.of("OBDII"), rows(devices, R.id.primaryText));
        compatible.setChecked(false);
        assertEquals(List.of("OBDII", "Phone"), rows(devices, R.id.primaryText));
    }

    @Test
    public void scanListsFoundLeDevicesOnceAndStopsByButtonOrAfterFifteenSeconds() {
        grantBluetooth();
        // Fine location is granted and both location providers are then switched off; the scan is
        // still expected to start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        bond(bt(OBD_MAC, "OBDII", 0x1F00, BluetoothDevice.DEVICE_TYPE_CLASSIC));
        MainActivity activity = start();
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        activity.connectByType("BT");
        DialogFragment devices = dialog(activity, "Device select dialog");

        // Start scan starts discovery on the radio and hides its own button.
        view(devices, R.id.buttonStartScan).performClick();
        assertTrue(radio.isDiscovering());
        assertEquals(View.GONE, view(devices, R.id.buttonStartScan).getVisibility());
        // Of the three found broadcasts only the 02:02:02:02:02:02 device is listed, once under
        // the unnamed label, even though it arrives twice.
        found(activity, bt("01:01:01:01:01:01", "Headset", 0x0400, BluetoothDevice.DEVICE_TYPE_CLASSIC));
        found(activity, bt("02:02:02:02:02:02", null, 0x1F00, BluetoothDevice.DEVICE_TYPE_LE));
        found(activity, bt("02:02:02:02:02:02", null, 0x1F00, BluetoothDevice.DEVICE_TYPE_LE));
        assertEquals(List.of(activity.getString(R.string.unnamed)), rows(devices, R.id.primaryText));

        view(devices, R.id.buttonStopScan).performClick();
        assertFalse(radio.isDiscovering());
        assertEquals(View.VISIBLE, view(devices, R.id.buttonStartScan).getVisibility());
        assertEquals(View.GONE, view(devices, R.id.buttonStopScan).getVisibility());
        // Back returns the dialog from the scan results to the bonded list.
        view(devices, R.id.buttonBack).performClick();
        assertEquals(List.of("OBDII"), rows(devices, R.id.primaryText));

        view(devices, R.id.buttonStartScan).performClick();
        assertTrue(radio.isDiscovering());
        // Advancing the main looper by 15 seconds runs the scan's timeout, which stops discovery
        // and shows Start scan again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(radio.isDiscovering());
        assertEquals(View.VISIBLE, view(devices, R.id.buttonStartScan).getVisibility());
    }

    /** The rate field: presets, the clamp at 1 000 000, 38400 for an empty or zero field, and at least 9600 on connect. */
    @Test
    public void usbRateFieldKeepsItsRulesAndAnUnknownChipConnectsUnderItsIds() {
        // Product 0x1234 gets no name in the dialog, so its row shows the unknown string and the
        // link is named by its ids, as the notice below shows.
        attachUsb("/dev/bus/usb/001/003", 0x0403, 0x1234);
        MainActivity activity = start();
        activity.connectByType("USB");
        DialogFragment usb = dialog(activity, "USB device select dialog");
        assertEquals(List.of(activity.getString(R.string.unknown)), rows(usb, R.id.primaryText));
        EditText rate = view(usb, R.id.editTextRate);
        assertEquals("38400", rate.getText().toString());
        view(usb, R.id.button115200).performClick();
        assertEquals("115200", rate.getText().toString());
        // 2000000 is clamped to the 1000000 maximum as it is typed.
        type(usb, R.id.editTextRate, "2000000");
        assertEquals("1000000", rate.getText().toString());
        type(usb, R.id.editTextRate, "");
        // An empty field is restored to 38400 when focus leaves it.
        rate.getOnFocusChangeListener().onFocusChange(rate, false);
        assertEquals("38400", rate.getText().toString());
        type(usb, R.id.editTextRate, "0");
        // A zero is also restored to 38400, here on the Done action.
        rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("38400", rate.getText().toString());

        type(usb, R.id.editTextRate, "4800");
        // A rate below 9600 is raised to 9600 when the device row is tapped, and that rate is
        // saved.
        tapRow(usb, R.id.deviceList, 0);
        assertEquals("9600", rate.getText().toString());
        until("the link", () -> activity.connectionState == 4);
        String linked = activity.getString(R.string.Connected_to) + " /usb/ven_0403&dev_1234";
        until("its notice", () -> linked.equals(snackbar(activity)));
        // 0x0403 is 1027 and 0x1234 is 4660 in the saved vendor;product;rate.
        assertEquals("1027;4660;9600", prefs().getString("deviceaddress", null));
    }

    /** After auto-connect at start, the USB permission answer reconnects to the saved link, or says it was refused. */
    @Test
    public void usbPermissionAnswerAfterAutoConnectUsesTheSavedLink() {
        attachUsb("/dev/bus/usb/001/002", 0x0403, 0x6001);
        // Mode 3 with a vendor;product;rate address links to the attached USB device at start.
        prefs().edit().putInt("connectionmode", 3).putString("deviceaddress", "1027;24577;38400").commit();
        MainActivity activity = start();
        until("the link", () -> activity.connectionState == 4);

        // The broadcast is limited to the app's package; a false permission extra is expected to
        // bring the refusal snackbar.
        activity.sendBroadcast(new Intent("com.valroza.toyota.GRANT_USB").setPackage(activity.getPackageName()).putExtra("permission", false));
        until("the refusal", () -> activity.getString(R.string.usb_permission_is_not_granted).equals(snackbar(activity)));
        // A true answer reconnects to the saved link, and neither the saved mode nor the saved
        // address is changed by it.
        activity.sendBroadcast(new Intent("com.valroza.toyota.GRANT_USB").setPackage(activity.getPackageName()).putExtra("permission", true));
        until("the new link", () -> (activity.getString(R.string.Connected_to) + " FTDI FT232R").equals(snackbar(activity)));
        assertEquals(3, prefs().getInt("connectionmode", -1));
        assertEquals("1027;24577;38400", prefs().getString("deviceaddress", null));
    }

    // ---- helpers ----

    private static SharedPreferences prefs() {
        // The application's default preferences, the same store the tests assert the app writes
        // its mode and address to.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Connects the ECU from the Summary screen; the adapter's replies fill the screen. */
    private static void assertEcuConnects(MainActivity activity) {
        // The ECU connect button sits on the Summary screen, so the activity must be showing
        // Summary when this is called.
        activity.findViewById(R.id.initECUButton).performClick();
        until("the ECU", () -> activity.ecuOffline);
        assertEquals(activity.getString(R.string.Connected_to_ECU), text(activity, R.id.string1));
    }

    private static void grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BT_PERMISSIONS);
        // Enables the default adapter's shadow so the Bluetooth paths skip the enable request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static BluetoothDevice bt(String mac, String name, int deviceClass, int type) {
        // getRemoteDevice returns the device for this address, and its shadow takes the name, type
        // and class the dialogs filter and label by.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    private static void bond(BluetoothDevice... devices) {
        // LinkedHashSet keeps the argument order, which tests rely on for the order of the device
        // rows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
    }

    private static void found(Activity activity, BluetoothDevice device) {
        // Idling after the ACTION_FOUND broadcast lets the app's receiver update the dialog before
        // the next assertion.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BluetoothGatt last(BluetoothDevice device) {
        // The newest GATT belongs to the latest connect attempt; an empty list throws.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** Attaches a USB serial chip with the app's permission and joins its port to an ELM327 adapter. */
    private static void attachUsb(String name, int vendorId, int productId) {
        // Built with no configurations; the serial reader answers "1".
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "ELM327", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // The second argument grants the app's permission for the device, so the USB dialog can
        // open it without asking.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        try {
            // Two pipes: bytes the app writes to UsbSerialProber.output come out of fromApp for
            // the adapter, and the adapter's replies into toApp are read by the app from
            // UsbSerialProber.input. These fields are static, so a later attach replaces an
            // earlier device's streams.
            PipedInputStream fromApp = new PipedInputStream();
            UsbSerialProber.output = new PipedOutputStream(fromApp);
            PipedOutputStream toApp = new PipedOutputStream();
            UsbSerialProber.input = new PipedInputStream(toApp);
            serve(fromApp, toApp);
        } catch (IOException e) {
            // A pipe setup failure fails the test at once.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs an ELM327 adapter with the demo car on a daemon thread, reading the app's bytes from {@code in} and
     * writing its replies to {@code out}. A pipe's reader sleeps up to a second when its writer does not flush,
     * as the app's Bluetooth writes do not: the adapter polls its input instead.
     */
    private static void serve(InputStream in, OutputStream out) {
        // The array read waits for available() to be above zero by sleeping 2 ms at a time, so the
        // adapter sees bytes as soon as they are in the pipe rather than after the pipe's own
        // wait.
        InputStream polled = new FilterInputStream(in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (in.available() == 0) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return in.read(b, off, len);
            }
        };
        // The adapter serves until its streams fail; an IOException when the app side closes ends
        // the thread quietly.
        Thread t = new Thread(() -> {
            try {
                new Elm327(Car.demo()).serve(polled, out);
            } catch (IOException ignored) {
                // the app went away
            }
        }, "elm327-link");
        // A daemon thread cannot keep the test JVM alive while the adapter is blocked on a read.
        t.setDaemon(true);
        t.start();
    }

    /**
     * The radio side of an LE adapter with service fff0: relays the GATT stack's calls to the app's callback,
     * grants an MTU of 23 (20 bytes a write), passes each chunk written to fff2 on to the ELM327 adapter and
     * notifies its replies on fff1 in 20-byte pieces.
     */
    private static final class LeAdapter extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        /**
         * The app's own callback, captured before the constructor installs the relay in its place.
         */
        final BluetoothGattCallback app;
        /**
         * Notify characteristic fff1 carries the adapter's replies to the app; tx, fff2, receives
         * the app's writes.
         */
        final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(uuid("fff1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(uuid("fff2"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        /**
         * Copy-on-write, so the test can read the list while write callbacks append to it.
         */
        final List<Integer> written = new CopyOnWriteArrayList<>();
        /**
         * Volatile, since the adapter thread counts the pieces and the test thread reads the
         * count.
         */
        volatile int notifications;
        /**
         * Feeds the Elm327 adapter's input through the PipedInputStream that serve reads.
         */
        final PipedOutputStream toElm = new PipedOutputStream();

        /**
         * The order matters: the service and its notify permission are registered, and the relay
         * is installed, before notifyConnection, so discovery already finds fff0 and every later
         * callback passes through this object.
         */
        LeAdapter(BluetoothGatt gatt) {
            this.gatt = gatt;
            this.app = shadowOf(gatt).getGattCallback();
            BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // 2902 is the client characteristic configuration descriptor, which the app writes to
            // enable notifications on fff1.
            rx.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(rx);
            service.addCharacteristic(tx);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(rx);
            shadowOf(gatt).setGattCallback(this);
            try {
                // The adapter's output is split into notifications of at most 20 bytes; a 45-byte
                // reply goes out as 20, 20 and 5.
                serve(new PipedInputStream(toElm), new OutputStream() {
                    @Override
                    public void write(int b) {
                        // A single byte is sent as a one-byte array, so it also becomes one
                        // notification.
                        write(new byte[] {(byte) b}, 0, 1);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                        for (int i = off; i < off + len; i += 20) {
                            rx.setValue(Arrays.copyOfRange(b, i, Math.min(i + 20, off + len)));
                            notifications++;
                            app.onCharacteristicChanged(gatt, rx);
                        }
                    }
                });
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
        }

        private static UUID uuid(String shortId) {
            // Expands a 16-bit id into the Bluetooth base UUID, for example fff0 into
            // 0000fff0-0000-1000-8000-00805f9b34fb.
            return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // Reports an MTU of 23 whatever was asked for; less the 3-byte ATT header, that leaves
            // the 20-byte writes the LE test asserts.
            app.onMtuChanged(g, 23, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Records the chunk's length, passes its bytes on to the adapter and only then reports
            // the write to the app.
            byte[] chunk = characteristic.getValue();
            written.add(chunk.length);
            try {
                toElm.write(chunk);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
