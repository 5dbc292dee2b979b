/*
 * Runs a fuel-consumption dashboard screen. When its view is created, it reads the saved averages,
 * trips and odometer from the default SharedPreferences. It then settles the engine parameters in
 * the ECU, using the ECU's value, then the app setting, then a fixed default. It picks the sensor
 * ids for the chosen fuel technique and collects the commands of the supported ones. If the
 * conditions hold, it starts a ScanWorker thread. refreshDisplay turns the stored kilometre and
 * litre figures into the units chosen by the ECU, and updateLabels picks the matching captions.
 * onDetach saves the figures and interrupts the thread, and postMessage wakes a thread waiting on
 * LOCK.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.dialog.ScreenHandler;
import com.valroza.toyota.ECU;
import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;
import ui.binding.FuelConsumptionBinding;

import java.util.ArrayList;

public class ScanController extends androidx.fragment.app.Fragment {
    /**
     * postMessage calls notify on this monitor, which wakes at most one thread that is waiting on
     * it. A notify sent while no thread waits is lost.
     */
    public static final Object LOCK = new Object();
    public FuelConsumptionBinding binding;
    public ECU ecu;
    public ActivityCallbacks activityCallbacks;
    public SoundPool soundPool;
    public Thread updateThread;

    /**
     * These flags are volatile, so a write from one thread is seen by reads on other threads
     * without locking.
     */
    public volatile boolean isRunning = false;
    public volatile boolean isPolling = false;
    public volatile boolean isLoading = false;
    public volatile boolean isDemoData = false;

    /**
     * Commands of the supported parameters in each group, filled in onCreateView. If both are empty, no worker is
     * started.
     */
    public ArrayList consumptionResults;
    public ArrayList distanceResults;
    /**
     * These hold the ECU ids returned by getParameterID in onCreateView. They are only valid after
     * that method has run.
     */
    public int idFuelTechniqueA;
    public int idSpeed;
    public int idMafRate;
    public int idFuelTechniqueC;
    public int idTripParam;
    public int idEngineLoad;
    public int idIntakeTemp;
    public int idFuelTechniqueD;

    /**
     * Set to the current time in milliseconds just before the worker thread is started.
     */
    public long lastUpdateTime;
    public double instantFuelRate;
    public double instantConsumptionL100;
    public double instantEconomy;

    public int alarmSoundId;
    public int alarmStreamId;
    public boolean alarmEnabled = true;

    /**
     * Each average is kept with its sample count. saveState and onCreateView store and reload
     * both, so they stay paired across sessions.
     */
    public double averageConsumptionA = 0.0;
    public double averageConsumptionB = 0.0;
    public long averageCountA = 0;
    public long averageCountB = 0;

    public double averageEconomyAKml = 0.0;
    public double averageEconomyBKml = 0.0;
    public long averageCountAKml = 0;
    public long averageCountBKml = 0;

    /**
     * refreshDisplay treats trips and the odometer as kilometres and the consumed totals as
     * litres. It converts them only when displaying them, dividing by 1.609, 3.785 or 4.546.
     */
    public double tripA = 0.0;
    public double tripB = 0.0;
    public double consumedTotalA = 0.0;
    public double consumedTotalB = 0.0;

    public double odometer = 0.0;

    public double coolantTemp;
    public double engineRpm;
    /**
     * When shown, these values are cut to whole numbers, so 87.9 appears as 87.
     */
    public double vehicleSpeed;

    public SharedPreferences preferences;

    public String lastMessage;
    /**
     * postMessage sets this field before notifying on LOCK.
     */
    public String pendingMessage;
    public ScreenHandler pollTask;

    @Override
    public final void onDetach() {
        super.onDetach();
        saveState();
        activityCallbacks = null;
        if (updateThread != null) {
            updateThread.interrupt();
            updateThread = null;
        }
        pollTask = null;
        soundPool.release();
    }

    /**
     * Indices 0 to 5 identify the six tiles for the two averages, the two trips and the two
     * consumed totals. These listeners must be attached again whenever binding is inflated again,
     * as onConfigurationChanged does.
     */
    public final void bindLongClickListeners() {
        binding.l100kmAverageABack.setOnLongClickListener(new LongPressListener(this, 0));
        binding.l100kmAverageBBack.setOnLongClickListener(new LongPressListener(this, 1));
        binding.tripABack.setOnLongClickListener(new LongPressListener(this, 2));
        binding.tripBBack.setOnLongClickListener(new LongPressListener(this, 3));
        binding.consumedABack.setOnLongClickListener(new LongPressListener(this, 4));
        binding.consumedBBack.setOnLongClickListener(new LongPressListener(this, 5));
    }

    /**
     * Each value is written through its own editor, and apply saves it asynchronously. Doubles are
     * narrowed to float, which keeps about 7 significant digits: a total of 1234567.89 comes back
     * as 1234567.875.
     */
    public final void saveState() {
        preferences.edit().putFloat("consumption_average_a", (float) averageConsumptionA).apply();
        preferences.edit().putLong("consumption_average_a_count", averageCountA).apply();
        preferences.edit().putFloat("consumption_average_b", (float) averageConsumptionB).apply();
        preferences.edit().putLong("consumption_average_b_count", averageCountB).apply();

        preferences.edit().putFloat("consumption_average_a_kml", (float) averageEconomyAKml).apply();
        preferences.edit().putLong("consumption_average_a_kml_count", averageCountAKml).apply();
        preferences.edit().putFloat("consumption_average_b_kml", (float) averageEconomyBKml).apply();
        preferences.edit().putLong("consumption_average_b_kml_count", averageCountBKml).apply();

        preferences.edit().putFloat("trip_a", (float) tripA).apply();
        preferences.edit().putFloat("trip_b", (float) tripB).apply();
        preferences.edit().putFloat("consumed_total_a", (float) consumedTotalA).apply();
        preferences.edit().putFloat("consumed_total_b", (float) consumedTotalB).apply();
        preferences.edit().putFloat("odometer", (float) odometer).apply();
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            activityCallbacks = (ActivityCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement activityCallbacks");
        }
        ((MainActivity) activity).setActionTitle(6);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating must come first, because bindLongClickListeners, updateLabels and
        // refreshDisplay below all use binding.
        binding = FuelConsumptionBinding.inflate(inflater, container);
        ((MainActivity) activityCallbacks).lastCommandId = 6;

        bindLongClickListeners();

        // The pool allows up to 10 streams on the music stream. The alarm sound loads
        // asynchronously, and alarmSoundId is the handle used to play it later.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        alarmSoundId = soundPool.load(getActivity(), R.raw.alarm, 1);
        alarmEnabled = ((MainActivity) activityCallbacks).overheatAlarmEnabled;

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // getFloat and getLong throw ClassCastException when a key holds a value of another type.
        // Each read is therefore wrapped, so one mismatched entry resets just that value to 0
        // instead of stopping the view from being created.
        try {
            averageConsumptionA = (double) preferences.getFloat("consumption_average_a", 0);
        } catch (Exception e) {
            averageConsumptionA = 0;
        }

        try {
            averageCountA = preferences.getLong("consumption_average_a_count", 0);
        } catch (Exception e) {
            averageCountA = 0;
        }

        try {
            averageConsumptionB = (double) preferences.getFloat("consumption_average_b", 0);
        } catch (Exception e) {
            averageConsumptionB = 0;
        }

        try {
            averageCountB = preferences.getLong("consumption_average_b_count", 0);
        } catch (Exception e) {
            averageCountB = 0;
        }

        try {
            averageEconomyAKml = (double) preferences.getFloat("consumption_average_a_kml", 0);
        } catch (Exception e) {
            averageEconomyAKml = 0;
        }

        try {
            averageCountAKml = preferences.getLong("consumption_average_a_kml_count", 0);
        } catch (Exception e) {
            averageCountAKml = 0;
        }

        try {
            averageEconomyBKml = (double) preferences.getFloat("consumption_average_b_kml", 0);
        } catch (Exception e) {
            averageEconomyBKml = 0;
        }

        try {
            averageCountBKml = preferences.getLong("consumption_average_b_kml_count", 0);
        } catch (Exception e) {
            averageCountBKml = 0;
        }

        try {
            tripA = (double) preferences.getFloat("trip_a", 0);
        } catch (Exception e) {
            tripA = 0;
        }

        try {
            tripB = (double) preferences.getFloat("trip_b", 0);
        } catch (Exception e) {
            tripB = 0;
        }

        try {
            consumedTotalA = (double) preferences.getFloat("consumed_total_a", 0);
        } catch (Exception e) {
            consumedTotalA = 0;
        }

        try {
            consumedTotalB = (double) preferences.getFloat("consumed_total_b", 0);
        } catch (Exception e) {
            consumedTotalB = 0;
        }

        try {
            odometer = (double) preferences.getFloat("odometer", 0);
        } catch (Exception e) {
            odometer = 0;
        }

        // Engine parameters: ECU value, then the app setting, then a fixed default
        ecu = ((MainActivity) activityCallbacks).ecu;
        double engineDisplacement = ecu.getEngineDisplacement();
        double cylindersCount = ecu.getEngineCylindersCount();
        double mainEngineDisplacement = ((MainActivity) activityCallbacks).engineDisplacement;
        // A zero from the ECU falls back to the app setting, and a zero there falls back to 1500.
        // With both at 0 the ECU is given 1500, and since the result is written back, later ECU
        // reads see the same value.
        if (engineDisplacement == 0) {
            engineDisplacement = mainEngineDisplacement;
        }
        if (engineDisplacement == 0) {
            engineDisplacement = 1500;
        }
        ecu.setEngineDisplacement(engineDisplacement);

        double mainCylinderCount = ((MainActivity) activityCallbacks).cylinderCount;
        if (cylindersCount == 0) {
            cylindersCount = mainCylinderCount;
        }
        if (cylindersCount == 0) {
            cylindersCount = 4;
        }
        ecu.setCylindersCount(cylindersCount);

        // This value and the ones after it use only the app setting and a default. The ECU's own
        // value is never checked for them.
        double mainInjectionsPerRevolution = ((MainActivity) activityCallbacks).injectionsPerRevolution;
        if (mainInjectionsPerRevolution == 0) {
            mainInjectionsPerRevolution = 1;
        }
        ecu.setInjectionPerRevolution(mainInjectionsPerRevolution);

        double mainInjectorPerformance = ((MainActivity) activityCallbacks).injectorPerformance;
        if (mainInjectorPerformance == 0) {
            // The float literal is widened to a double, so the ECU receives 134.22999572753906
            // rather than 134.23. Likewise 14.7f below arrives as 14.699999809265137.
            mainInjectorPerformance = 134.23f;
        }
        ecu.setInjectorPerformance(mainInjectorPerformance);

        double mainLoadCoefficient = ((MainActivity) activityCallbacks).loadCoefficient;
        if (mainLoadCoefficient == 0) {
            mainLoadCoefficient = 1;
        }
        ecu.setEngineLoadCoefficient(mainLoadCoefficient);

        double mainVolumetricEfficiency = ((MainActivity) activityCallbacks).volumetricEfficiency;
        if (mainVolumetricEfficiency == 0) {
            mainVolumetricEfficiency = 95;
        }
        ecu.setVolumetricEfficiency(mainVolumetricEfficiency);

        double mainStoichiometricFactor = ((MainActivity) activityCallbacks).stoichiometricFactor;
        if (mainStoichiometricFactor == 0) {
            mainStoichiometricFactor = 14.7f;
        }
        ecu.setStoichiometricFactor(mainStoichiometricFactor);

        consumptionResults = new ArrayList();
        distanceResults = new ArrayList();
        // Parameter indices are mapped to ECU ids once per view. The lists below hold the
        // parameters' commands.
        idFuelTechniqueA = ecu.getParameterID(2);
        idSpeed = ecu.getParameterID(0);
        idMafRate = ecu.getParameterID(1);
        idFuelTechniqueC = ecu.getParameterID(5);
        idTripParam = ecu.getParameterID(9);
        idEngineLoad = ecu.getParameterID(3);
        idIntakeTemp = ecu.getParameterID(4);
        idFuelTechniqueD = ecu.getParameterID(6);

        int fuelTightnessTechnique = ((MainActivity) activityCallbacks).fuelConsumptionType;
        ecu.setFuelConsumptionTechnique(fuelTightnessTechnique);

        int[] consumptionIds;
        // Technique 0 uses A with speed and MAF. Technique 1 uses engine load, intake temperature,
        // speed and MAF. Technique 3 uses D with speed and MAF. Every other value, such as 2 or 4,
        // falls to C with speed and MAF.
        if (fuelTightnessTechnique != 0) {
            if (fuelTightnessTechnique != 1) {
                if (fuelTightnessTechnique == 3) {
                    consumptionIds = new int[]{idFuelTechniqueD, idSpeed, idMafRate};
                } else {
                    consumptionIds = new int[]{idFuelTechniqueC, idSpeed, idMafRate};
                }
            } else {
                consumptionIds = new int[]{idEngineLoad, idIntakeTemp, idSpeed, idMafRate};
            }
        } else {
            consumptionIds = new int[]{idFuelTechniqueA, idSpeed, idMafRate};
        }

        // Labels and figures are drawn before any sensor is queried, so the saved values appear at
        // once.
        updateLabels();
        refreshDisplay();

        int[] distanceIds = new int[]{idTripParam};
        // Unsupported parameters are skipped.
        for (int id : consumptionIds) {
            DeviceInfo item = ecu.getSensor(id);
            if (item.connected) {
                consumptionResults.add(item.address);
            }
        }
        for (int id : distanceIds) {
            DeviceInfo item = ecu.getSensor(id);
            if (item.connected) {
                distanceResults.add(item.address);
            }
        }
        // pollTask is created even when no worker starts below.
        pollTask = new ScreenHandler(3, this);

        // The worker starts only when the activity's ecuOffline flag is set, the dashboard mode is
        // 0, and at least one command list is non-empty. Any earlier thread is interrupted first,
        // so this fragment refers to a single worker.
        if (((MainActivity) activityCallbacks).ecuOffline && ecu.getDashboardMode() == 0 && (consumptionResults.size() > 0 || distanceResults.size() > 0)) {
            lastUpdateTime = System.currentTimeMillis();

            if (updateThread != null) {
                updateThread.interrupt();
                updateThread = null;
            }

            updateThread = new Thread(new ScanWorker(this, 0));
            updateThread.start();
        }

        return binding.rootView;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ((MainActivity) activityCallbacks).applyLocale();

        // A fresh binding is inflated against the current root, then the root's old children are
        // removed and the new root view is added. Listeners, labels and values are applied again
        // because the new views start without them. applyLocale runs before updateLabels fetches
        // the strings.
        LayoutInflater contentView = ((LayoutInflater) getActivity().getSystemService("layout_inflater"));
        ViewGroup layout = (ViewGroup) getView();
        binding = FuelConsumptionBinding.inflate(contentView, layout);

        layout.removeAllViews();
        bindLongClickListeners();
        updateLabels();
        refreshDisplay();
        layout.addView(binding.rootView);
    }

    /**
     * The value is capped at 999, and the number of decimals depends on its size: 9.734 gives
     * "9.73", 12.42 gives "12.4", 153.2 gives "153" and 5000 gives "999". Negative values take the
     * two-decimal branch. String.format without a locale uses the device's decimal separator.
     */
    public static String formatValue(double value) {
        double newValue = Math.min(value, 999);
        return (newValue < 10) ? String.format("%.2f", newValue) : (newValue < 100) ? String.format("%.1f", newValue) : Integer.toString((int) newValue);
    }

    /**
     * Mode 0 shows only valueA and mode 1 shows only valueB. Any other mode shows both, for
     * example mode 2 with "12.4" and "13.1" gives "12.4 / 13.1".
     */
    public static String formatUnitPair(int averageMode, String valueA, String valueB) {
        if (averageMode == 0) {
            return valueA;
        }
        if (averageMode != 1) {
            return valueA + " / " + valueB;
        }
        return valueB;
    }

    public final void refreshDisplay() {
        // Fixed sample values shown when the flag is set
        if (Defaults.DEMO) {
            vehicleSpeed = 74;
            coolantTemp = 87;
            engineRpm = 1173;
            consumedTotalA = 27.43367;
            consumedTotalB = 153.21734;
            instantFuelRate = 9.73;
            instantConsumptionL100 = ECU.getLitersPer100km(instantFuelRate, vehicleSpeed);
            averageConsumptionA = 12.42;
            averageConsumptionB = 19.87;
            tripA = 217.28;
            tripB = 762.71;
            odometer = 1374;
        }

        binding.speedValue.setText(Integer.toString((int) vehicleSpeed));
        binding.coolantTempValue.setText(Integer.toString((int) coolantTemp));
        binding.engineSpeedValue.setText(Integer.toString((int) engineRpm));

        double displayedConsumedA;
        double displayedConsumedB;
        int volumeUnits = ecu.getVolumeUnits();
        // Unit 1 divides litres by 3.785 and unit 2 by 4.546; any other value shows litres. For
        // example 27.43367 L with unit 1 shows as 7.2480.
        if (volumeUnits == 1) {
            displayedConsumedA = consumedTotalA / 3.785;
            displayedConsumedB = consumedTotalB / 3.785;
        } else if (ecu.getVolumeUnits() == 2) {
            displayedConsumedA = consumedTotalA / 4.546;
            displayedConsumedB = consumedTotalB / 4.546;
        } else {
            displayedConsumedA = consumedTotalA;
            displayedConsumedB = consumedTotalB;
        }

        binding.consumedAValue.setText(String.format("%.4f", displayedConsumedA));
        binding.consumedBValue.setText(String.format("%.4f", displayedConsumedB));

        int volumeUnits2 = ecu.getVolumeUnits();
        // Unlike the consumed totals above, a volume unit other than 0, 1 or 2 leaves this text as
        // it was.
        if (volumeUnits2 != 0) {
            if (volumeUnits2 == 1) {
                binding.lphValue.setText(formatValue(instantFuelRate / 3.785));
            } else if (volumeUnits2 == 2) {
                binding.lphValue.setText(formatValue(instantFuelRate / 4.546));
            }
        } else {
            binding.lphValue.setText(formatValue(instantFuelRate));
        }

        int fuelEconomyAverageMode = ((MainActivity) activityCallbacks).fuelConsumptionAverage;

        int fuelEconomyUnits = ecu.getFuelEconomyUnits();
        // Unit 1 turns km/L into miles per US gallon and unit 2 into miles per imperial gallon,
        // while unit 3 shows km/L as it is. For example 10 km/L with unit 1 becomes 10 × 3.785 /
        // 1.609 ≈ 23.5. A zero fuel rate shows "∞".
        if (fuelEconomyUnits != 0) {
            if (fuelEconomyUnits == 1) {
                if (instantFuelRate != 0) {
                    binding.l100kmValue.setText(formatValue((instantEconomy * 3.785) / 1.609));
                } else {
                    binding.l100kmValue.setText("∞");
                }
                String averageEconomyA100Value;
                String averageEconomyB100Value;

                if (consumedTotalA > 0) {
                    // The trip-based figure is miles over gallons. 217.28 km and 27.43367 L give
                    // 135.04 mi / 7.248 gal, which shows as "18.6". The check that consumption is
                    // above 0 keeps the division from running on zero fuel.
                    averageEconomyA100Value = formatValue(tripA / 1.609 / (consumedTotalA / 3.785));
                } else {
                    averageEconomyA100Value = "∞";
                }
                binding.l100kmAverageAValue.setText(formatUnitPair(fuelEconomyAverageMode, formatValue((averageEconomyAKml * 3.785) / 1.609), averageEconomyA100Value));

                if (consumedTotalB > 0) {
                    averageEconomyB100Value = formatValue(tripB / 1.609 / (consumedTotalB / 3.785));
                } else {
                    averageEconomyB100Value = "∞";
                }
                binding.l100kmAverageBValue.setText(formatUnitPair(fuelEconomyAverageMode, formatValue((averageEconomyBKml * 3.785) / 1.609), averageEconomyB100Value));
            } else if (fuelEconomyUnits == 2) {
                if (instantFuelRate != 0) {
                    binding.l100kmValue.setText(formatValue((instantEconomy * 4.546) / 1.609));
                } else {
                    binding.l100kmValue.setText("∞");
                }

                String averageEconomyA100Value;
                String averageEconomyB100Value;
                if (consumedTotalA > 0) {
                    averageEconomyA100Value = formatValue(tripA / 1.609 / (consumedTotalA / 4.546));
                } else {
                    averageEconomyA100Value = "∞";
                }
                binding.l100kmAverageAValue.setText(formatUnitPair(fuelEconomyAverageMode, formatValue((averageEconomyAKml * 4.546) / 1.609), averageEconomyA100Value));

                if (consumedTotalB > 0) {
                    averageEconomyB100Value = formatValue(tripB / 1.609 / (consumedTotalB / 4.546));
                } else {
                    averageEconomyB100Value = "∞";
                }
                binding.l100kmAverageBValue.setText(formatUnitPair(fuelEconomyAverageMode, formatValue((averageEconomyBKml * 4.546) / 1.609), averageEconomyB100Value));
            } else if (fuelEconomyUnits == 3) {
                if (instantFuelRate != 0) {
                    binding.l100kmValue.setText(formatValue(instantEconomy));
                } else {
                    binding.l100kmValue.setText("∞");
                }

                String averageEconomyA100Value;
                String averageEconomyB100Value;
                if (consumedTotalA > 0) {
                    averageEconomyA100Value = formatValue(tripA / consumedTotalA);
                } else {
                    averageEconomyA100Value = "∞";
                }
                binding.l100kmAverageAValue.setText(formatUnitPair(fuelEconomyAverageMode, formatValue(averageEconomyAKml), averageEconomyA100Value));

                if (consumedTotalB > 0) {
                    averageEconomyB100Value = formatValue(tripB / consumedTotalB);
                } else {
                    averageEconomyB100Value = "∞";
                }
                binding.l100kmAverageBValue.setText(formatUnitPair(fuelEconomyAverageMode, formatValue(averageEconomyBKml), averageEconomyB100Value));
            }
        } else {
            // In L/100 km mode, instant consumption is shown only while the vehicle moves; at
            // speed 0 the field shows "∞".
            if (vehicleSpeed != 0) {
                binding.l100kmValue.setText(formatValue(instantConsumptionL100));
            } else {
                binding.l100kmValue.setText("∞");
            }

            String averageEconomyA100Value;
            String averageEconomyB100Value;
            if (tripA > 0) {
                // Litres per 100 km over the trip: 27.43367 L over 217.28 km gives 100 / 217.28 ×
                // 27.43367 ≈ 12.6. A trip of 0 shows "∞".
                averageEconomyA100Value = formatValue((100 / tripA) * consumedTotalA);
            } else {
                averageEconomyA100Value = "∞";
            }
            binding.l100kmAverageAValue.setText(formatUnitPair(fuelEconomyAverageMode, formatValue(averageConsumptionA), averageEconomyA100Value));

            if (tripB > 0) {
                averageEconomyB100Value = formatValue((100 / tripB) * consumedTotalB);
            } else {
                averageEconomyB100Value = "∞";
            }
            binding.l100kmAverageBValue.setText(formatUnitPair(fuelEconomyAverageMode, formatValue(averageConsumptionB), averageEconomyB100Value));
        }

        // Distance unit 0 shows kilometres. Unit 1 divides by 1.609, so an odometer of 1374 shows
        // as 853 after the cast truncates it. Any other unit leaves these texts unchanged.
        if (ecu.getDistanceUnits() == 0) {
            binding.tripAValue.setText(String.format("%.1f", tripA));
            binding.tripBValue.setText(String.format("%.1f", tripB));
            binding.odometerValue.setText(String.format("%d", (int) odometer));
            return;
        }

        if (ecu.getDistanceUnits() == 1) {
            binding.tripAValue.setText(String.format("%.1f", tripA / 1.609));
            binding.tripBValue.setText(String.format("%.1f", tripB / 1.609));
            binding.odometerValue.setText(String.format("%d", (int) (odometer / 1.609)));
        }
    }

    /**
     * Each unit setting picks the matching caption resources. A value that no branch handles
     * leaves its caption unchanged, and volume units 1 and 2 share the same gallon captions.
     */
    public final void updateLabels() {
        int volumeUnits = ecu.getVolumeUnits();
        if (volumeUnits != 0) {
            if (volumeUnits == 1 || volumeUnits == 2) {
                binding.lphLabel.setText(getString(R.string.Consumption_gh));
                binding.consumedALabel.setText(getString(R.string.Fuel_consumed_a_g));
                binding.consumedBLabel.setText(getString(R.string.Fuel_consumed_b_g));
            }
        } else {
            binding.lphLabel.setText(getString(R.string.Consumption_lh));
            binding.consumedALabel.setText(getString(R.string.Fuel_consumed_a));
            binding.consumedBLabel.setText(getString(R.string.Fuel_consumed_b));
        }

        int fuelEconomyUnits = ecu.getFuelEconomyUnits();
        if (fuelEconomyUnits != 0) {
            if (fuelEconomyUnits == 1 || fuelEconomyUnits == 2) {
                binding.l100kmLabel.setText(getString(R.string.Instant_economy_mpg));
                binding.l100kmAverageALabel.setText(getString(R.string.Average_economy_a_mpg));
                binding.l100kmAverageBLabel.setText(getString(R.string.Average_economy_b_mpg));
            } else if (fuelEconomyUnits == 3) {
                binding.l100kmLabel.setText(getString(R.string.Instant_economy_kml));
                binding.l100kmAverageALabel.setText(getString(R.string.Average_economy_a_kml));
                binding.l100kmAverageBLabel.setText(getString(R.string.Average_economy_b_kml));
            }
        } else {
            binding.l100kmLabel.setText(getString(R.string.Instant_consumption_l100));
            binding.l100kmAverageALabel.setText(getString(R.string.Average_consumption_a_l100));
            binding.l100kmAverageBLabel.setText(getString(R.string.Average_consumption_b_l100));
        }

        int speedUnits = ecu.getSpeedUnits();
        if (speedUnits != 0) {
            if (speedUnits == 1) {
                binding.speedLabel.setText(getString(R.string.Vehicle_speed_mph));
            }
        } else {
            binding.speedLabel.setText(getString(R.string.Vehicle_speed_kmh));
        }

        int distanceUnits = ecu.getDistanceUnits();
        if (distanceUnits != 0) {
            if (distanceUnits == 1) {
                binding.tripALabel.setText(getString(R.string.Trip_a_miles));
                binding.tripBLabel.setText(getString(R.string.Trip_b_miles));
                binding.odometerLabel.setText(getString(R.string.Odometer_miles));
            }
        } else {
            binding.tripALabel.setText(getString(R.string.Trip_a_km));
            binding.tripBLabel.setText(getString(R.string.Trip_b_km));
            binding.odometerLabel.setText(getString(R.string.Odometer));
        }

        int temperatureUnits = ecu.getTemperatureUnits();
        // Temperature unit 0 gives Celsius and unit 1 gives Fahrenheit; any other value leaves the
        // caption unchanged.
        if (temperatureUnits != 0) {
            if (temperatureUnits == 1) {
                binding.coolantTempLabel.setText(getString(R.string.Coolant_temp_f));
                return;
            }
            return;
        }
        binding.coolantTempLabel.setText(getString(R.string.Coolant_temp_c));
    }

    public final void postMessage(String message) {
        // The message is written before the block that notifies. A thread that wakes from
        // LOCK.wait() has to take LOCK again, so it sees this value.
        pendingMessage = message;
        synchronized (LOCK) {
            LOCK.notify();
        }
    }
}
