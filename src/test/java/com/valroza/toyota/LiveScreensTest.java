/*
 * Robolectric tests that drive the live-data screens against a simulated ELM327 adapter serving a
 * demo car. Each test starts the server with adapter, connects the activity with connected, opens
 * a screen by its drawer index and then changes the car's readings, polling with until until the
 * shown text follows. Helpers read list rows through their adapter, tick sensors in a picker
 * dialog, send synthetic swipe and drag gestures, find snackbars by walking the view tree and
 * capture the text a view draws. The try-with-resources block closes the server when each test
 * ends.
 */
package com.valroza.toyota;

import static com.valroza.toyota.AppDriver.adapter;
import static com.valroza.toyota.AppDriver.connected;
import static com.valroza.toyota.AppDriver.open;
import static com.valroza.toyota.AppDriver.screen;
import static com.valroza.toyota.AppDriver.dialog;
import static com.valroza.toyota.AppDriver.snackbar;
import static com.valroza.toyota.AppDriver.type;
import static com.valroza.toyota.AppDriver.until;
import static com.valroza.toyota.AppDriver.untilStep;
import static com.valroza.toyota.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import app.ui.ConsoleFragment;
import app.ui.EfiDashboardFragment;
import app.ui.ScanController;
import app.ui.ScanFragment;
import app.ui.SensorsFragment;
import elm327.Car;
import elm327.Elm327Server;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ui.binding.FuelConsumptionBinding;
import ui.binding.GraphViewBinding;

/** The live-data screens (J13-J18), each reached from the drawer with the link and the ECU connected. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreensTest {
    /** Each row of a list as "first text: second text", as the rows show them. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The row is built through getView with no recycled view, so it can be read whether or
            // not it is laid out on screen.
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.sensor_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.sensor_data)).getText());
        }
        return rows;
    }

    /** Opens the sensor picker, leaves ticked exactly the named sensors and presses the button. */
    private static void pick(MainActivity activity, SensorsFragment screen, int button, String... names) {
        // The picker opens as a dialog fragment, and idling the main looper lets its transaction
        // run before it is looked up by tag.
        screen.binding.selectSensorsButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This is a framework DialogFragment in the framework fragment manager, not one from the
        // support manager.
        android.app.DialogFragment fragment = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("add_sensor_dialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            boolean wanted = List.of(names).contains(list.getItemAtPosition(i).toString());
            // Only rows whose checked state differs from the wanted one are clicked. Ticked
            // sensors that are not named get unticked, and named ones get ticked. A name missing
            // from the list is passed over without error.
            if (list.isItemChecked(i) != wanted) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        // The caller chooses the button. In the tests below, the positive button adds the picked
        // sensors to the rows already shown, and the neutral button replaces those rows with the
        // picked ones.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags row n of the list to the right by most of the list's width and lets go. */
    private static void swipe(ListView list, int n) {
        // The row must already be laid out, because getChildAt only returns views that are
        // attached.
        View row = list.getChildAt(n);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // Screen coordinates: 10 px inside the list's left edge and halfway down the row.
        float x = at[0] + 10, y = at[1] + row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // With a 400 px wide list, the points are x, x+40, x+160 and x+320, so the stroke ends 320
        // px to the right of where it started.
        float[] xs = {x, x + 40, x + list.getWidth() * 0.4f, x + list.getWidth() * 0.8f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // All events share the down time t, and their event times step by 100 ms, so the list
            // reads them as one stroke.
            MotionEvent e = MotionEvent.obtain(t, t + 100L * i, actions[i], xs[i], y, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Every snackbar text view on the screen now. */
    static Set<TextView> snackbars(MainActivity activity) {
        // A snackbar's text view is found by the Material snackbar_text id anywhere under the
        // decor view.
        Set<TextView> found = new HashSet<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    /**
     * Depth-first walk over the view tree that adds each match to the set.
     */
    private static void collect(View view, Set<TextView> found) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
    }

    /** Runs the action and waits for a new snackbar with that text. */
    static void expectSnackbar(MainActivity activity, String text, Runnable action) {
        // The snapshot lets a snackbar count only if its text view was not on screen before. An
        // older snackbar that is still showing the same text does not satisfy the wait.
        Set<TextView> before = snackbars(activity);
        action.run();
        until("snackbar " + text, () -> snackbars(activity).stream()
                .anyMatch(t -> !before.contains(t) && t.getText().toString().equals(text)));
    }

    /** Drags the seek bar's thumb from one third to two thirds of its width and lets go. */
    private static void drag(SeekBar seek) {
        long t = SystemClock.uptimeMillis();
        // Coordinates are local to the seek bar, since the events go straight to it. The thumb
        // moves through one third, one half and two thirds of the width, 50 ms apart.
        float y = seek.getHeight() / 2f;
        float[] xs = {seek.getWidth() / 3f, seek.getWidth() / 2f, seek.getWidth() * 2 / 3f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 50L * i, actions[i], xs[i], y, 0);
            seek.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void sensorsAddReplaceSwipeAndClearWithLiveValues() throws Exception {
        // The demo car starts at 750 rpm, 0 km/h and 88 °C coolant, as the first expected rows
        // show.
        Car car = Car.demo();
        try (Elm327Server elm = adapter(car)) {
            MainActivity activity = connected(elm);
            SensorsFragment screen = open(activity, 3);
            ListView list = screen.binding.sensorsList;
            pick(activity, screen, AlertDialog.BUTTON_POSITIVE, "Engine speed", "Vehicle speed");
            until("values", () -> rows(list).equals(List.of("Engine speed: 750 rpm", "Vehicle speed: 0 km/h")));
            // The new readings reach the screen only through its polling of the adapter, so the
            // wait below checks that the rows stay live.
            car.rpm(2000).speed(42);
            until("live values", () -> rows(list).equals(List.of("Engine speed: 2000 rpm", "Vehicle speed: 42 km/h")));
            // The neutral button drops Engine speed and keeps only the two named sensors, in list
            // order.
            pick(activity, screen, AlertDialog.BUTTON_NEUTRAL, "Engine coolant temperature", "Vehicle speed");
            until("replaced", () -> rows(list).equals(List.of("Engine coolant temperature: 88 °C", "Vehicle speed: 42 km/h")));
            // The positive button appends Engine speed after the two rows already shown.
            pick(activity, screen, AlertDialog.BUTTON_POSITIVE, "Engine speed");
            // The swipe helper needs laid-out children, so the test waits for all three before
            // dragging.
            until("three rows laid out", () -> list.getChildCount() == 3);
            // Swipes the Vehicle speed row, which is the second row.
            swipe(list, 1);
            until("the swiped row gone", () -> {
                // Each poll advances the main looper by 100 ms so the row's removal can finish.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return rows(list).equals(List.of("Engine coolant temperature: 88 °C", "Engine speed: 2000 rpm"));
            });
            car.coolant(91);
            until("the rest still live", () -> rows(list).get(0).equals("Engine coolant temperature: 91 °C"));
            // Going to another screen and back shows that the chosen sensors and their last values
            // survive the screen being rebuilt.
            open(activity, 4);
            SensorsFragment again = open(activity, 3);
            assertEquals(List.of("Engine coolant temperature: 91 °C", "Engine speed: 2000 rpm"), rows(again.binding.sensorsList));
            // Clearing takes effect at once, so it is asserted without waiting.
            again.binding.clearSensorsButton.performClick();
            assertEquals(List.of(), rows(again.binding.sensorsList));
            // Leaving stops the screen's poll thread, so it can't wait on the shared lock for a reply that never comes.
            open(activity, 0);
        }
    }

    @Test
    public void theCarsActiveTestIsListedAndItsControlsShowTheDemoNoticeWhileUnlicensed() throws Exception {
        try (Elm327Server elm = adapter(Car.demo())) {
            MainActivity activity = connected(elm);
            SensorsFragment screen = open(activity, 3);
            Spinner tests = screen.binding.activeTestsSelector;
            // The only active test the demo car lists is already selected, and the spinner is
            // usable.
            assertEquals("Evaporative system leak test", tests.getSelectedItem().toString());
            assertTrue(tests.isEnabled());
            until("the test selected", () -> "OFF".equals(screen.binding.activeTestValue.getText().toString()));
            String demo = activity.getString(R.string.Active_tests_is_not_available_in_demo_version);
            // The same notice text appears four times. It passes only because expectSnackbar looks
            // for a new text view each time.
            expectSnackbar(activity, demo, screen.binding.buttonPlus::performClick);
            expectSnackbar(activity, demo, screen.binding.buttonMinus::performClick);
            expectSnackbar(activity, demo, () -> drag(screen.binding.activeTestSeek));
            expectSnackbar(activity, demo, screen.binding.buttonOff::performClick);
            // After all four controls have been tried, the screen's last value is still empty and
            // the sum of its test and seek values is still zero.
            assertEquals("", screen.lastValue);
            assertEquals(0, screen.activeTestValue + screen.seekValue);
        }
    }

    @Test
    public void graphsPlotTwoSensorsWithValueMinMaxAverageAndFocus() throws Exception {
        Car car = Car.demo();
        try (Elm327Server elm = adapter(car)) {
            MainActivity activity = connected(elm);
            ScanFragment screen = open(activity, 4);
            GraphViewBinding b = screen.binding;
            // Values are shown with three decimals: 750 rpm is shown as "750.000".
            choose(b.sensor1, "Engine speed");
            choose(b.sensor2, "Engine coolant temperature");
            until("both series", () -> b.value1.getText().toString().equals("750.000")
                    && b.value2.getText().toString().equals("88.000"));
            // The rpm goes 750, then 1000, then 500, so the series minimum is 500 and its maximum
            // 1000. The average of the samples must lie strictly between them.
            car.rpm(1000);
            until("the new rpm", () -> b.value1.getText().toString().equals("1000.000"));
            car.rpm(500);
            until("a lower rpm", () -> b.value1.getText().toString().equals("500.000"));
            assertEquals("500.000", b.min1.getText().toString());
            assertEquals("1000.000", b.max1.getText().toString());
            double average = Double.parseDouble(b.average1.getText().toString());
            assertTrue(average > 500 && average < 1000);
            // The coolant never changes, so its maximum stays at the demo's 88.
            assertEquals("88.000", b.max2.getText().toString());
            // Tapping a value focuses its series: index 0 or 1. Tapping the focused series again
            // clears the focus to -1.
            b.value1.performClick();
            assertEquals(0, b.chart.getFocus());
            b.value2.performClick();
            assertEquals(1, b.chart.getFocus());
            b.value2.performClick();
            assertEquals(-1, b.chart.getFocus());
        }
    }

    /**
     * If several items share the label, the last one wins. The idle lets the selection listener
     * run before the caller reads the screen.
     */
    private static void choose(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(label)) spinner.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fuelConsumptionShowsRateEconomyTripsResetAndAlarm() throws Exception {
        // The test car runs at 60 km/h with 10 g/s of air, which the expected figures below are
        // derived from.
        Car car = Car.demo().speed(60).maf(10);
        try (Elm327Server elm = adapter(car)) {
            MainActivity activity = connected(elm);
            // The saved trips, totals and odometer are written before the screen opens so that it
            // starts from them. commit writes them at once.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putFloat("trip_a", 12.21f)
                    .putFloat("trip_b", 45.61f).putFloat("consumed_total_a", 1.5f).putFloat("consumed_total_b", 4.5f)
                    .putFloat("odometer", 1234.2f).commit();
            ScanController screen = open(activity, 6);
            FuelConsumptionBinding b = screen.binding;
            // 10 g/s of air at 14.7:1 is 3.32 L/h of petrol; at 60 km/h that is 5.54 L/100 km.
            until("live figures", () -> b.lphValue.getText().toString().equals("3.32")
                    && b.speedValue.getText().toString().equals("60") && b.l100kmValue.getText().toString().equals("5.54"));
            // The demo's coolant and engine speed, shown as whole numbers.
            assertEquals("88", b.coolantTempValue.getText().toString());
            assertEquals("750", b.engineSpeedValue.getText().toString());
            // The trips go on from the saved totals, 0.0167 km a second at 60 km/h.
            assertEquals(12.2, Double.parseDouble(b.tripAValue.getText().toString()), 0.25);
            assertEquals(45.6, Double.parseDouble(b.tripBValue.getText().toString()), 0.25);
            // The saved 1234.2 is shown without decimals, as "1234".
            assertEquals("1234", b.odometerValue.getText().toString());
            // The trip A average starts with the current 5.54 L/100 km figure. The part after the
            // slash is not checked.
            assertTrue(b.l100kmAverageAValue.getText().toString().startsWith("5.54 / "));
            // A long press on trip A's control resets that trip only. The idle runs the reset
            // before the checks.
            b.tripABack.performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("0.0", b.tripAValue.getText().toString());
            assertTrue(Double.parseDouble(b.consumedAValue.getText().toString()) < 0.01);
            assertEquals(45.6, Double.parseDouble(b.tripBValue.getText().toString()), 0.25);
            // At 88 °C no alarm has played. Raising the coolant to 111 makes the screen play the
            // alarm sound on its sound pool.
            assertFalse(shadowOf(screen.soundPool).wasResourcePlayed(R.raw.alarm));
            car.coolant(111);
            until("the overheat alarm", () -> b.coolantTempValue.getText().toString().equals("111")
                    && shadowOf(screen.soundPool).wasResourcePlayed(R.raw.alarm));
        }
    }

    /** An update that the worker queued before the screen was left is dropped, not run on the screen let go. */
    @Test
    public void leavingFuelConsumptionWithAnUpdateQueuedIsSafe() throws Exception {
        try (Elm327Server elm = adapter(Car.demo())) {
            MainActivity activity = connected(elm);
            ScanController screen = open(activity, 6);
            until("live figures", () -> screen.binding.engineSpeedValue.getText().toString().equals("750"));
            // Steps until the screen's poll handler holds a message with what 0, so the screen is
            // left with an update still pending.
            untilStep("an update queued", () -> screen.pollTask.hasMessages(0));
            ListView drawer = activity.navigationDrawer.drawerListView;
            // Drawer entry 0 navigates away. Executing the pending transactions makes the removal
            // complete before isAdded is checked.
            drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
            activity.getSupportFragmentManager().executePendingTransactions();
            assertFalse(screen.isAdded());
            // Idling delivers the queued message after the screen is gone. The test passes if
            // nothing throws.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Collects the text a view draws. */
    static final class TextCanvas extends Canvas {
        /**
         * The texts in the order the view drew them.
         */
        final List<String> texts = new ArrayList<>();

        TextCanvas(View view) {
            // The bitmap is sized to the view, so the view must already be laid out.
            // Bitmap.createBitmap rejects a zero width or height.
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Only this drawText overload is captured, and nothing is painted. Text drawn through
            // other overloads is not recorded.
            texts.add(text);
        }
    }

    static List<String> drawn(View view) {
        TextCanvas canvas = new TextCanvas(view);
        view.draw(canvas);
        return canvas.texts;
    }

    @Test
    public void efiDashboardSweepsThenFollowsTheCarAndATapTogglesTheTemperatureBars() throws Exception {
        Car car = Car.demo().speed(80).rpm(2500).coolant(90);
        try (Elm327Server elm = adapter(car)) {
            MainActivity activity = connected(elm);
            EfiDashboardFragment screen = open(activity, 7);
            Gauge gauge = screen.gauge;
            // On opening, the needles first sweep to the gauge's maxima before they follow the
            // car.
            until("the sweep up", () -> gauge.targetSpeed == gauge.getMaxSpeed() && gauge.targetRPM == gauge.getMaxRPM()
                    && gauge.targetCoolantTemp == gauge.getMaxCoolantTemp());
            // When the sweep is over, gaugesEnabled is false and each needle's target matches the
            // car's speed, rpm and coolant.
            until("the needles on the car", () -> !screen.gaugesEnabled && gauge.targetSpeed == 80
                    && gauge.targetRPM == 2500 && gauge.targetCoolantTemp == 90);
            // 2.5 g/s of air is 0.83 L/h; at 80 km/h that is 1.04 L/100 km. Then the coolant and ATF bars' numbers.
            List<String> lcd = drawn(gauge);
            // The first drawn text is an empty string. It is followed by the rate and the economy.
            assertEquals(List.of("", "0.83 L/H", "1.04 L/100 km"), lcd.subList(0, 3));
            assertEquals(5, lcd.size());
            // A tap on the screen hides the two bar numbers, leaving three texts. A second tap
            // brings them back, making five again.
            screen.getView().performClick();
            assertEquals(3, drawn(gauge).size());
            screen.getView().performClick();
            assertEquals(5, drawn(gauge).size());
        }
    }

    @Test
    public void consoleSendsEchoesRepeatsClearsAndSavesItsLog() throws Exception {
        try (Elm327Server elm = adapter(Car.demo())) {
            MainActivity activity = connected(elm);
            ConsoleFragment screen = open(activity, 8);
            // These binding fields are cast to the widget types the test uses: the command field,
            // the log list, the repeat box and the send control.
            EditText edit = (EditText) screen.binding.divider;
            ListView log = (ListView) screen.binding.textView;
            edit.setText("0105");
            // A full Enter press, down then up, sends the typed command.
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            // One command adds three log lines: the sent text, the raw reply ending in the prompt,
            // and the round-trip time.
            until("the reply", () -> lines(log).size() == 3);
            assertEquals("Sent 0105", lines(log).get(0));
            assertEquals("Received\n41 05 80 \n\n>", lines(log).get(1));
            assertTrue(lines(log).get(2).matches("Time: \\d+ ms"));
            // The command field is emptied after sending.
            assertEquals("", edit.getText().toString());
            edit.setText("manualinit");
            // Clicking this control sends the typed text, as Enter does.
            screen.binding.container.performClick();
            assertEquals(List.of("Sent manualinit", "Received\nAutomatic initialization disabled"), lines(log).subList(3, 5));
            assertTrue(activity.autoConnectEnabled);
            // After AUTOINIT is sent, the activity's auto-connect flag is off.
            edit.setText("AUTOINIT");
            screen.binding.container.performClick();
            assertFalse(activity.autoConnectEnabled);
            shadowOf(activity).clickMenuItem(R.id.action_console_clear);
            assertEquals(List.of(), lines(log));
            ((CheckBox) screen.binding.deviceList).setChecked(true);
            edit.setText("010C");
            screen.binding.container.performClick();
            until("three repeats", () -> lines(log).stream().filter(l -> l.equals("Received\n41 0C 0B B8 \n\n>")).count() >= 3);
            ((CheckBox) screen.binding.deviceList).setChecked(false);
            shadowOf(activity).clickMenuItem(R.id.action_console_save);
            DialogFragment name = dialog(activity, "Filename set dialog");
            type(name, R.id.filenameEdit, "idle");
            view(name, R.id.OKButton).performClick();
            List<String> saved = lines(log);
            // The file goes under the public Documents folder, in ELMScan/Toyota, with the typed
            // name and a .txt extension.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "ELMScan/Toyota/idle.txt");
            until("the saved notice", () -> (activity.getString(R.string.file) + " " + file + " " + activity.getString(R.string.is_saved) + ".")
                    .equals(snackbar(activity)));
            // The file holds each log line followed by a newline.
            assertEquals(String.join("\n", saved) + "\n", new String(Files.readAllBytes(file.toPath())));
        }
    }

    static List<String> lines(ListView log) {
        List<String> lines = new ArrayList<>();
        // Each log entry is the toString of its adapter item.
        for (int i = 0; i < log.getAdapter().getCount(); i++) lines.add(log.getAdapter().getItem(i).toString());
        return lines;
    }
}
