/*
 * Checks the rules behind the live-data screens by reaching into screen fields, handlers and
 * bindings instead of only tapping. Each test either connects to an Elm327Server that answers for
 * a demo Car or starts with no adapter, then opens a screen by its index through AppDriver.open.
 * Replies are fed in with ecu.compilePID and handlers are called directly, after which the bound
 * TextViews are read. The tests cover the licence gate and countdown of active tests, fuel figures
 * under different unit and average settings, chart readouts over a five-minute window, and saving
 * the console under a storage permission answer.
 */
package com.valroza.toyota;

import static com.valroza.toyota.AppDriver.adapter;
import static com.valroza.toyota.AppDriver.snackbar;
import static com.valroza.toyota.AppDriver.start;
import static com.valroza.toyota.AppDriver.text;
import static com.valroza.toyota.AppDriver.until;
import static com.valroza.toyota.AppDriver.connected;
import static com.valroza.toyota.LiveScreensTest.expectSnackbar;
import static com.valroza.toyota.AppDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;
import app.ui.ConsoleFragment;
import app.ui.DataPoint;
import app.ui.ScanController;
import app.ui.ScanFragment;
import app.ui.SensorsFragment;
import app.ui.SpinnerSelectionListener;
import app.ui.StoragePermissionCallback;
import app.ui.TestSpec;
import elm327.Car;
import elm327.Elm327Server;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import ui.binding.FuelConsumptionBinding;
import ui.binding.GraphViewBinding;

/** The rules under the live-data screens: active tests behind the licence gate, fuel figures, chart readouts, console errors. */
@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest {
    @Test
    public void theCarsActiveTestRunsItsCountdownBehindTheGateAndTheStopTurnsTheSystemOff() throws Exception {
        Car car = Car.demo();
        try (Elm327Server elm = adapter(car)) {
            MainActivity activity = connected(elm);
            SensorsFragment screen = open(activity, 3);
            SeekBar seek = screen.binding.activeTestSeek;
            // OFF means the first active test is selected. A maximum of 1 gives the slider two
            // positions.
            until("the test selected", () -> text(screen.binding.activeTestValue).equals("OFF"));
            assertEquals(1, seek.getMax());
            assertFalse(screen.binding.buttonMinus.isEnabled());
            // In the demo version, pressing + shows this snackbar. The display still changes to ON
            // and + is disabled, but the car is never controlled.
            expectSnackbar(activity, activity.getString(R.string.Active_tests_is_not_available_in_demo_version),
                    screen.binding.buttonPlus::performClick);
            assertEquals("ON", text(screen.binding.activeTestValue));
            assertFalse(screen.binding.buttonPlus.isEnabled());
            assertFalse(car.isControlled(1));
            // Behind the gate: what the licensed + press does with the test and the slider now.
            TestSpec test = screen.currentActiveTest;
            screen.activeTestValue = test.firstDuration;
            screen.seekValue = test.secondDuration;
            screen.activeTestTask.sendEmptyMessage(1);
            screen.lastValue = test.description + screen.ecu.getSendForTestID(screen.activeTestId, screen.testMinValue + seek.getProgress());
            until("the system on", () -> car.isControlled(1));
            until("the countdown", () -> text(screen.binding.activeTestValue).startsWith("Wait "));
            // During the countdown the slider and the off button are disabled, so the test cannot
            // be changed while it runs.
            assertFalse(seek.isEnabled() || screen.binding.buttonOff.isEnabled());
            until("the end of the test", () -> seek.isEnabled() && screen.binding.buttonOff.isEnabled() && !car.isControlled(1));
            assertEquals("OFF", text(screen.binding.activeTestValue));
            // At the end of the test the slider goes back to 0 and lastValue is cleared.
            assertEquals(0, seek.getProgress());
            assertEquals("", screen.lastValue);
            // Leaving stops the screen's poll thread, so it can't wait on the shared lock for a reply that never comes.
            open(activity, 0);
        }
    }

    @Test
    public void aCarThatListsNoServiceEightTestHasNoActiveTests() throws Exception {
        // tids gives a demo car that lists no service 8 test, so the selector shows only the
        // not-supported entry and + stays disabled.
        try (Elm327Server elm = adapter(Car.demo().tids())) {
            MainActivity activity = connected(elm);
            SensorsFragment screen = open(activity, 3);
            assertEquals(activity.getString(R.string.Active_tests_is_not_supported),
                    screen.binding.activeTestsSelector.getSelectedItem().toString());
            assertFalse(screen.binding.buttonPlus.isEnabled());
        }
    }

    @Test
    public void fuelFiguresFollowTheUnitsAndTheAverageSetting() {
        MainActivity activity = start();
        ScanController screen = open(activity, 6);
        FuelConsumptionBinding b = screen.binding;
        screen.instantFuelRate = 9.73;
        screen.instantEconomy = 10;
        screen.averageConsumptionA = 7.5;
        screen.averageEconomyAKml = 10;
        screen.tripA = 250;
        screen.consumedTotalA = 20;
        screen.tripB = 100;
        screen.consumedTotalB = 0;
        screen.odometer = 1609.9;
        screen.refreshDisplay();
        assertEquals("9.73", text(b.lphValue));
        assertEquals("∞", text(b.l100kmValue));
        // The figure before the slash is the running average, 7.50. The one after it comes from
        // the trip: 20 L over 250 km gives 8.00 L/100 km.
        assertEquals("7.50 / 8.00", text(b.l100kmAverageAValue));
        assertEquals("0.00 / 0.00", text(b.l100kmAverageBValue));
        assertEquals("20.0000", text(b.consumedAValue));
        // 1609.9 km is shown truncated as 1609.
        assertEquals("1609", text(b.odometerValue));
        // US gallons, miles per gallon, miles; trip-based averages only.
        activity.ecu.setVolumeUnits(1);
        activity.ecu.setFuelEconomyUnits(1);
        activity.ecu.setDistanceUnits(1);
        activity.fuelConsumptionAverage = 1;
        screen.updateLabels();
        screen.refreshDisplay();
        assertEquals(activity.getString(R.string.Consumption_gh), text(b.lphLabel));
        // 9.73 L/h divided by 3.785 L per US gallon gives 2.57, and 20 L likewise gives 5.2840.
        assertEquals("2.57", text(b.lphValue));
        assertEquals("5.2840", text(b.consumedAValue));
        // 10 km/L times 2.352 gives 23.5 mpg. The trip average is 250 km over 20 L, which is 12.5
        // km/L and so 29.4 mpg.
        assertEquals("23.5", text(b.l100kmValue));
        assertEquals("29.4", text(b.l100kmAverageAValue));
        assertEquals("∞", text(b.l100kmAverageBValue));
        // 250 km is 155.4 miles, and 1609.9 km is 1000 miles.
        assertEquals("155.4", text(b.tripAValue));
        assertEquals("1000", text(b.odometerValue));
        // Imperial gallons and kilometres per litre, the running averages only.
        activity.ecu.setVolumeUnits(2);
        activity.ecu.setFuelEconomyUnits(3);
        activity.fuelConsumptionAverage = 0;
        screen.updateLabels();
        screen.refreshDisplay();
        assertEquals(activity.getString(R.string.Average_economy_a_kml), text(b.l100kmAverageALabel));
        // 9.73 L/h divided by 4.546 L per imperial gallon gives 2.14.
        assertEquals("2.14", text(b.lphValue));
        assertEquals("10.0", text(b.l100kmAverageAValue));
        // Values above three digits are capped, so 1234.5 is shown as 999.
        assertEquals("999", ScanController.formatValue(1234.5));
    }

    /** Feeds one reply per sensor into the ECU, as the screen's worker does, then one update an hour after the last. */
    private static void sample(ScanController screen, int speed, int coolant) {
        // Coolant is sent with the usual OBD offset of 40 added. Setting the last update an hour
        // back makes the handler integrate over 3600 seconds.
        screen.ecu.compilePID("010D", String.format("41 0D %02X \r\r>", speed));
        screen.ecu.compilePID("0105", String.format("41 05 %02X \r\r>", coolant + 40));
        screen.lastUpdateTime = System.currentTimeMillis() - 3_600_000;
        screen.pollTask.handleMessage(Message.obtain(screen.pollTask, 0));
    }

    @Test
    public void fuelUpdatesIntegrateAverageSkipStandstillAndAlarmInFahrenheit() {
        MainActivity activity = start();
        ScanController screen = open(activity, 6);
        FuelConsumptionBinding b = screen.binding;
        // 03E8 is 1000, which OBD scales to 10 g/s of air. 0BB8 is 3000, which scales to 750 rpm.
        screen.ecu.compilePID("0110", "41 10 03 E8 \r\r>");
        screen.ecu.compilePID("010C", "41 0C 0B B8 \r\r>");
        // MAF (parameter 2) 10 g/s is 3.3229 L/h; speed (parameter 1) 60 km/h for an hour is 60 km.
        sample(screen, 60, 88);
        assertEquals("3.32", text(b.lphValue));
        assertEquals("60.0", text(b.tripAValue));
        assertEquals("3.3229", text(b.consumedAValue));
        // 3.3229 L over 60 km is 5.54 L/100 km, and both averages give that figure.
        assertEquals("5.54 / 5.54", text(b.l100kmAverageAValue));
        sample(screen, 0, 88);
        assertEquals("60.0", text(b.tripAValue));
        assertEquals("6.6458", text(b.consumedAValue));
        // The standstill hour still adds fuel, making 6.6458 L. The running average skips that
        // hour, while the trip figure rises to 6.6458 / 60 × 100, about 11.1.
        assertEquals("5.54 / 11.1", text(b.l100kmAverageAValue));
        // 161 km/h reads as 100 mph, counted as 160.9 km.
        screen.ecu.setSpeedUnits(1);
        screen.ecu.setTemperatureUnits(1);
        sample(screen, 161, 110);
        assertEquals("100", text(b.speedValue));
        assertEquals("220.9", text(b.tripAValue));
        // 110 °C is 230 °F and does not sound the alarm. 111 °C reads 232 °F and does.
        assertEquals("230", text(b.coolantTempValue));
        assertFalse(shadowOf(screen.soundPool).wasResourcePlayed(R.raw.alarm));
        sample(screen, 161, 111);
        assertEquals("232", text(b.coolantTempValue));
        assertTrue(shadowOf(screen.soundPool).wasResourcePlayed(R.raw.alarm));
    }

    private static void chartSample(ScanFragment screen, float value) {
        Message msg = screen.scanListener.obtainMessage(0);
        Bundle data = new Bundle();
        data.putFloat("chart_value", value);
        msg.setData(data);
        screen.scanListener.handleMessage(msg);
    }

    @Test
    public void chartReadoutsCoverTheSmoothedFiveMinuteSeriesOfTheChosenSensor() {
        // Smoothing is switched on before start so the chart screen reads the setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("smooth", true).commit();
        MainActivity activity = start();
        ScanFragment screen = open(activity, 4);
        GraphViewBinding b = screen.binding;
        chartSample(screen, 7);
        // Chart position 0 is not selected, so the sample is dropped.
        assertEquals(0, b.chart.getChartData().get(0).size());
        screen.selectedPositions[0] = 1;
        for (float v : new float[] {2, 4, 4, 9}) chartSample(screen, v);
        // The run 4, 4 is smoothed towards 9: 2, 4, 6.5, 9.
        assertEquals(List.of("9.000", "2.000", "9.000", "5.375"), List.of(text(b.value1), text(b.min1), text(b.max1), text(b.average1)));
        DataPoint first = b.chart.getChartData().get(0).get(0);
        // Moving the first point back 301 seconds puts it outside the five-minute window.
        first.timestamp -= 301_000;
        chartSample(screen, 5);
        // The window is now 4, 6.5, 9, 5, which gives a minimum of 4, a maximum of 9 and an
        // average of 24.5 / 4 = 6.125.
        assertEquals(List.of("5.000", "4.000", "9.000", "6.125"), List.of(text(b.value1), text(b.min1), text(b.max1), text(b.average1)));
        // Choosing position 0 clears both the series and the readouts.
        new SpinnerSelectionListener(screen, 0).onItemSelected(b.sensor1, null, 0, 0);
        assertEquals(List.of("0.000", "0.000", "0.000", "0.000"), List.of(text(b.value1), text(b.min1), text(b.max1), text(b.average1)));
        assertEquals(0, b.chart.getChartData().get(0).size());
    }

    @Test
    public void consoleSaveRefusesAnEmptyLogAndADeniedPermission() throws Exception {
        try (Elm327Server elm = adapter(Car.demo())) {
            MainActivity activity = connected(elm);
            ConsoleFragment screen = open(activity, 8);
            shadowOf(activity).clickMenuItem(R.id.action_console_save);
            // Saving an empty log shows only a snackbar.
            until("the empty notice", () -> activity.getString(R.string.Console_Is_Epmty).equals(snackbar(activity)));
            screen.consoleAdapter.add("Sent ATI");
            screen.fileBaseName = "granted";
            Map<String, Boolean> answer = new LinkedHashMap<>();
            answer.put("android.permission.READ_EXTERNAL_STORAGE", false);
            answer.put("android.permission.WRITE_EXTERNAL_STORAGE", false);
            // Refusing both storage permissions shows the write-permission alert instead of
            // saving.
            new StoragePermissionCallback(screen).onActivityResult(answer);
            assertEquals(activity.getString(R.string.write_permission_is_not_granted),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            answer.replaceAll((k, v) -> true);
            new StoragePermissionCallback(screen).onActivityResult(answer);
            // Once permission is granted, the log is written under the public Documents directory
            // with the name fileBaseName.txt, one line per entry.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "ELMScan/Toyota/granted.txt");
            assertEquals("Sent ATI\n", new String(Files.readAllBytes(file.toPath())));
        }
    }
}
