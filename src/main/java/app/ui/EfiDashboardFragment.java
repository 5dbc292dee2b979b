/*
 * Shows a landscape gauge dashboard for the engine ECU: onCreateView sizes the gauge scales from
 * the ECU's units and the activity's RPM settings, fills in engine constants with fallbacks, and
 * collects the addresses of connected sensors to poll. A PollingTask is started on every view
 * creation, and a second one becomes workerThread only when ecuOffline is set and at least one
 * sensor qualified. Commands reach waiting threads through pendingCommand and the static LOCK, and
 * onDetach stops workerThread, releases the sound pool and frees the screen orientation again.
 */
package app.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.dialog.ClickHandler;
import app.dialog.ScreenHandler;

import com.valroza.toyota.ECU;
import com.valroza.toyota.Gauge;
import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;

import java.util.ArrayList;

public class EfiDashboardFragment extends androidx.fragment.app.Fragment
{

    /**
     * Static, so every instance of this fragment shares the same monitor.
     */
    public static final Object LOCK = new Object();

    public ActivityCallbacks activityCallbacks;
    /**
     * Addresses of connected primary sensors, in the order chosen by the fuel-consumption type.
     */
    public ArrayList activePidNames;
    public int pidSlot0;
    public int pidSlot1;
    public int pidSlot2;
    public int pidSlot3;
    public int pidSlot4;
    public int pidSlot5;
    public int pidSlot6;
    public int pidSlot7;
    public int pidSlot8;
    public int pidSlot9;
    public int pidSlot10;
    public int pidSlot11;
    public int pidSlot12;

    public int sampleIndex = 0;
    public int retryCount = 0;
    public int pidIndex = 0;
    public int errorCount = 0;
    public String statusText;
    public Gauge gauge;
    public ScreenHandler gaugeUpdater;
    public ECU ecu;
    public Thread workerThread;
    public String pendingCommand;
    public double rpmValue;
    public double speedValue;
    public double coolantValue;
    public double atfValue;

    /**
     * Addresses of connected secondary sensors, from parameter indexes 9 and 10.
     */
    public ArrayList secondaryPidNames;
    public SoundPool soundPool;
    public int alarmStreamId;
    public int alarmSoundId;
    public int pollCounter = 0;
    public int lastRpmIndex = -1;
    public boolean paused = false;
    public boolean gaugesEnabled = true;
    public double fuelRate = 0.0;
    public boolean showTemperature = true;
    public boolean dataAvailable = true;

    public void submitCommand(String command)
    {
        // pendingCommand is written before the notify, so a thread woken on LOCK sees the new
        // command; notify wakes at most one waiter.
        pendingCommand = command;
        
        synchronized (LOCK)
        {
            LOCK.notify();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            this.activityCallbacks = (ActivityCallbacks)activity;
        }
        catch (ClassCastException ex)
        {
            throw new ClassCastException(activity.toString() + " must implement activityCallbacks");
        }

        ((MainActivity)activity).setActionTitle(7);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        activityCallbacks = null;

        if (this.workerThread != null)
        {
            // Only the thread kept in workerThread is interrupted; the PollingTask started earlier
            // in onCreateView is not held in a field.
            this.workerThread.interrupt();
            this.workerThread = null;
        }

        this.gaugeUpdater = null;
        this.gauge = null;
        // A new sound pool is created with each view, so the old one is released here.
        soundPool.release();
        // Undoes the landscape lock set in onCreateView.
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.toyota_efi_dashboard, container, false);
        int fuelConsumptionType = 0;
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        gauge = (Gauge)view.findViewById(R.id.Gauge);
        gauge.setAntialias(((MainActivity)activityCallbacks).antialiasEnabled);
        ecu = ((MainActivity)activityCallbacks).ecu;

        // Units value 1 switches the speed dial to a 160 maximum with 16 segments, 10 per segment;
        // other values keep the gauge's defaults.
        if (ecu.getSpeedUnits() == 1)
        {
            gauge.setMaxSpeedScale(160);
            gauge.setMaxSpeed(160);
            gauge.setSpeedSegments(16);
            gauge.setSpeedScaleSegments(16);
        }

        gauge.setSpeedUnit(ecu.getSpeedUnits());
        gauge.setVolumeUnits(ecu.getVolumeUnits());
        gauge.setFuelEconomyUnits(ecu.getFuelEconomyUnits());

        // Units value 1 moves both temperature dials to a 100 to 280 range with red from 230.
        if (ecu.getTemperatureUnits() == 1)
        {
            gauge.setMaxCoolantTemp(280);
            gauge.setMinCoolantTemp(100);
            gauge.setRedCoolantTemp(230);
            gauge.setMaxATFTemp(280);
            gauge.setMinATFTemp(100);
            gauge.setRedATFTemp(230);
        }

        this.dataAvailable = ((MainActivity)activityCallbacks).overheatAlarmEnabled;
        gauge.setMaxRPM(((MainActivity)activityCallbacks).maxRpm);
        gauge.setMaxRPMScale(((MainActivity)activityCallbacks).maxRpm);
        // Integer division: a maxRpm of 7000 gives 7 segments, 6500 gives 6.
        gauge.setRPMSegments(((MainActivity)activityCallbacks).maxRpm / 1000);
        gauge.setRPMScaleSegments(((MainActivity)activityCallbacks).maxRpm / 1000);
        gauge.setRedZone(((MainActivity)activityCallbacks).redZoneRpm);
        // Up to 10 simultaneous streams on the music stream; the alarm sound is loaded once per
        // view.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        alarmSoundId = soundPool.load(getActivity(), R.raw.alarm, 1);

        LinearLayout gaugesLayout = (LinearLayout)view.findViewById(R.id.gaugesLayout);
        gaugesLayout.setOnClickListener(new ClickHandler(5, this));

        // Started before gaugeUpdater is assigned, and not stored in workerThread.
        new Thread(new PollingTask(this, 0)).start();

        gaugeUpdater = new ScreenHandler(6, this);

        // Displacement and cylinders fall back in order: the ECU's value, then the activity
        // setting, then a fixed default, with 0 meaning unset; e.g. 0 from both sources gives
        // 1500. The result is written back to the ECU.
        double engineDisplacement = ecu.getEngineDisplacement();
        double cylindersCount = ecu.getEngineCylindersCount();

        if (engineDisplacement == 0.0F)
        {
            engineDisplacement = ((MainActivity)activityCallbacks).engineDisplacement;
        }

        if (engineDisplacement == 0.0F)
        {
            engineDisplacement = 1500.0F;
        }

        ecu.setEngineDisplacement(engineDisplacement);

        if (cylindersCount == 0.0F)
        {
            cylindersCount = ((MainActivity)activityCallbacks).cylinderCount;
        }

        if (cylindersCount == 0.0F)
        {
            cylindersCount = 4.0F;
        }

        ecu.setCylindersCount(cylindersCount);

        // The remaining constants have no ECU value: the activity setting is used, or the default
        // when it is 0.
        double injections = ((MainActivity)activityCallbacks).injectionsPerRevolution;

        if (injections == 0.0F)
        {
            injections = 1.0F;
        }

        ecu.setInjectionPerRevolution(injections);

        double injectorPerformance = ((MainActivity)activityCallbacks).injectorPerformance;

        if (injectorPerformance == 0.0F)
        {
            injectorPerformance = 134.23F;
        }

        ecu.setInjectorPerformance(injectorPerformance);

        double loadCoefficient = ((MainActivity)activityCallbacks).loadCoefficient;

        if (loadCoefficient == 0.0F)
        {
            loadCoefficient = 1.0F;
        }

        ecu.setEngineLoadCoefficient(loadCoefficient);

        double veFactor = ((MainActivity)activityCallbacks).volumetricEfficiency;

        if (veFactor == 0.0F)
        {
            veFactor = 95.0F;
        }

        ecu.setVolumetricEfficiency(veFactor);

        double sgFactor = ((MainActivity)activityCallbacks).stoichiometricFactor;

        if (sgFactor == 0.0F)
        {
            sgFactor = 14.7F;
        }

        ecu.setStoichiometricFactor(sgFactor);

        activePidNames = new ArrayList();
        secondaryPidNames = new ArrayList();
        // Each slot holds the ECU parameter id for the parameter index of the same number
        pidSlot2 = ecu.getParameterID(2);
        pidSlot0 = ecu.getParameterID(0);
        pidSlot1 = ecu.getParameterID(1);
        pidSlot7 = ecu.getParameterID(7);
        pidSlot5 = ecu.getParameterID(5);
        pidSlot9 = ecu.getParameterID(9);
        pidSlot3 = ecu.getParameterID(3);
        pidSlot4 = ecu.getParameterID(4);
        pidSlot10 = ecu.getParameterID(10);
        pidSlot6 = ecu.getParameterID(6);
        pidSlot11 = ecu.getParameterID(11);
        pidSlot12 = ecu.getParameterID(12);
        pidSlot8 = ecu.getParameterID(8);
        // The type goes to the ECU before the switch reuses the variable.
        fuelConsumptionType = ((MainActivity)activityCallbacks).fuelConsumptionType;
        ecu.setFuelConsumptionTechnique(fuelConsumptionType);
        int[] primaryPids;

        // Type 0 polls slot 2, type 1 slots 3 and 4, type 3 slot 6, and type 2 or any other value
        // slot 5, each followed by slots 0, 1, 7 and 11.
        switch (fuelConsumptionType)
        {
            case 0:
                primaryPids = new int[]{pidSlot2, pidSlot0, pidSlot1, pidSlot7, pidSlot11};
                break;

            case 1:
                primaryPids = new int[]{pidSlot3, pidSlot4, pidSlot0, pidSlot1, pidSlot7, pidSlot11};
                break;

            case 2:
            case 3:
                // From here the variable holds a parameter id, not the type.
                fuelConsumptionType = (fuelConsumptionType == 3) ? pidSlot6 : pidSlot5;
                primaryPids = new int[]{fuelConsumptionType, pidSlot0, pidSlot1, pidSlot7, pidSlot11};
                break;

            default:
                primaryPids = new int[]{pidSlot5, pidSlot0, pidSlot1, pidSlot7, pidSlot11};
        }

        int[] secondaryPids = new int[]{pidSlot9, pidSlot10};

        for (int pid : primaryPids)
        {
            DeviceInfo info = ecu.getSensor(pid);

            // Sensors whose connected flag is false are dropped, so the name lists can be shorter
            // than the id arrays or even empty.
            if (info.connected)
            {
                activePidNames.add(info.address);
            }
        }

        for (int pid : secondaryPids)
        {
            DeviceInfo info = ecu.getSensor(pid);

            if (info.connected)
            {
                secondaryPidNames.add(info.address);
            }
        }

        // The second worker starts only while ecuOffline is set and at least one sensor qualified;
        // an earlier worker is interrupted first.
        if (((MainActivity)activityCallbacks).ecuOffline)
        {
            if (activePidNames.size() > 0 || secondaryPidNames.size() > 0)
            {
                if (workerThread != null)
                {
                    workerThread.interrupt();
                    workerThread = null;
                }

                workerThread = new Thread(new PollingTask(this, 1));
                workerThread.start();
            }
        }

        ((MainActivity)activityCallbacks).lastCommandId = 7;

        return view;
    }

}
