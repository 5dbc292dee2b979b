/*
 * Robolectric tests of the settings screen: which fuel inputs each fuel method enables, how unit
 * presets fill and lock the six unit lists, and what the main activity applies once it gets the
 * result back. Helpers find a preference's row in the list, tap it, then click an item in the
 * alert dialog that opens or type into its text field and press OK.
 */
package com.valroza.toyota;

import static com.valroza.toyota.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen (J3): what it offers, its enabling rules and what the app takes on return. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The fuel-estimate inputs, whose enabled state depends on fuel_consumption_type.
     */
    private static final String[] FUEL_INPUTS = {"injector_performance", "injection_per_revolution", "load_coef",
            "engine_displacement", "stoichiometric_factor"};
    /**
     * The six unit lists. The units helper reports their entries in this order.
     */
    private static final String[] UNITS = {"temperature_unit", "distance_unit", "speed_unit", "torque_unit",
            "volume_unit", "fuel_economy_unit"};

    @Test
    public void settingsFromTheMenuAreTakenOnReturn() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen is started for a result with request code 1.
        assertEquals(1, started.requestCode);
        // The activity is built from the captured intent, so it sees what the main activity sent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        // Choosing a preset fills in the unit lists and locks them, as the disabled temperature
        // unit shows.
        choose(settings, "preset_units", "usa");
        assertEquals("USA", settings.findPreference("preset_units").getSummary());
        assertEquals("°F", settings.findPreference("temperature_unit").getSummary());
        assertFalse(settings.findPreference("temperature_unit").isEnabled());
        choose(settings, "fuel_consumption_type", "injector");
        // The typed "10" becomes 10000 in the main activity's maxRpm.
        type(settings, "maxrpm", "10");
        assertEquals("10", settings.findPreference("maxrpm").getSummary());
        choose(settings, "lang", "ru");
        // After this tap, the main activity's window does not carry the keep-screen-on flag.
        tap(settings, "keep_screen_on");
        settings.finish();
        // The result is delivered against the captured intent, as the main activity would get it
        // on return.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Each of the six units is at index 1 once the USA preset has been applied.
        assertEquals(List.of(1, 1, 1, 1, 1, 1), List.of(activity.temperatureUnit, activity.distanceUnit,
                activity.speedUnit, activity.torqueUnit, activity.volumeUnit, activity.fuelEconomyUnit));
        // The injector method is taken as fuel consumption type 3.
        assertEquals(3, activity.fuelConsumptionType);
        assertEquals(10000, activity.maxRpm);
        assertEquals("ru", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void fuelMethodEnablesItsInputsAndPresetsLockTheUnitLists() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // maf enables only the stoichiometric factor. map adds engine displacement, load enables
        // only the load coefficient and injector enables its two inputs.
        assertEquals("maf", enabled(settings, "fuel_consumption_type", "maf"), "stoichiometric_factor");
        assertEquals("map", enabled(settings, "fuel_consumption_type", "map"), "engine_displacement stoichiometric_factor");
        assertEquals("load", enabled(settings, "fuel_consumption_type", "load"), "load_coef");
        assertEquals("injector", enabled(settings, "fuel_consumption_type", "injector"),
                "injector_performance injection_per_revolution");
        // Each preset with the unit entries it sets, in UNITS order. For all of them the lists are
        // expected to be locked.
        String[][] presets = {{"metric", "°C km km/h N·m Litres L/100 km"}, {"usa", "°F miles mph lb·ft US gallons mpg (US)"},
                {"uk", "°C miles mph lb·ft UK gallons mpg (UK)"}, {"african", "°C km km/h N·m Litres km/L"}};
        for (String[] preset : presets) {
            choose(settings, "preset_units", preset[0]);
            assertEquals(preset[0], preset[1], units(settings, false));
        }
        // user unlocks the lists and keeps the entries last set, so they match the african row.
        choose(settings, "preset_units", "user");
        assertEquals("°C km km/h N·m Litres km/L", units(settings, true));
    }

    /** The summaries (entries) of the six unit lists, checked to be all enabled or all locked. */
    private static String units(SettingsActivity settings, boolean enabled) {
        // Also checks that each list's summary equals its chosen entry.
        return Arrays.stream(UNITS).map(key -> {
            ListPreference list = (ListPreference) settings.findPreference(key);
            assertEquals(key, enabled, list.isEnabled());
            assertEquals(key, list.getEntry(), list.getSummary());
            return list.getEntry().toString();
        }).collect(Collectors.joining(" "));
    }

    /** The fuel inputs left enabled after choosing the value. */
    private static String enabled(SettingsActivity settings, String key, String value) {
        choose(settings, key, value);
        // The result lists keys in FUEL_INPUTS order, separated by spaces.
        return Arrays.stream(FUEL_INPUTS).filter(k -> settings.findPreference(k).isEnabled())
                .collect(Collectors.joining(" "));
    }

    /** Taps the preference's row on the settings screen. */
    private static void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The adapter can hold items that are not preferences. Only a Preference with this key
            // is clicked, using the adapter's item id.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The preference has no row on the screen.
        throw new AssertionError("no row " + key);
    }

    /** Opens the list preference and picks the entry whose value is given. */
    private static void choose(SettingsActivity settings, String key, String value) {
        tap(settings, key);
        ListPreference list = (ListPreference) settings.findPreference(key);
        // The dialog the tap just opened is the latest alert dialog. The item index is the value's
        // position in the list preference.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(list.findIndexOfValue(value));
        shadowOf(Looper.getMainLooper()).idle();
        // Checks that the click stored the chosen value.
        assertEquals(key, value, list.getValue());
    }

    /** Opens the text preference, types the text and presses OK. */
    private static void type(SettingsActivity settings, String key, String text) {
        tap(settings, key);
        ((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
