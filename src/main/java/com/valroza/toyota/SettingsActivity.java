package com.valroza.toyota;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import app.ui.SettingsPreferenceChangeListener;

/**
 * The settings screen over R.xml.preferences. The preferences that SettingsPreferenceChangeListener
 * enables, disables or presets are kept in static fields for it. MainActivity reloads the settings
 * when this screen returns.
 */
public class SettingsActivity extends PreferenceActivity {
    public static Preference injectorFlowPreference;
    public static Preference injectorCountPreference;
    public static Preference engineLoadPreference;
    public static Preference engineDisplacementPreference;
    public static Preference airFuelRatioPreference;
    public static Preference temperatureUnitsPreference;
    public static Preference distanceUnitsPreference;
    public static Preference speedUnitsPreference;
    public static Preference pressureUnitsPreference;
    public static Preference volumeUnitsPreference;
    public static Preference consumptionUnitsPreference;

    public final SettingsPreferenceChangeListener changeListener = new SettingsPreferenceChangeListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        injectorFlowPreference = findPreference("injector_performance");
        injectorCountPreference = findPreference("injection_per_revolution");
        engineLoadPreference = findPreference("load_coef");
        engineDisplacementPreference = findPreference("engine_displacement");
        airFuelRatioPreference = findPreference("stoichiometric_factor");
        temperatureUnitsPreference = findPreference("temperature_unit");
        distanceUnitsPreference = findPreference("distance_unit");
        speedUnitsPreference = findPreference("speed_unit");
        // The fourth unit list of the presets is the torque unit.
        pressureUnitsPreference = findPreference("torque_unit");
        volumeUnitsPreference = findPreference("volume_unit");
        consumptionUnitsPreference = findPreference("fuel_economy_unit");
        bindPreferences(getPreferenceScreen());
    }

    /**
     * Gives every list and text preference the change listener and calls it once with the stored
     * value, in screen order, so summaries, the unit preset and the fuel input rules show from the
     * start. Check boxes keep their own summaries.
     */
    public final void bindPreferences(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                bindPreferences((PreferenceGroup) preference);
            } else if (!(preference instanceof TwoStatePreference)) {
                preference.setOnPreferenceChangeListener(changeListener);
                changeListener.onPreferenceChange(preference,
                        PreferenceManager.getDefaultSharedPreferences(this).getString(preference.getKey(), ""));
            }
        }
    }
}
