/*
 * Routes messages posted from background work to one of several screens, updating that screen's
 * views and state on the thread that owns the handler. The kind given at construction picks the
 * screen, and msg.what picks the action within it: finishing a trouble-code read, refreshing
 * freeze-frame data, recomputing dashboard trip and fuel figures from sensor text, updating sensor
 * rows and active-test controls, reporting ECU search progress, pushing EFI gauge targets, or
 * showing and dismissing a utility dialog. Each branch reads and writes fields of the target
 * fragment directly, so the fragment and this handler share that state. Sensor readings arrive as
 * text from ecu.getSensor and are parsed with fallbacks when parsing fails. They are written back
 * into the ecu object before derived values are computed.
 */
package app.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;

import app.ui.DeviceInfo;
import app.ui.DtcFragment;
import app.ui.EcuFinderFragment;
import app.ui.EcuInfo;
import app.ui.EfiDashboardFragment;
import app.ui.FreezeFrameFragment;
import app.ui.ScanController;
import app.ui.SensorsFragment;
import app.ui.UtilityFragment;

import java.util.HashMap;

/**
 * One instance serves one screen. The switch on kind in handleMessage casts target to that
 * screen's class, so a kind paired with a target of another type throws ClassCastException when a
 * message arrives.
 */
public final class ScreenHandler extends Handler {
    /**
     * The screen object this handler serves.
     */
    public final Object target;
    // Selects which dialog or screen this handler serves
    public final int kind;

    /**
     * The no-argument Handler constructor binds to the Looper of the calling thread, so
     * handleMessage runs on whichever thread builds this object, and building it on a thread with
     * no Looper throws. The fragment is stored as a plain Object and cast per kind later.
     */
    public ScreenHandler(int kind, Fragment target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    /**
     * Dispatches first on kind, then on msg.what, and a what value with no matching case does
     * nothing. Kinds 1 to 6 skip all work when target is null.
     */
    @Override
    public final void handleMessage(Message msg) {
        switch (kind) {
            case 1:
                // Trouble code screen
                DtcFragment fragment = (DtcFragment) target;

                // Only what 0 (read finished) and what 1 (start a read) are acted on here.
                if (fragment != null)
                    switch (msg.what) {

                        case 0: {
                            // Clearing reading and showing the read and clear menu items again
                            // lets the screen accept a new request.
                            fragment.reading = false;

                            // The menu items can be null if the options menu has not been created
                            // yet, hence the separate null checks.
                            if (fragment.readMenuItem != null) {

                                fragment.readMenuItem.setVisible(true);
                            }

                            if (fragment.clearMenuItem != null) {

                                fragment.clearMenuItem.setVisible(true);
                            }

                            ((ProgressBar) fragment.viewBinding.progressBar)
                                    .setVisibility(View.INVISIBLE);

                            // INVISIBLE keeps the progress bar's space in the layout, while the
                            // lamp uses GONE so it takes no space at all when getMILLamp reports
                            // it off.
                            if (fragment
                                    .ecu
                                    .getMILLamp())
                                ((ImageView) fragment.viewBinding.milLamp)
                                        .setVisibility(View.VISIBLE);

                            else
                                ((ImageView) fragment.viewBinding.milLamp)
                                        .setVisibility(View.GONE);

                            // Flags the ecu's trouble codes as read, then rebuilds the visible
                            // list from the fragment's data.
                            fragment.ecu.setDTCReaded(true);

                            fragment.populateDtcList();
                            break;
                        }

                        case 1: {
                            Object lock = DtcFragment.lock;
                            // what 1 hands control to the fragment to begin a trouble-code read.
                            fragment.readDtc();
                            break;
                        }
                    }
                break;
            case 2:
                // Freeze frame screen
                FreezeFrameFragment freezeFrameFragment = (FreezeFrameFragment) target;

                // Only what 0 is handled: reading is cleared and updateView redraws the
                // freeze-frame data.
                if (freezeFrameFragment != null && msg.what == 0) {

                    freezeFrameFragment.reading = false;
                    freezeFrameFragment.updateView();
                }
                break;
            case 3:
                // Dashboard screen
                ScanController dashboardFragment = (ScanController) target;

                // The pollTask check drops messages from any handler that is not the fragment's
                // current poll task, so a stale handler from an earlier poll cannot overwrite the
                // figures or restart the alarm.
                if (dashboardFragment != null && dashboardFragment.pollTask == this)
                    switch (msg.what) {

                        case 0: {
                            // Update the data
                            double targetCoolantTempA = 0;
                            // Each reading is the deviceType text of a sensor from ecu.getSensor;
                            // commas become dots so "12,5" parses as 12.5. Any failure, whether a
                            // null sensor, null text or non-numeric text, is swallowed and leaves
                            // the value at 0. The parsed float is widened to double.
                            try {
                                targetCoolantTempA = Float.parseFloat(dashboardFragment.ecu
                                        .getSensor(dashboardFragment.idFuelTechniqueC).deviceType.replaceAll(",", "."));

                            } catch (Exception ignored) {}
                            // The five parsed values are written into the ecu through its setters
                            // before getLitersPerHour is called further down.
                            dashboardFragment.ecu.setCalcLoad(targetCoolantTempA);

                            double targetCoolantTempB = 0;
                            try {
                                targetCoolantTempB = Float.parseFloat(dashboardFragment.ecu
                                        .getSensor(dashboardFragment.idFuelTechniqueA).deviceType.replaceAll(",", "."));

                            } catch (Exception ignored) {}
                            dashboardFragment.ecu.setMAF(targetCoolantTempB);

                            double targetCoolantTempC = 0;
                            try {
                                targetCoolantTempC = Float.parseFloat(
                                        dashboardFragment.ecu.getSensor(dashboardFragment.idIntakeTemp).deviceType.replaceAll(",", "."));

                            } catch (Exception ignored) {}
                            dashboardFragment.ecu.setIntakeAirTemp(targetCoolantTempC);

                            double targetCoolantTempD = 0;
                            try {
                                targetCoolantTempD = Float.parseFloat(dashboardFragment.ecu
                                        .getSensor(dashboardFragment.idEngineLoad).deviceType.replaceAll(",", "."));

                            } catch (Exception ignored) {}
                            dashboardFragment.ecu.setMAP(targetCoolantTempD);

                            double targetCoolantTempE = 0;
                            try {
                                targetCoolantTempE = Float.parseFloat(dashboardFragment.ecu
                                        .getSensor(dashboardFragment.idFuelTechniqueD).deviceType.replaceAll(",", "."));

                            } catch (Exception ignored) {}
                            dashboardFragment.ecu.setInjectorPulseWidth(targetCoolantTempE);

                            String speedStr;

                            try {
                                speedStr = dashboardFragment.ecu
                                        .getSensor(dashboardFragment.idMafRate).deviceType;

                                // Speed is parsed with Integer.parseInt on the raw text with no
                                // comma replacement, so only whole-number text succeeds; a decimal
                                // such as "60.5", or a missing sensor, sets vehicleSpeed to 0.
                                dashboardFragment.vehicleSpeed = Integer.parseInt(speedStr);

                            } catch (Exception ignored) {
                                dashboardFragment.vehicleSpeed = 0;
                            }

                            // Converted from miles to kilometres when the speed units are 1
                            double speed = dashboardFragment.vehicleSpeed;

                            // With speed units 1, a reading of 60 becomes 60 × 1.609 = 96.54;
                            // vehicleSpeed keeps the raw integer and only the local speed is
                            // scaled.
                            if (dashboardFragment.ecu.getSpeedUnits() == 1)
                                speed *= 1.609;

                            String coolantStr;

                            // coolantTemp comes from the idTripParam sensor and engineRpm from the
                            // idSpeed sensor, each with the same whole-number parse and 0
                            // fallback.
                            try {
                                coolantStr = dashboardFragment.ecu
                                        .getSensor(dashboardFragment.idTripParam).deviceType;

                                dashboardFragment.coolantTemp =
                                        Integer.parseInt(coolantStr);

                            } catch (Exception ignored) {
                                dashboardFragment.coolantTemp = 0;
                            }

                            String rpmStr;

                            try {
                                rpmStr = dashboardFragment.ecu
                                        .getSensor(dashboardFragment.idSpeed).deviceType;

                                dashboardFragment.engineRpm = Integer.parseInt(rpmStr);

                            } catch (Exception ignored) {
                                dashboardFragment.engineRpm = 0;
                            }

                            // The rpm is written to the ecu as well as kept on the fragment.
                            dashboardFragment.ecu.setRPM(dashboardFragment.engineRpm);

                            long currentTime = System.currentTimeMillis();
                            // Milliseconds to hours
                            double elapsedHours = (currentTime - dashboardFragment
                                    .lastUpdateTime) * 2.7777777777777776e-07;

                            dashboardFragment.instantFuelRate = dashboardFragment.ecu
                                    .getLitersPerHour();

                            // Both consumed totals integrate fuel rate over the interval: at 10
                            // L/h over 500 ms each grows by about 0.00139 L.
                            dashboardFragment.consumedTotalA +=
                                    dashboardFragment.instantFuelRate * elapsedHours;
                            dashboardFragment.consumedTotalB +=
                                    dashboardFragment.instantFuelRate * elapsedHours;

                            // Litres per 100 km is undefined at zero speed, so the instant value
                            // and both averages are left untouched while stopped. For example, 6
                            // L/h at 60 km/h gives 6 × 100 / 60 = 10.
                            if (speed != 0) {

                                dashboardFragment.instantConsumptionL100 =
                                        (dashboardFragment.instantFuelRate * 100) / speed;

                                // Incremental running mean: new = (old × n + x) / (n + 1), then n
                                // is incremented. With an average of 8 over 3 samples and a new
                                // value of 12, the result is (24 + 12) / 4 = 9 and the count
                                // becomes 4. The 1.0F literal keeps the division in floating
                                // point.
                                dashboardFragment.averageConsumptionA =
                                        (dashboardFragment.averageConsumptionA * dashboardFragment
                                                .averageCountA + dashboardFragment
                                                .instantConsumptionL100) /
                                                (dashboardFragment.averageCountA + 1.0F);
                                dashboardFragment.averageCountA++;

                                // Average B uses the same formula with its own count, so the two
                                // averages can start from different points.
                                dashboardFragment.averageConsumptionB =
                                        (dashboardFragment.averageConsumptionB * dashboardFragment
                                                .averageCountB + dashboardFragment
                                                .instantConsumptionL100) /
                                                (dashboardFragment.averageCountB + 1.0F);
                                dashboardFragment.averageCountB++;
                            }

                            // Economy divides by the fuel rate, so it is skipped when the rate is
                            // 0; 60 km/h at 6 L/h gives 10, which feeds the two Kml running means
                            // in the same way as above.
                            if (dashboardFragment.instantFuelRate != 0) {

                                dashboardFragment.instantEconomy = speed / dashboardFragment.instantFuelRate;

                                dashboardFragment.averageEconomyAKml =
                                        (dashboardFragment.averageEconomyAKml * dashboardFragment
                                                .averageCountAKml + dashboardFragment
                                                .instantEconomy) / (dashboardFragment
                                                .averageCountAKml + 1.0F);
                                dashboardFragment.averageCountAKml++;

                                dashboardFragment.averageEconomyBKml =
                                        (dashboardFragment.averageEconomyBKml * dashboardFragment
                                                .averageCountBKml + dashboardFragment
                                                .instantEconomy) / (dashboardFragment
                                                .averageCountBKml + 1.0F);
                                dashboardFragment.averageCountBKml++;
                            }

                            // Distance is speed times elapsed hours, added to both trips and the
                            // odometer: 96.54 over 0.5 s adds about 0.0134.
                            dashboardFragment.tripA += speed * elapsedHours;
                            dashboardFragment.tripB += speed * elapsedHours;
                            dashboardFragment.odometer += speed * elapsedHours;

                            // The display refresh and state save run on every tick, after all
                            // accumulators are updated.
                            dashboardFragment.refreshDisplay();
                            dashboardFragment.saveState();

                            // The timestamp advances only after the accumulators have used it, so
                            // the next interval starts here; moving it above the elapsed
                            // computation would make every interval zero.
                            dashboardFragment.lastUpdateTime = currentTime;

                            // The alarm compares coolant in Celsius: with temperature units 1 the
                            // reading is converted from Fahrenheit, so 240 gives (240 − 32) / 1.8
                            // ≈ 115.6, truncated to 115 by the int cast, which is above 110.
                            if (dashboardFragment.alarmEnabled) {
                                int alarmTemp = (int) (dashboardFragment.ecu
                                        .getTemperatureUnits() == 1
                                        ? (dashboardFragment.coolantTemp - 32.0) / 1.8
                                        : dashboardFragment.coolantTemp);

                                // A non-zero alarmStreamId means the alarm is already sounding, so
                                // break leaves the message switch instead of starting a second
                                // stream. SoundPool.play takes the sound, left and right volume,
                                // priority, loop count 0 for a single play and rate 1.5, and
                                // returns 0 when it fails, which leaves the id at 0 so the next
                                // tick tries again.
                                if (alarmTemp > 110) {
                                    if (dashboardFragment.alarmStreamId != 0)
                                        break;

                                    dashboardFragment.alarmStreamId = dashboardFragment.soundPool
                                            .play(dashboardFragment.alarmSoundId,
                                                    1.0f, 1.0f, 0, 0, 1.5f);

                                } else if (dashboardFragment.alarmStreamId != 0) {

                                    // Once the temperature is back at 110 or below, the playing
                                    // stream is stopped and the id reset so a later overheat can
                                    // start it again.
                                    dashboardFragment.soundPool
                                            .stop(dashboardFragment.alarmStreamId);
                                    dashboardFragment.alarmStreamId = 0;
                                }
                            }
                            break;
                        }

                        // what 1 to 8 come in hide and show pairs for the backgrounds of average
                        // A, average B, trip A with consumed A, and trip B with consumed B; odd
                        // values hide with INVISIBLE, which keeps the layout from shifting, and
                        // even values show them again.
                        case 1:
                            dashboardFragment.binding.l100kmAverageABack.setVisibility(View.INVISIBLE);
                            break;

                        case 2:
                            dashboardFragment.binding.l100kmAverageABack.setVisibility(View.VISIBLE);
                            break;

                        case 3:
                            dashboardFragment.binding.l100kmAverageBBack.setVisibility(View.INVISIBLE);
                            break;

                        case 4:
                            dashboardFragment.binding.l100kmAverageBBack.setVisibility(View.VISIBLE);
                            break;

                        case 5:
                            dashboardFragment.binding.tripABack.setVisibility(View.INVISIBLE);
                            dashboardFragment.binding.consumedABack.setVisibility(View.INVISIBLE);
                            break;

                        case 6:
                            dashboardFragment.binding.tripABack.setVisibility(View.VISIBLE);
                            dashboardFragment.binding.consumedABack.setVisibility(View.VISIBLE);
                            break;

                        case 7:
                            dashboardFragment.binding.tripBBack.setVisibility(View.INVISIBLE);
                            dashboardFragment.binding.consumedBBack.setVisibility(View.INVISIBLE);
                            break;

                        case 8:
                            dashboardFragment.binding.tripBBack.setVisibility(View.VISIBLE);
                            dashboardFragment.binding.consumedBBack.setVisibility(View.VISIBLE);
                            break;

                        default:
                            break;
                    }
                break;
            case 4:
                // Sensors and active test screen
                SensorsFragment sensorsFragment = (SensorsFragment) target;

                if (sensorsFragment != null)
                    switch (msg.what) {

                        case 0: {
                            // Builds one row map per selected sensor, looking each sensor up in
                            // the ecu by the selected entry's signalStrength value, and overwrites
                            // sensorItems at the same index. sensorItems must already hold at
                            // least as many rows as selectedSensors, since List.set does not grow
                            // a list.
                            for (int i = 0; i < sensorsFragment.selectedSensors.size(); i++) {

                                HashMap<String, String> item = new HashMap<>();

                                DeviceInfo sensor = sensorsFragment.ecu
                                        .getSensor(((DeviceInfo) sensorsFragment.selectedSensors.get(i))
                                                .signalStrength);

                                item.put("sensor_description", sensor.label);
                                // The row holds label under sensor_description, and deviceType, a
                                // space and uuid under sensor_value.
                                item.put("sensor_value", sensor.deviceType + " " + sensor.uuid);
                                sensorsFragment.sensorItems.set(i, item);
                            }
                            // A single notifyDataSetChanged after the loop redraws all rows at
                            // once.
                            sensorsFragment.sensorAdapter.notifyDataSetChanged();
                            break;
                        }

                        case 1:
                            // what 1 disables the seek bar and all four buttons, locking the
                            // active-test controls.
                            sensorsFragment.binding.valueSeekBar.setEnabled(false);
                            sensorsFragment.binding.applyButton.setEnabled(false);
                            sensorsFragment.binding.startButton.setEnabled(false);
                            sensorsFragment.binding.resetButton.setEnabled(false);
                            sensorsFragment.binding.stopButton.setEnabled(false);
                            break;

                        case 2:
                            // what 2 re-enables the seek bar and apply button, shows the text
                            // getValueForTestID gives for the current test and value, and leaves
                            // the remaining buttons to updateButtonStates.
                            sensorsFragment.binding.valueSeekBar.setEnabled(true);
                            sensorsFragment.binding.applyButton.setEnabled(true);
                            sensorsFragment.binding.valueText.setText(sensorsFragment.ecu
                                    .getValueForTestID(sensorsFragment.activeTestId, sensorsFragment.testValue));

                            // SeekBar progress starts at 0, so the value is shifted by the
                            // minimum: a minimum of -10 with a value of 5 sets progress 15.
                            sensorsFragment.binding.valueSeekBar.setProgress(sensorsFragment
                                    .testValue - sensorsFragment.testMinValue);

                            SensorsFragment.updateButtonStates(sensorsFragment);
                            break;

                        case 3:
                            // what 3 fills the Wait_n_s string resource with selectedActiveTest as
                            // its format argument.
                            sensorsFragment.binding.valueText.setText(sensorsFragment
                                    .getActivity().getString(R.string.Wait_n_s, sensorsFragment.selectedActiveTest));
                            break;

                        case 4:
                            // what 4 moves only the seek bar, with the same offset as what 2,
                            // leaving the text and buttons as they are.
                            sensorsFragment.binding.valueSeekBar.setProgress(sensorsFragment
                                    .testValue - sensorsFragment.testMinValue);
                            break;
                    }
                break;
            case 5:
                // ECU finder screen
                EcuFinderFragment ecuFinderFragment = (EcuFinderFragment) target;

                if (ecuFinderFragment != null)
                    switch (msg.what) {

                        case 0: {
                            // Each found ECU arrives as a Bundle; Bundle.getInt returns 0 for a
                            // missing key, so an incomplete message still adds an entry with zero
                            // fields.
                            Bundle bundle = msg.getData();
                            EcuInfo ecuInfo = new EcuInfo();

                            ecuInfo.address = bundle.getInt("ecu_address");
                            ecuInfo.baudRate = bundle.getInt("ecu_rate");
                            ecuInfo.protocol = bundle.getInt("ecu_protocol");
                            ecuFinderFragment.ecuList.add(ecuInfo);

                            ecuFinderFragment.adapter.notifyDataSetChanged();
                            break;
                        }

                        case 1: {
                            // what 1 starts a new search: the list is emptied and the adapter
                            // notified so results from an earlier run do not stay on screen.
                            ecuFinderFragment.binding.statusText.setText(ecuFinderFragment.getActivity()
                                    .getString(R.string.Finding));
                            ecuFinderFragment.ecuList.clear();
                            ecuFinderFragment.adapter.notifyDataSetChanged();
                            break;
                        }

                        case 2: {
                            // what 2 puts the idle title and the Start label back.
                            ecuFinderFragment.binding.statusText.setText(ecuFinderFragment.getActivity()
                                    .getString(R.string.ECU_FINDER));
                            ecuFinderFragment.binding.startStopButton.setText(ecuFinderFragment.getActivity()
                                    .getString(R.string.Start));
                            break;
                        }

                        case 3: {
                            Bundle bundle = msg.getData();
                            String protocolStr = "";
                            int protocol = bundle.getInt("ecu_protocol");

                            // Protocol code 0 shows 5 baud init, 1 fast init and 2 ISO-9141; any
                            // other code leaves protocolStr empty, so the status ends with the
                            // Protocol label and a space.
                            if (protocol != 0) {

                                if (1 == protocol) {
                                    protocolStr = "ISO-14230 fast init";

                                } else if (2 == protocol)
                                    protocolStr = "ISO-9141";

                            } else
                                protocolStr = "ISO-14230 5 baud init";

                            // The status line shows the address as at least two uppercase hex
                            // digits (16 shows as 10), and the rate as 9600 only when it is
                            // exactly 9600, otherwise 10400.
                            ecuFinderFragment.binding.statusText
                                    .setText(ecuFinderFragment.getActivity()
                                            .getString(R.string.Trying_address) + " " +
                                            String.format("%02X", bundle
                                                    .getInt("ecu_address")) + " " +
                                            ecuFinderFragment.getActivity()
                                                    .getString(R.string.Rate) + " " +
                                            (bundle.getInt("ecu_rate") == 9600
                                                    ? "9600" : "10400")
                                            + " " + ecuFinderFragment.getActivity()
                                            .getString(R.string.Protocol) + " " + protocolStr);
                            break;
                        }

                        case 4:
                            // what 4 shows the Adapter_supported string resource as the status.
                            ecuFinderFragment.binding.statusText.setText(ecuFinderFragment.getActivity()
                                    .getString(R.string.Adapter_supported));
                            break;

                        case 5: {
                            // what 5 shows the bundle's show_toast text through the fragment's
                            // callbacks, which must be a MainActivity or the cast throws; 0 is
                            // passed as showToast's second argument.
                            Bundle bundle = msg.getData();
                            ((MainActivity) ecuFinderFragment.callbacks).showToast(
                                    bundle.getString("show_toast"), 0);
                            break;
                        }
                    }
                break;
            case 6:
                // EFI gauge screen
                EfiDashboardFragment efiDashboardFragment = (EfiDashboardFragment) target;

                // Only what 0 is handled. As on the dashboard, the float readings replace commas
                // with dots and fall back to 0 on any failure; each is stored on the fragment and
                // then written to the matching ecu setter.
                if (efiDashboardFragment != null && msg.what == 0) {

                    try {
                        efiDashboardFragment.fuelRate = Float.parseFloat(efiDashboardFragment.ecu
                                .getSensor(efiDashboardFragment.pidSlot5).deviceType.replaceAll(",", "."));

                    } catch (Exception ignored) {
                        efiDashboardFragment.fuelRate = 0;
                    }
                    efiDashboardFragment.ecu.setCalcLoad(efiDashboardFragment.fuelRate);

                    try {
                        efiDashboardFragment.atfValue = Float.parseFloat(efiDashboardFragment.ecu
                                .getSensor(efiDashboardFragment.pidSlot2).deviceType.replaceAll(",", "."));

                    } catch (Exception ignored) {
                        efiDashboardFragment.atfValue = 0;
                    }
                    efiDashboardFragment.ecu.setMAF(efiDashboardFragment.atfValue);

                    try {
                        efiDashboardFragment.speedValue = Float.parseFloat(efiDashboardFragment.ecu
                                .getSensor(efiDashboardFragment.pidSlot4).deviceType.replaceAll(",", "."));

                    } catch (Exception ignored) {
                        efiDashboardFragment.speedValue = 0;
                    }
                    efiDashboardFragment.ecu.setIntakeAirTemp(efiDashboardFragment.speedValue);

                    try {
                        efiDashboardFragment.rpmValue = Float.parseFloat(efiDashboardFragment.ecu
                                .getSensor(efiDashboardFragment.pidSlot3).deviceType.replaceAll(",", "."));

                    } catch (Exception ignored) {
                        efiDashboardFragment.rpmValue = 0;
                    }
                    efiDashboardFragment.ecu.setMAP(efiDashboardFragment.rpmValue);

                    try {
                        efiDashboardFragment.coolantValue = Float
                                .parseFloat(efiDashboardFragment.ecu
                                        .getSensor(efiDashboardFragment.pidSlot6).deviceType.replaceAll(",", "."));

                    } catch (Exception ignored) {
                        efiDashboardFragment.coolantValue = 0;
                    }
                    efiDashboardFragment.ecu.setInjectorPulseWidth(efiDashboardFragment.coolantValue);

                    try {
                        // The integer readings parse the raw text without comma replacement, so
                        // only whole numbers succeed; errorCount is the one passed to setRPM.
                        efiDashboardFragment.sampleIndex =
                                Integer.parseInt(efiDashboardFragment.ecu
                                        .getSensor(efiDashboardFragment.pidSlot1).deviceType);

                    } catch (Exception ignored) {
                        efiDashboardFragment.sampleIndex = 0;
                    }

                    try {
                        efiDashboardFragment.pidIndex = Integer.parseInt(efiDashboardFragment.ecu
                                .getSensor(efiDashboardFragment.pidSlot9).deviceType);

                    } catch (Exception ignored) {
                        efiDashboardFragment.pidIndex = 0;
                    }

                    try {
                        efiDashboardFragment.errorCount = Integer.parseInt(efiDashboardFragment.ecu
                                .getSensor(efiDashboardFragment.pidSlot0).deviceType);

                    } catch (Exception ignored) {
                        efiDashboardFragment.errorCount = 0;
                    }
                    efiDashboardFragment.ecu.setRPM(efiDashboardFragment.errorCount);

                    try {
                        efiDashboardFragment.pollCounter = Integer.parseInt(efiDashboardFragment.ecu
                                .getSensor(efiDashboardFragment.pidSlot10).deviceType);

                    } catch (Exception ignored) {
                        efiDashboardFragment.pollCounter = 0;
                    }

                    // Everything below drives the gauge and is skipped until a gauge view exists,
                    // while the values above still reach the ecu and the fragment.
                    if (efiDashboardFragment.gauge != null) {

                        try {
                            // lastRpmIndex falls back to -1 rather than 0 when parsing fails, and
                            // that value is what setShift receives.
                            efiDashboardFragment.lastRpmIndex =
                                    Integer.parseInt(efiDashboardFragment.ecu
                                            .getSensor(efiDashboardFragment.pidSlot11).deviceType);

                        } catch (Exception ignored) {
                            efiDashboardFragment.lastRpmIndex = -1;
                        }
                        // The paused flag and the cruise-control switch are true only when the
                        // text is exactly "ON", compared case-sensitively.
                        efiDashboardFragment.paused = efiDashboardFragment.ecu.getSensor
                                (efiDashboardFragment.pidSlot12).deviceType.equals("ON");

                        efiDashboardFragment.gauge.setEnableCruiseControl(efiDashboardFragment.ecu
                                .getSensor(efiDashboardFragment.pidSlot8).deviceType.equals("ON"));

                        try {
                            efiDashboardFragment.retryCount =
                                    Integer.parseInt(efiDashboardFragment.ecu
                                            .getSensor(efiDashboardFragment.pidSlot7).deviceType);

                        } catch (Exception ignored) {
                            efiDashboardFragment.retryCount = 0;
                        }

                        // Gauge targets are pushed only while gaugesEnabled is false.
                        if (!efiDashboardFragment.gaugesEnabled) {

                            efiDashboardFragment.gauge.setTargetSpeed(efiDashboardFragment.sampleIndex);
                            efiDashboardFragment.gauge.setAverage(efiDashboardFragment.ecu
                                    .getLitersPerHour());

                            // The cruise target is set only while the gauge reports cruise control
                            // on.
                            if (efiDashboardFragment.gauge.cruiseControlEnabled)
                                efiDashboardFragment.gauge
                                        .setTargetCruiseSpeed(efiDashboardFragment.retryCount);

                            efiDashboardFragment.gauge.setTargetRPM(efiDashboardFragment.errorCount);
                            efiDashboardFragment.gauge
                                    .setTargetCoolantTemp(efiDashboardFragment.pidIndex);

                            efiDashboardFragment.gauge
                                    .setTargetATFTemp(efiDashboardFragment.pollCounter);


                            efiDashboardFragment.gauge
                                    .setShift(efiDashboardFragment.lastRpmIndex);
                            efiDashboardFragment.gauge
                                    .setLock(efiDashboardFragment.paused);

                            // The alarm is checked only while dataAvailable is set: it sounds when
                            // pidIndex is above the gauge's red coolant limit or pollCounter is
                            // above its red ATF limit, the same two values sent to
                            // setTargetCoolantTemp and setTargetATFTemp.
                            if (efiDashboardFragment.dataAvailable) {
                                if (efiDashboardFragment.pidIndex > efiDashboardFragment
                                        .gauge.getRedCoolantTemp() || efiDashboardFragment
                                        .pollCounter > efiDashboardFragment.gauge
                                        .getRedATFTemp()) {

                                    // An alarm that is already sounding is left alone; return
                                    // simply ends handleMessage, since nothing follows in this
                                    // branch. play uses the same volume, loop and rate arguments
                                    // as the dashboard alarm.
                                    if (efiDashboardFragment.alarmStreamId != 0)
                                        return;

                                    efiDashboardFragment.alarmStreamId = efiDashboardFragment.soundPool
                                            .play(efiDashboardFragment.alarmSoundId, 1.0f,
                                                    1.0f, 0, 0, 1.5f);

                                } else if (efiDashboardFragment.alarmStreamId != 0) {

                                    // When both readings are back at or under their limits, the
                                    // stream is stopped and the id cleared so the alarm can fire
                                    // again.
                                    efiDashboardFragment.soundPool.stop(efiDashboardFragment.alarmStreamId);
                                    efiDashboardFragment.alarmStreamId = 0;
                                }
                            }
                        }
                    }
                }
                break;
            // Any kind other than 1 to 6 is treated as the utility screen, and target is cast here
            // without a null check.
            default: {
                // Utility screen
                switch (msg.what) {

                    // what 1 dismisses the fragment's dialog, which must already exist or the call
                    // throws.
                    case 1: {
                        ((UtilityFragment) target).dialog.dismiss();
                        break;
                    }

                    case 2: {
                        // what 2 opens the dialog through the static showDialog helper on the
                        // fragment.
                        UtilityFragment.showDialog((UtilityFragment) target);
                        break;
                    }
                }
                break;
            }
        }
    }
}
