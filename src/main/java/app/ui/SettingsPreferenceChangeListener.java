/*
 * Keeps the settings screen consistent when a preference changes: it updates the summary text,
 * then for two keys enables or locks dependent preferences held as static fields of
 * SettingsActivity. For fuel_consumption_type it enables only the inputs the chosen method uses.
 * For preset_units it sets and locks the six unit lists, or unlocks them for user. Those static
 * fields must be assigned before any change arrives, and every path returns true, so the new value
 * is always accepted.
 */
package app.ui;

import android.preference.ListPreference;
import android.preference.Preference;

import com.valroza.toyota.SettingsActivity;

public final class SettingsPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    /**
     * Selects entry i, shows that entry's label as the summary and disables the list so the preset
     * cannot be changed by hand; i must index an existing entry, since getEntries()[i] is read
     * directly.
     */
    public static void configurePreference(ListPreference listPreference, int i) {
        listPreference.setValueIndex(i);
        listPreference.setSummary(listPreference.getEntries()[i]);
        listPreference.setEnabled(false);
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        String string = obj.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue gives -1 for a value not in the list, and the summary is then
            // cleared.
            int index = listPreference.findIndexOfValue(string);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else {
            preference.setSummary(string);
        }
        // Enable table: maf turns on air-fuel ratio only; map turns on displacement and air-fuel
        // ratio; load turns on engine load; injector turns on injector flow and count; any other
        // value leaves all five off.
        if (preference.getKey().equals("fuel_consumption_type")) {
            if (string.equals("maf")) {
                SettingsActivity.injectorFlowPreference.setEnabled(false);
                SettingsActivity.injectorCountPreference.setEnabled(false);
                SettingsActivity.engineLoadPreference.setEnabled(false);
                SettingsActivity.engineDisplacementPreference.setEnabled(false);
                SettingsActivity.airFuelRatioPreference.setEnabled(true);
                return true;
            } else if (obj.equals("map")) {
                SettingsActivity.injectorFlowPreference.setEnabled(false);
                SettingsActivity.injectorCountPreference.setEnabled(false);
                SettingsActivity.engineLoadPreference.setEnabled(false);
                SettingsActivity.engineDisplacementPreference.setEnabled(true);
                SettingsActivity.airFuelRatioPreference.setEnabled(true);
                return true;
            } else if (obj.equals("load")) {
                SettingsActivity.injectorFlowPreference.setEnabled(false);
                SettingsActivity.injectorCountPreference.setEnabled(false);
                SettingsActivity.engineLoadPreference.setEnabled(true);
            } else {
                // For injector both injector fields are enabled; any other value disables them.
                SettingsActivity.injectorFlowPreference.setEnabled(obj.equals("injector"));
                SettingsActivity.injectorCountPreference.setEnabled(obj.equals("injector"));
                SettingsActivity.engineLoadPreference.setEnabled(false);
            }
            SettingsActivity.engineDisplacementPreference.setEnabled(false);
            SettingsActivity.airFuelRatioPreference.setEnabled(false);
            return true;
        }
        // Keys other than the two handled here only get the summary update.
        if (!preference.getKey().equals("preset_units")) {
            return true;
        }
        // Index arguments follow temperature, distance, speed, pressure, volume and consumption;
        // metric uses 0 for all six.
        if (string.equals("metric")) {
            configurePreference((ListPreference) SettingsActivity.temperatureUnitsPreference, 0);
            configurePreference((ListPreference) SettingsActivity.distanceUnitsPreference, 0);
            configurePreference((ListPreference) SettingsActivity.speedUnitsPreference, 0);
            configurePreference((ListPreference) SettingsActivity.pressureUnitsPreference, 0);
            configurePreference((ListPreference) SettingsActivity.volumeUnitsPreference, 0);
            configurePreference((ListPreference) SettingsActivity.consumptionUnitsPreference, 0);
            return true;
        }
        // usa uses index 1 for all six.
        if (string.equals("usa")) {
            configurePreference((ListPreference) SettingsActivity.temperatureUnitsPreference, 1);
            configurePreference((ListPreference) SettingsActivity.distanceUnitsPreference, 1);
            configurePreference((ListPreference) SettingsActivity.speedUnitsPreference, 1);
            configurePreference((ListPreference) SettingsActivity.pressureUnitsPreference, 1);
            configurePreference((ListPreference) SettingsActivity.volumeUnitsPreference, 1);
            configurePreference((ListPreference) SettingsActivity.consumptionUnitsPreference, 1);
            return true;
        }
        // uk mixes them: 0 for temperature, 1 for distance, speed and pressure, and 2 for volume
        // and consumption.
        if (string.equals("uk")) {
            configurePreference((ListPreference) SettingsActivity.temperatureUnitsPreference, 0);
            configurePreference((ListPreference) SettingsActivity.distanceUnitsPreference, 1);
            configurePreference((ListPreference) SettingsActivity.speedUnitsPreference, 1);
            configurePreference((ListPreference) SettingsActivity.pressureUnitsPreference, 1);
            configurePreference((ListPreference) SettingsActivity.volumeUnitsPreference, 2);
            configurePreference((ListPreference) SettingsActivity.consumptionUnitsPreference, 2);
            return true;
        }
        // african matches metric except consumption, which takes index 3.
        if (string.equals("african")) {
            configurePreference((ListPreference) SettingsActivity.temperatureUnitsPreference, 0);
            configurePreference((ListPreference) SettingsActivity.distanceUnitsPreference, 0);
            configurePreference((ListPreference) SettingsActivity.speedUnitsPreference, 0);
            configurePreference((ListPreference) SettingsActivity.pressureUnitsPreference, 0);
            configurePreference((ListPreference) SettingsActivity.volumeUnitsPreference, 0);
            configurePreference((ListPreference) SettingsActivity.consumptionUnitsPreference, 3);
            return true;
        }
        // An unrecognised preset changes nothing.
        if (!string.equals("user")) {
            return true;
        }
        // user re-enables the six lists without changing their values, undoing the lock that
        // configurePreference applied.
        SettingsActivity.temperatureUnitsPreference.setEnabled(true);
        SettingsActivity.distanceUnitsPreference.setEnabled(true);
        SettingsActivity.speedUnitsPreference.setEnabled(true);
        SettingsActivity.pressureUnitsPreference.setEnabled(true);
        SettingsActivity.volumeUnitsPreference.setEnabled(true);
        SettingsActivity.consumptionUnitsPreference.setEnabled(true);
        return true;
    }
}
