/*
 * Turns the messages that the connection layer and the account/license layer post to the main
 * screen into UI changes on the activity and on whichever fragment currently fills R.id.container.
 * Each message is dispatched on its what code: 2 carries an adapter response, 1 a connection-state
 * change in arg1, 57 an account or license result in arg1, and 4, 6 and 11 a device name, a menu
 * update and a snackbar text. Responses go only to the screen whose id matches both
 * activity.lastCommandId and activity.pendingCommandId. While the summary screen's connect dialog
 * is open, each response advances its state machine one step; each step sends the next command,
 * and the next response continues from the new state. On connection loss, the worker threads of
 * the visible screen are interrupted and its controls are reset.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valroza.toyota.ECU;
import com.valroza.toyota.LineChart;
import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;

import java.util.ArrayList;

/**
 * A Handler bound to a caller-chosen Looper. Every method here reads or writes activity fields and
 * fragment views, so it depends on all messages being handled on the thread that owns those views.
 */
public final class ConnectionHandler extends Handler {

    /**
     * The one activity whose fields (lastCommandId, pendingCommandId, connectionState,
     * pendingAddress, the license fields) this handler reads and updates as messages arrive.
     */
    public final MainActivity activity;

    public ConnectionHandler(Looper looper, MainActivity mainActivity) {

        // Binding to the given looper fixes the thread that handleMessage runs on; because views
        // are touched there, the looper passed in needs to be the main looper.
        super(looper);
        activity = mainActivity;
    }

    @Override
    public final void handleMessage(Message message) {

        AlertDialog.Builder dialog;

        // Each branch casts the fragment in R.id.container to the type that goes with
        // activity.lastCommandId, so lastCommandId must describe the screen that is actually
        // shown, or the cast throws ClassCastException.
        switch (message.what) {
            // A text sent in the "toast" extra is shown as a snackbar with duration argument 0.
            case 11:
                activity.showSnackbar(message.getData().getString("toast"), 0);
                break;

            // The stored name is later added to the "connected" snackbar that arg1 3 of what 1
            // shows.
            case 4:
                activity.pendingAddress = message.getData().getString("device_name");
                break;

            // Acts only while the summary screen is active (lastCommandId 0).
            case 6: {
                if (activity.lastCommandId == 0) {
                    SummaryFragment summaryFragment = (SummaryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                    if (summaryFragment != null) {
                        MenuItem menuItem = summaryFragment.menu.findItem(R.id.action_connect);

                        // The connect action is made visible only when the device has a default
                        // Bluetooth adapter; otherwise the item keeps the visibility it had.
                        if (menuItem != null && BluetoothAdapter.getDefaultAdapter() != null) {
                            menuItem.setVisible(true);
                        }
                    }
                }
                break;
            }

            // Adapter response. The text comes from message.obj, so a message with a null obj
            // throws NullPointerException at toString.
            case 2: {
                String response = message.obj.toString();
                int commandId = activity.lastCommandId;

                // Responses are only delivered to the screen that sent the request
                if (commandId == activity.pendingCommandId) {
                    // Each screen id has its own delivery method; id 0 is consumed only while the
                    // connect dialog exists, and any id above 9 is dropped.
                    switch (commandId) {
                        case 0: {
                            SummaryFragment summaryFragment = (SummaryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                            if (summaryFragment != null && summaryFragment.connectDialog != null) {
                                onConnectDialogResponse(summaryFragment.connectDialog, response);
                            }
                            break;
                        }

                        case 1: {
                            DtcFragment dtcFragment = (DtcFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                            // If the DTC screen is missing, the response is dropped and any thread
                            // waiting on DtcFragment.lock keeps waiting.
                            if (dtcFragment != null) {
                                // The response must be stored before notify, so the thread woken
                                // on lock finds it already set.
                                dtcFragment.response = response;
                                Object lock = DtcFragment.lock;

                                synchronized (lock) {
                                    // notify wakes at most one thread waiting on the lock; if none
                                    // is waiting at that moment, the wake-up is lost, and the
                                    // stored response is the only trace.
                                    lock.notify();
                                }
                            }
                            break;
                        }

                        case 2: {
                            FreezeFrameFragment ffFragment = (FreezeFrameFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                            if (ffFragment != null) {
                                ffFragment.notifyResponse(response);
                            }
                            break;
                        }

                        case 3: {
                            SensorsFragment sensorsFragment = (SensorsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                            if (sensorsFragment != null) {
                                sensorsFragment.notifyResponse(response);
                            }
                            break;
                        }

                        case 4: {
                            ScanFragment scanFragment = (ScanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                            if (scanFragment != null) {
                                scanFragment.setResponse(response);
                            }
                            break;
                        }

                        case 5: {
                            UtilityFragment uFragment = (UtilityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                            if (uFragment != null) {
                                uFragment.setResponse(response);
                            }
                            break;
                        }

                        case 6: {
                            ScanController readinessFragment = (ScanController) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                            if (readinessFragment != null) {
                                readinessFragment.postMessage(response);
                            }
                            break;
                        }

                        case 7:
                            // The dashboard receives responses only while ecu.getDashboardMode()
                            // is not -1; otherwise they are discarded.
                            if (activity.ecu.getDashboardMode() != -1) {
                                EfiDashboardFragment dashboardFragment = (EfiDashboardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                                if (dashboardFragment != null) {
                                    dashboardFragment.submitCommand(response);
                                }
                            }
                            break;

                        case 8: {
                            ConsoleFragment terminalFragment = (ConsoleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                            if (terminalFragment != null) {
                                terminalFragment.onDataReceived(response);
                            }
                            break;
                        }

                        case 9: {
                            EcuFinderFragment finderFragment = (EcuFinderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                            if (finderFragment != null) {
                                finderFragment.setResult(response);
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
                break;
            }

            // Connection-state change, with the new state in arg1.
            case 1:

                switch (message.arg1) {
                    // arg1 3: the link is up. The snackbar names the device from the earlier what
                    // 4 message, or shows "null" if none arrived.
                    case 3:
                        activity.showSnackbar(activity.getString(R.string.Connected_to) + " "
                                + activity.pendingAddress, 0);
                        // Marks the activity as connected; the loss branch below sets it back to
                        // 1.
                        activity.connectionState = 4;

                        if (activity.lastCommandId == 0) {

                            SummaryFragment summaryFragment = (SummaryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                            if (summaryFragment != null) {
                                // Here the menu may not exist yet, so a null menu leaves the item
                                // unchanged instead of throwing.
                                MenuItem menuItem = summaryFragment.menu == null ? null : summaryFragment.menu.findItem(R.id.action_connect);

                                if (menuItem != null) {
                                    menuItem.setTitle(summaryFragment.getActivity()
                                            .getString(R.string.Disconnect));
                                    menuItem.setIcon(summaryFragment.getActivity().getResources()
                                            .getDrawable(R.drawable.baseline_power_24));
                                }

                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(summaryFragment.getActivity());
                                Boolean autoConn;

                                // getBoolean throws ClassCastException when the key holds another
                                // type; any such failure counts as auto-connect off.
                                try {
                                    autoConn = preferences.getBoolean("autoconnectonstart", false);
                                } catch (Exception e) {
                                    autoConn = false;
                                }

                                // With auto-connect on, the summary screen starts the ECU
                                // connection as soon as the link comes up, with no user action.
                                if (autoConn) {
                                    summaryFragment.startConnection();
                                }
                            }
                        }
                        break;

                    // arg1 2: the link is being set up; only a snackbar is shown.
                    case 2:
                        activity.showSnackbar(activity.getString(R.string.Connecting), 0);
                        break;

                    // arg1 4 and arg1 0 are both treated as a lost connection and share the same
                    // teardown.
                    case 4:
                    case 0:
                        activity.showSnackbar(activity.getString(R.string.Connection_lost), 0);
                        activity.connectionState = 1;
                        // Set before the backend is cancelled, so the state 0 that cancel reports
                        // starts no retry.
                        activity.connectionManager.retryCount = activity.connectionManager.maxRetries + 1;
                        activity.connectionManager.backend.cancel();
                        // Offline mode is switched off after the backend is cancelled; arg1 7 of
                        // the connect dialog is where it is switched on.
                        activity.setOfflineMode(false);

                        // Teardown depends on which screen was active. The Utility screen (id 5)
                        // gets no teardown, and ids 6, 7 and 8 match no branch.
                        int previousControlId = activity.lastCommandId;

                        switch (previousControlId) {
                            case 0:
                                SummaryFragment summaryFragment = (SummaryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                                if (summaryFragment != null) {
                                    // The summary screen re-reads ecu from the activity, so
                                    // vehicle info is refreshed from the activity's current ECU
                                    // object, not from the fragment's copy.
                                    summaryFragment.binding.statusText.setText(summaryFragment.getActivity().getString(R.string.Not_connected_to_ECU));
                                    summaryFragment.ecu = ((MainActivity) summaryFragment.activityCallbacks).ecu;
                                    summaryFragment.refreshVehicleInfo();
                                    summaryFragment.binding.connectButton.setEnabled(true);

                                    MenuItem menuItem = summaryFragment.menu == null ? null : summaryFragment.menu.findItem(R.id.action_connect);

                                    if (menuItem != null) {
                                        menuItem.setTitle(summaryFragment.getActivity().getString(R.string.action_connect));
                                        menuItem.setIcon(summaryFragment.getActivity().getResources()
                                                .getDrawable(R.drawable.baseline_power_off_24));
                                    }
                                }
                                break;

                            case 1:
                                DtcFragment dtcFragment = (DtcFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                                if (dtcFragment != null) {
                                    // The read and clear actions are hidden so no new DTC request
                                    // can be started without a link.
                                    dtcFragment.readMenuItem.setVisible(false);
                                    dtcFragment.clearMenuItem.setVisible(false);
                                    ((ProgressBar) dtcFragment.viewBinding.progressBar).setVisibility(View.INVISIBLE);
                                    ((ImageView) dtcFragment.viewBinding.statusIcon).setVisibility(View.GONE);
                                    dtcFragment.viewBinding.statusText.setText(dtcFragment.getActivity().getString(R.string.Not_connected_to_ECU));

                                    // Interrupting the read thread is what wakes it if it is
                                    // blocked on DtcFragment.lock or sleeping; the field is nulled
                                    // so a later read starts a fresh thread.
                                    if (dtcFragment.readThread != null) {
                                        dtcFragment.readThread.interrupt();
                                        dtcFragment.readThread = null;
                                    }
                                }
                                break;

                            case 2:
                                FreezeFrameFragment ffFragment = (FreezeFrameFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                                if (ffFragment != null) {
                                    // Paging through freeze frames is disabled, since each page
                                    // needs new adapter traffic.
                                    ffFragment.previousItem.setVisible(false);
                                    ffFragment.nextItem.setVisible(false);
                                    ((ProgressBar) ffFragment.binding.progressBar).setVisibility(View.INVISIBLE);

                                    if (ffFragment.worker != null) {
                                        ffFragment.worker.interrupt();
                                        ffFragment.worker = null;
                                    }
                                }
                                break;

                            case 3:
                                SensorsFragment sensorsFragment = (SensorsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                                // The poll and idle threads are both stopped and nulled; a thread
                                // left running would keep sending commands into the cancelled
                                // backend.
                                if (sensorsFragment != null) {
                                    if (sensorsFragment.pollThread != null) {
                                        sensorsFragment.pollThread.interrupt();
                                        sensorsFragment.pollThread = null;
                                    }

                                    if (sensorsFragment.idleThread != null) {
                                        sensorsFragment.idleThread.interrupt();
                                        sensorsFragment.idleThread = null;
                                    }

                                    // All seven sensor controls are disabled, including save and
                                    // load, until the screen is rebuilt or reconnected.
                                    sensorsFragment.binding.startButton.setEnabled(false);
                                    sensorsFragment.binding.stopButton.setEnabled(false);
                                    sensorsFragment.binding.selectButton.setEnabled(false);
                                    sensorsFragment.binding.clearButton.setEnabled(false);
                                    sensorsFragment.binding.saveButton.setEnabled(false);
                                    sensorsFragment.binding.loadButton.setEnabled(false);
                                    sensorsFragment.binding.settingsButton.setEnabled(false);
                                }
                                break;

                            case 5:
                                UtilityFragment uFragment = (UtilityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
                                break;

                            case 4:
                                ScanFragment scanFragment = (ScanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                                if (scanFragment != null) {
                                    if (scanFragment.worker != null) {
                                        scanFragment.worker.interrupt();
                                        scanFragment.worker = null;
                                    }

                                    // The ECU and protocol pickers are reset to a single "None"
                                    // entry each.
                                    scanFragment.ecuAdapter.clear();
                                    scanFragment.protocolAdapter.clear();
                                    scanFragment.ecuAdapter.add(scanFragment.getActivity().getString(R.string.None));
                                    scanFragment.protocolAdapter.add(scanFragment.getActivity().getString(R.string.None));

                                    LineChart chart = scanFragment.binding.chart;

                                    // Each inner series list is emptied before the outer list is
                                    // cleared, so the chart has no data left.
                                    for (int i = 0, size = chart.chartData.size(); i < size; i++) {
                                        ((ArrayList) chart.chartData.get(i)).clear();
                                    }

                                    chart.chartData.clear();
                                }
                                break;

                            case 9:
                                EcuFinderFragment finderFragment = (EcuFinderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

                                if (finderFragment != null) {
                                    // Only the scan thread is interrupted; the field keeps its
                                    // reference.
                                    if (finderFragment.scanThread != null) {
                                        finderFragment.scanThread.interrupt();
                                    }
                                }
                                break;
                        }
                        break;

                    // arg1 5: the USB link needs user permission. Below API 23 nothing is
                    // requested.
                    case 5:

                        if (Build.VERSION.SDK_INT >= 23) {
                            // The grant result comes back as a broadcast with the GRANT_USB
                            // action.
                            // Mutable, so UsbManager can add the grant extra; the package makes
                            // the intent explicit, as a mutable PendingIntent needs.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0,
                                    new Intent("com.valroza.toyota.GRANT_USB").setPackage(activity.getPackageName()), PendingIntent.FLAG_MUTABLE);

                            // The permission is asked for the device behind the backend's current
                            // driver, so a USB backend with a driver must already be in place.
                            UsbManager usbManager = (UsbManager) activity
                                    .getSystemService(Context.USB_SERVICE);

                            usbManager.requestPermission(activity.connectionManager.backend
                                    .getDriver().getDevice(), pendingIntent);
                        }

                        break;
                }
                break;

            // Account and license results, with the result code in arg1. Codes 0, 2, 3, 4, 5, 6, 7
            // and 9 each show a one-button error dialog that only closes.
            case 57:

                switch (message.arg1) {
                    case 0:
                        // A null listener on the positive button means OK only dismisses the
                        // dialog.
                        dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle(R.string.error);
                        dialog.setMessage(R.string.server_connection_error);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.show();

                        break;

                    case 4:
                        dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle(R.string.error);
                        dialog.setMessage(R.string.account_not_found);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.show();

                        break;

                    case 5:
                        dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle(R.string.error);
                        dialog.setMessage(R.string.account_already_confirmed);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.show();

                        break;

                    case 6:
                        dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle(R.string.error);
                        dialog.setMessage(R.string.max_attempts_reached);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.show();

                        break;

                    case 7:
                        dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle(R.string.error);
                        dialog.setMessage(R.string.code_expired);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.show();

                        break;

                    case 8:
                        // Code 8 opens the code validation dialog without saving the email; code
                        // 11 does the same and also stores the email.
                        activity.donationDialog.show(activity.getSupportFragmentManager(), "Code validation dialog");

                        break;

                    case 2:
                        dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle(R.string.error);
                        dialog.setMessage(R.string.repeat_registration);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.show();

                        break;

                    case 9:
                        dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle(R.string.error);
                        dialog.setMessage(R.string.account_banned);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.show();

                        break;

                    case 3:
                        dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle(R.string.error);
                        dialog.setMessage(R.string.invalid_email);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.show();

                        break;

                    // Code 10 sets licenseState to 2 and then runs the license check again with
                    // that state.
                    case 10:
                        activity.licenseState = 2;
                        activity.checkLicense();

                        break;

                    case 11:
                        activity.donationDialog.show(activity.getSupportFragmentManager(), "Code validation dialog");
                        // apply writes the preference asynchronously, so the email is saved
                        // without blocking this handler thread.
                        activity.preferences.edit().putString("email", activity.accountEmail).apply();

                        break;

                    case 12:
                        // The native license data is set from the account email, the device id, a
                        // fixed string and the entered key; getLicenseStatus then reports whether
                        // it was accepted, with any non-zero value treated as success.
                        ECU.setLicenseData(activity.accountEmail, activity.androidId, "YOUR_LICENSE_SECRET", activity.licenseKey);
                        if (ECU.getLicenseStatus() != 0) {

                            // On success the activity's worker thread is interrupted and nulled.
                            if (activity.workerThread != null) {
                                activity.workerThread.interrupt();
                                activity.workerThread = null;
                            }

                            // The key is persisted only after the status check passes, so a
                            // rejected key is never saved.
                            activity.preferences.edit().putString("license_key", activity.licenseKey).apply();
                            activity.showSnackbar(activity.getString(R.string.successfull_activation), -1);

                            if (activity.lastCommandId == 0) {

                                // Any failure while editing the menu, such as a different fragment
                                // type in the container, only ends this case; the key is already
                                // saved and the snackbar is already shown.
                                try {
                                    SummaryFragment fr = (SummaryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
                                    if (fr != null) {

                                        if (fr.menu != null) {
                                            // Once activated, the new-account action is removed
                                            // from the summary menu.
                                            fr.menu.removeItem(R.id.action_new_account);
                                        }
                                    }
                                } catch (Exception e) {
                                    break;
                                }
                            }
                        }

                        break;

                    case 13:
                        // The warning shows for licenseState 2, or for licenseState 3 while
                        // unitSelection is negative; every other state shows nothing.
                        if (activity.licenseState == 2
                                || (activity.licenseState == 3 && activity.unitSelection < 0)) {
                            dialog = new AlertDialog.Builder(activity);
                            dialog.setTitle(R.string.warning);
                            dialog.setMessage(R.string.not_paided_account_summary);
                            // Pressing OK runs DialogClickHandler with code 2 and this handler.
                            dialog.setPositiveButton(android.R.string.ok, new DialogClickHandler(2, this));
                            dialog.show();
                        }

                        break;

                    case 14:
                        // For either mode the list is filled from activity.deviceItems before it
                        // is shown.
                        switch (activity.deviceListDialog.mode) {
                            case 0:
                                activity.deviceListDialog.items = activity.deviceItems;
                                break;
                            default:
                                activity.deviceListDialog.items = activity.deviceItems;
                                break;
                        }
                        activity.deviceListDialog.show(activity.getSupportFragmentManager(), "Product select dialog");
                        break;
                }

                break;
        }
    }

    // Steps the connect dialog through adapter reset, protocol detection and vehicle info reading
    private void onConnectDialogResponse(ConnectionStatusDialog dialog, String response) {

        ArrayList commands;

        // States: 1 adapter reset reply, 2 protocol init commands, 3 extended-PID probe, 4
        // standard-PID probe, 5 to 7 vehicle-info and later command lists; other states ignore the
        // response.
        switch (dialog.state) {
            case 1: {
                // Drop the trailing line ending and the echoed AT command
                String reply = response.substring(0, response.length() - 2);
                // Example: "ATZ X1\r\n" loses its last two characters to give "ATZ X1", then its
                // first three to give " X1", which trim turns into "X1". A response shorter than
                // two characters makes substring throw.
                String adapterName = reply.startsWith("ATZ")
                        || reply.startsWith("ATI") ? reply.substring(3)
                        : reply;
                dialog.appendLog(dialog.getActivity()
                        .getString(R.string.Connected_to_adapter, adapterName.trim()) + "\n");
                // The ECU supplies one init command list per protocol; the list is stored on the
                // dialog so that state 4 can move to the next protocol.
                ArrayList protocolCommands = dialog.protocolCommands = dialog.fragment.ecu.getInitCommandSets();
                dialog.protocolFound = false;

                // Quick connect limits probing to one protocol, so a failed standard-PID probe in
                // state 4 ends the attempt at once (index 1 is not below count 1).
                if (((MainActivity) dialog.fragment.activityCallbacks).quickConnect) {
                    dialog.protocolCount = 1;
                } else {
                    dialog.protocolCount = protocolCommands.size();
                }

                dialog.protocolIndex = 0;
                dialog.appendLog(dialog.getActivity().getString(R.string.Connecting_to_ECU) + "\n");
                SummaryFragment fragment = dialog.fragment;

                // A normal connect sends the first protocol's init list; a null entry means there
                // is nothing to try, and the attempt stops.
                if (!((MainActivity) fragment.activityCallbacks).quickConnect) {
                    commands = (ArrayList) dialog.protocolCommands.get(dialog.protocolIndex);
                    dialog.commands = commands;

                    if (commands == null) {
                        onEcuNotResponding(dialog);
                    } else {
                        startCommandList(dialog, commands);
                    }
                    return;
                }

                // Quick connect skips every init list and probes extended PIDs straight away.
                dialog.state = 3;
                SummaryFragment.sendCommand(fragment, fragment.ecu.getSendForExtendedPIDs());
                return;
            }

            case 2:
                // commandIndex is incremented before the compare. With three commands,
                // startCommandList sends index 0; the next two responses send indexes 1 and 2, and
                // the third moves to state 3.
                if (++dialog.commandIndex < dialog.commands.size()) {
                    SummaryFragment.sendCommand(dialog.fragment, (String) dialog.commands.get(dialog.commandIndex));
                    return;
                }

                dialog.state = 3;
                SummaryFragment fragment = dialog.fragment;
                SummaryFragment.sendCommand(fragment, fragment.ecu.getSendForExtendedPIDs());
                return;

            case 3:
                // Try the extended PIDs with both CAN settings
                dialog.fragment.ecu.setupCANProtocol(true);
                dialog.fragment.ecu.compilePID(dialog.fragment.lastCommand, response);

                if (dialog.fragment.ecu.getCompilePIDStatus() == 0) {
                    dialog.protocolFound = true;
                    dialog.fragment.ecu.setupExtendedPIDs();
                }

                // The second attempt runs only if the first failed, so setupCANProtocol(false) is
                // the ECU's CAN setting whenever state 4 is reached.
                if (!dialog.protocolFound) {
                    dialog.fragment.ecu.setupCANProtocol(false);
                    dialog.fragment.ecu.compilePID(dialog.fragment.lastCommand, response);

                    if (dialog.fragment.ecu.getCompilePIDStatus() == 0) {
                        dialog.protocolFound = true;
                        dialog.fragment.ecu.setupExtendedPIDs();
                    }
                }

                if (dialog.protocolFound) {
                    onProtocolFound(dialog);
                    return;
                }

                // Both CAN settings failed for extended PIDs, so standard PIDs are probed next.
                dialog.state = 4;
                SummaryFragment.sendCommand(dialog.fragment, dialog.fragment.ecu.getSendForStandardPIDs());
                return;

            case 4: {
                // The first standard-PID attempt uses CAN false, left over from state 3; the
                // fallback switches to true.
                dialog.fragment.ecu.compilePID(dialog.fragment.lastCommand, response);

                if (dialog.fragment.ecu.getCompilePIDStatus() == 0) {
                    dialog.protocolFound = true;
                    dialog.fragment.ecu.setupStandardPIDs();
                }

                // protocolFound is still false here, because state 4 is reached only when state 3
                // failed.
                if (!dialog.protocolFound) {
                    dialog.fragment.ecu.setupCANProtocol(true);
                    dialog.fragment.ecu.compilePID(dialog.fragment.lastCommand, response);

                    if (dialog.fragment.ecu.getCompilePIDStatus() == 0) {
                        dialog.protocolFound = true;
                        dialog.fragment.ecu.setupStandardPIDs();
                    }
                }

                if (dialog.protocolFound) {
                    onProtocolFound(dialog);
                    return;
                }

                // Move on to the next protocol's init commands
                int nextIndex = dialog.protocolIndex + 1;
                dialog.protocolIndex = nextIndex;

                // Example: with four protocols and protocolIndex 0, a failure moves to index 1 and
                // resends that list from state 2; after index 3 fails, index 4 is not below 4 and
                // the ECU is reported silent.
                if (nextIndex < dialog.protocolCount) {
                    commands = (ArrayList) dialog.protocolCommands.get(nextIndex);
                    dialog.commands = commands;

                    if (commands != null) {
                        startCommandList(dialog, commands);
                        return;
                    }
                }

                // Also reached when the next protocol's list is null.
                onEcuNotResponding(dialog);
                return;
            }

            case 5:
                // States 5, 6 and 7 all compile each reply into the ECU before sending the next
                // command in dialog.commands; they differ only in what runs after the last reply.
                dialog.fragment.ecu.compilePID(dialog.fragment.lastCommand, response);

                if (++dialog.commandIndex < dialog.commands.size()) {
                    SummaryFragment.sendCommand(dialog.fragment, (String) dialog.commands.get(dialog.commandIndex));
                    return;
                }

                // After the vehicle-info list, startNextStep sets up the next stage; its commands
                // come back through this method.
                dialog.startNextStep();
                return;

            case 6:
                dialog.fragment.ecu.compilePID(dialog.fragment.lastCommand, response);

                if (++dialog.commandIndex < dialog.commands.size()) {
                    SummaryFragment.sendCommand(dialog.fragment, (String) dialog.commands.get(dialog.commandIndex));
                    return;
                }

                // After the state 6 list, finishInitCommands takes over in the same way.
                dialog.finishInitCommands();
                return;

            case 7: {
                // State 7 is the final list; its end marks the ECU connection as complete.
                dialog.fragment.ecu.compilePID(dialog.fragment.lastCommand, response);

                if (++dialog.commandIndex < dialog.commands.size()) {
                    SummaryFragment.sendCommand(dialog.fragment, (String) dialog.commands.get(dialog.commandIndex));
                    return;
                }

                dialog.fragment.binding.statusText.setText(dialog.getActivity()
                        .getString(R.string.Connected_to_ECU));
                ((MainActivity) dialog.fragment.activityCallbacks).setOfflineMode(true);
                dialog.fragment.refreshVehicleInfo();
                SummaryFragment summaryFragment = dialog.fragment;

                // The dialog can't be dismissed while the fragment is paused
                if (!summaryFragment.connecting) {
                    dialog.dismiss();
                    return;
                }

                // Setting disconnecting instead of dismissing leaves the dialog open; the fragment
                // reads this flag later.
                summaryFragment.disconnecting = true;
                return;
            }

            default:
                return;
        }
    }

    /**
     * Entered from state 3 or 4 once a PID set parses. It moves the dialog to state 5 and sends
     * the first vehicle-info command.
     */
    private void onProtocolFound(ConnectionStatusDialog dialog) {

        dialog.appendLog(dialog.getActivity().getString(R.string.Connected_to_ECU)
                + "\n" + dialog.getActivity()
                .getString(R.string.Reading_vehicle_info) + "\n");
        dialog.state = 5;
        dialog.commandIndex = 0;

        // commands is replaced by the vehicle-info list before its size is checked; an empty list
        // skips state 5 and goes straight to startNextStep.
        if ((dialog.commands = dialog.fragment.ecu.getVehicleInfo()).size() > 0) {
            SummaryFragment.sendCommand(dialog.fragment, (String) dialog.commands.get(dialog.commandIndex));
            return;
        }

        dialog.startNextStep();
    }

    /**
     * Ends a failed attempt by logging and hiding the progress bar. dialog.state is left unchanged
     * and no command is sent, so no further response arrives to move it on.
     */
    private void onEcuNotResponding(ConnectionStatusDialog dialog) {

        dialog.appendLog(dialog.getActivity().getString(R.string.ECU_not_respond));
        dialog.progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts an init list from its first entry in state 2; each later entry is sent from state 2
     * as responses arrive.
     */
    private void startCommandList(ConnectionStatusDialog dialog, ArrayList commands) {

        dialog.commandIndex = 0;
        dialog.state = 2;
        // The list must be non-empty: get(0) on an empty list throws IndexOutOfBoundsException.
        SummaryFragment.sendCommand(dialog.fragment, (String) commands.get(0));
    }
}
