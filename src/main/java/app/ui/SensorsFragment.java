/*
 * Shows a list of chosen ECU sensors beside a set of active-test controls, and keeps the chosen
 * sensors across detach and re-create. onCreateView binds the views and fills the sensor list,
 * either from canned demo replies or from the activity's ecuList. It then fills the test spinner
 * from the ECU, wires the button, swipe and seek listeners, and starts a poll thread outside demo
 * mode. addSensor and refreshSensorNames keep sensorItems, selectedSensors and selectedNames in
 * step, with the volatile running flag cleared while they change. onDetach writes the selection
 * back into ecuList, then drops the activity reference and interrupts the threads.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valroza.toyota.ECU;
import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;

import app.dialog.ScreenHandler;
import app.dialog.SwipeCallbacks;
import ui.binding.SensorsBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SensorsFragment extends androidx.fragment.app.Fragment {
  /**
   * Static, so every instance waits and notifies on the same monitor; notifyResponse wakes one
   * thread waiting on it.
   */
  public static final Object lock = new Object();
  public ArrayList activeTests;
  public ActivityCallbacks activityCallbacks;
  public ScreenHandler activeTestTask;
  /**
   * Read together with seekValue by updateButtonStates: any value above zero disables the minus,
   * plus and off buttons.
   */
  public volatile int activeTestValue = 0;
  public TestSpec currentActiveTest;
  public ECU ecu;
  public SensorsBinding binding;
  public Thread idleThread;
  public volatile String lastValue = "";
  public int activeTestId;
  public String pendingCommand;
  public Thread pollThread;
  /**
   * Row maps for sensorAdapter, each holding sensor_description and sensor_value; addSensor
   * appends to this list and selectedSensors together, keeping row positions aligned with
   * selectedSensors.
   */
  public ArrayList sensorItems;
  public SimpleAdapter sensorAdapter;
  public int testMinValue;
  public int testValue;
  /**
   * Distinct addresses of selectedSensors in first-seen order, rebuilt in place by
   * refreshSensorNames.
   */
  public volatile ArrayList selectedNames;
  public ArrayList selectedSensors;
  public String responseData;

  /**
   * Cleared while addSensor changes the sensor lists and set again once they agree.
   */
  public volatile boolean running = false;
  public volatile int seekValue = 0;
  public volatile int selectedActiveTest = 0;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.sensors_layout, container, false);
    SensorsBinding binding = null;
    // i tracks the ID being checked; binding stays null if any lookup fails, and the check after
    // the chain throws naming that ID.
    int i = R.id.active_test_seek;
    SeekBar activeTestSeek =
        (SeekBar) com.google.android.material.timepicker.a_2.a0(view, R.id.active_test_seek);
    if (activeTestSeek != null) {
      i = R.id.active_test_value;
      TextView activeTestValueText =
          (TextView) com.google.android.material.timepicker.a_2.a0(view, R.id.active_test_value);
      if (activeTestValueText != null) {
        i = R.id.active_tests_selector;
        Spinner activeTestsSelector =
            (Spinner) com.google.android.material.timepicker.a_2.a0(view, R.id.active_tests_selector);
        if (activeTestsSelector != null) {
          i = R.id.button_minus;
          Button buttonMinus =
              (Button) com.google.android.material.timepicker.a_2.a0(view, R.id.button_minus);
          if (buttonMinus != null) {
            i = R.id.button_off;
            Button buttonOff =
                (Button) com.google.android.material.timepicker.a_2.a0(view, R.id.button_off);
            if (buttonOff != null) {
              i = R.id.button_plus;
              Button buttonPlus =
                  (Button) com.google.android.material.timepicker.a_2.a0(view, R.id.button_plus);
              if (buttonPlus != null) {
                i = R.id.clear_sensors_button;
                Button clearSensorsButton =
                    (Button) com.google.android.material.timepicker.a_2.a0(view, R.id.clear_sensors_button);
                if (clearSensorsButton != null) {
                  i = R.id.layout;
                  // This view must be present, but it is not kept in the binding.
                  if (com.google.android.material.timepicker.a_2.a0(view, R.id.layout) != null) {
                    i = R.id.select_sensors_button;
                    Button selectSensorsButton =
                        (Button) com.google.android.material.timepicker.a_2.a0(view, R.id.select_sensors_button);
                    if (selectSensorsButton != null) {
                      i = R.id.sensors_list;
                      ListView sensorsList =
                          (ListView) com.google.android.material.timepicker.a_2.a0(view, R.id.sensors_list);
                      if (sensorsList != null) {
                        binding =
                            new SensorsBinding(
                                (RelativeLayout) view,
                                activeTestSeek,
                                activeTestValueText,
                                activeTestsSelector,
                                buttonMinus,
                                buttonOff,
                                buttonPlus,
                                clearSensorsButton,
                                selectSensorsButton,
                                sensorsList);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    if (binding == null) {
      String resourceName = view.getResources().getResourceName(i);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
    this.binding = binding;

    sensorItems = new ArrayList<>();
    // The from and to arrays map each row map's two keys onto the sensor_name and sensor_data
    // views of sensor_item.
    sensorAdapter =
        new SimpleAdapter(
            getActivity(),
            sensorItems,
            R.layout.sensor_item,
            new String[] {"sensor_description", "sensor_value"},
            new int[] {R.id.sensor_name, R.id.sensor_data});
    binding.sensorsList.setAdapter(sensorAdapter);

    selectedSensors = new ArrayList<>();
    selectedNames = new ArrayList<>();

    // In demo mode the ECU is given a fixed reply for each request string before
    // getSupportedSensors is asked, so the list fills without a live connection.
    if (Defaults.DEMO) {
      ecu = ((MainActivity) activityCallbacks).ecu;

      ecu.selectECU(20, -1);

      ecu.compilePID("2100", "61 00 FF FF FF FF \r\r>");
      ecu.compilePID("2120", "61 20 FF FF FF FF \r\r>");
      ecu.compilePID("2140", "61 40 FF FF FF FF \r\r>");
      ecu.compilePID("2150", "61 50 FF FF FF FF \r\r>");
      ecu.compilePID("2160", "61 60 FF FF FF FF \r\r>");
      ecu.compilePID("2180", "61 80 FF FF FF FF \r\r>");
      ecu.compilePID("2190", "61 90 FF FF FF FF \r\r>");
      ecu.compilePID("21A0", "61 A0 FF FF FF FF \r\r>");
      ecu.compilePID("21B0", "61 B0 FF FF FF FF \r\r>");
      ecu.compilePID("21C0", "61 C0 FF FF FF FF \r\r>");
      ecu.compilePID("21E0", "61 E0 FF FF FF FF \r\r>");
      ecu.compilePID("3000", "70 00 FF FF FF FF \r\r>");
      ecu.compilePID("21F3", "61 F3 09 AB 0F 73 74 \r\r>");
      ecu.compilePID("21C1", "61 C1 5A 52 45 31 23 20 20 31 5A 52 46 45 20 04 20 57 6A 01 \r\r >");

      // addSensor ignores any entry whose signalStrength is already selected, so repeats in this
      // list add only one row.
      ArrayList list = ecu.getSupportedSensors();
      for (int index = 0; index < list.size(); index++) {
        addSensor((DeviceInfo) list.get(index));
      }
    } else {
      // onDetach() rewrites this list on the way out, and it is read back here.
      ArrayList list = ((MainActivity) activityCallbacks).ecuList;
      if (list != null && !list.isEmpty()) {
        Iterator it = list.iterator();
        while (it.hasNext()) addSensor((DeviceInfo) it.next());
        refreshSensorNames();
      }
    }

    // Holds either the names of the supported active tests or a single status message, filled
    // further down.
    ArrayAdapter spinnerAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item);
    spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    binding.activeTestsSelector.setAdapter(spinnerAdapter);

    // The same controller acts as the sensor list's touch listener and, through
    // SwipeScrollListener, as its scroll listener.
    SwipeDismissTouchListener dismissController =
        new SwipeDismissTouchListener(
            binding.sensorsList,
            new SwipeCallbacks(25, this));
    binding.sensorsList.setOnTouchListener(dismissController);
    binding.sensorsList.setOnScrollListener(
        new SwipeScrollListener(
            1,
            dismissController));

    ecu = ((MainActivity) activityCallbacks).ecu;
    activeTests = ecu.getSupportedActiveTests();
    // currentActiveTest starts as the first test and stays null when the ECU reports none.
    if (!activeTests.isEmpty()) currentActiveTest = (TestSpec) activeTests.get(0);

    // The test controls are enabled only when the ECU reports support and the list is non-empty;
    // otherwise the spinner shows one message and every test control is disabled.
    if (ecu.isActiveTestsSupported() && !activeTests.isEmpty()) {
      Iterator it = activeTests.iterator();
      while (it.hasNext()) {
        spinnerAdapter.add(((TestSpec) it.next()).name);
      }
      binding.activeTestsSelector.setOnItemSelectedListener(
          new ScreenSpinnerListener(
              2,
              this));
      binding.activeTestSeek.setOnSeekBarChangeListener(new TestSeekBarListener(this));
    } else {
      // The message depends on ecuOffline: true picks Active_tests_is_not_supported, false picks
      // Not_connected_to_ECU.
      int res =
          ((MainActivity) activityCallbacks).ecuOffline
              ? R.string.Active_tests_is_not_supported
              : R.string.Not_connected_to_ECU;
      spinnerAdapter.add(getActivity().getString(res));
      binding.activeTestsSelector.setEnabled(false);
      binding.activeTestValue.setVisibility(View.INVISIBLE);
      binding.activeTestSeek.setEnabled(false);
      binding.buttonMinus.setEnabled(false);
      binding.buttonPlus.setEnabled(false);
      binding.buttonOff.setEnabled(false);
    }

    if (!((MainActivity) activityCallbacks).ecuOffline) {
      binding.selectSensorsButton.setEnabled(false);
      binding.clearSensorsButton.setEnabled(false);
    }
    // Must follow the ecuOffline check above, since it re-enables the two sensor buttons that
    // check may have disabled.
    if (Defaults.DEMO) {
      binding.selectSensorsButton.setEnabled(true);
      binding.clearSensorsButton.setEnabled(true);
    }

    // One listener class serves both sensor buttons and another serves the three test buttons; the
    // integer argument tells the buttons apart.
    binding.selectSensorsButton.setOnClickListener(new SensorMenuClickListener(this, 0));
    binding.clearSensorsButton.setOnClickListener(new SensorMenuClickListener(this, 1));

    binding.buttonMinus.setOnClickListener(new TestControlClickListener(this, 0));
    binding.buttonPlus.setOnClickListener(new TestControlClickListener(this, 1));
    binding.buttonOff.setOnClickListener(new TestControlClickListener(this, 2));

    activeTestTask = new ScreenHandler(4, this);
    idleThread = new Thread();

    // No poll thread in simulated mode; onDetach() interrupts it when present.
    if (!Defaults.DEMO) {
      // The poll task is given this fragment; the thread starts at once, and only onDetach
      // interrupts it.
      pollThread = new Thread(new TestPollTask(this, 0));
      pollThread.start();
    }

    ((MainActivity) activityCallbacks).lastCommandId = 3;

    return binding.rootView;
  }

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    // A host that is not an ActivityCallbacks fails to attach, with a message naming it; the casts
    // to MainActivity elsewhere also assume the host is a MainActivity.
    try {
      activityCallbacks = (ActivityCallbacks) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement activityCallbacks");
    }
    ((MainActivity) activity).setActionTitle(3);
  }

  @Override
  public final void onDetach() {
    super.onDetach();
    // The selection is saved before activityCallbacks is cleared below, because ecuList is reached
    // through it. The list is cleared and refilled in place with one ecu.getSensor result per
    // selected sensor, and onCreateView reads it back.
    ArrayList list = ((MainActivity) activityCallbacks).ecuList;
    if (list != null) {
      list.clear();
      Iterator it = selectedSensors.iterator();
      while (it.hasNext()) {
        DeviceInfo info = (DeviceInfo) it.next();
        list.add(ecu.getSensor(info.signalStrength));
      }
    }
    activityCallbacks = null;
    // Each thread reference is interrupted and then dropped.
    if (pollThread != null) {
      pollThread.interrupt();
      pollThread = null;
    }
    if (idleThread != null) {
      idleThread.interrupt();
      idleThread = null;
    }
    activeTestTask = null;
  }

  /**
   * Selects a sensor unless one with the same signalStrength is already selected; the linear scan
   * compares only signalStrength, so two entries with equal values count as one sensor however
   * their other fields differ.
   */
  public final void addSensor(DeviceInfo addr) {
    boolean contains = false;
    Iterator it = selectedSensors.iterator();
    while (true) {
      if (it.hasNext()) {
        if (((DeviceInfo) it.next()).signalStrength == addr.signalStrength) {
          contains = true;
          break;
        }
      } else {
        break;
      }
    }
    if (contains) return;

    running = false;
    HashMap item = new HashMap();
    item.put("sensor_description", addr.label);
    // The value column shows deviceType and uuid joined by one space.
    item.put("sensor_value", addr.deviceType + " " + addr.uuid);
    sensorItems.add(item);

    // Appended right after the row map, so both lists keep the same order and length here.
    selectedSensors.add(addr);
    sensorAdapter.notifyDataSetChanged();
    // Runs before running is set again, so selectedNames already includes the new sensor's address
    // by then.
    refreshSensorNames();
    running = true;
  }

  /**
   * Rebuilds selectedNames from scratch, adding an address only if equals finds no earlier match;
   * sensors with addresses A, B, A give [A, B].
   */
  public final void refreshSensorNames() {
    selectedNames.clear();
    Iterator it = selectedSensors.iterator();
    while (it.hasNext()) {
      DeviceInfo info = (DeviceInfo) it.next();
      boolean contains = false;
      Iterator inner = selectedNames.iterator();
      while (true) {
        if (inner.hasNext()) {
          if (((String) inner.next()).equals(info.address)) {
            contains = true;
            break;
          }
        } else {
          break;
        }
      }
      if (!contains) selectedNames.add(info.address);
    }
  }

  public final void notifyResponse(String response) {
    // Set before the monitor is taken, so a thread that wakes from lock.wait and reacquires the
    // monitor sees the new value.
    responseData = response;
    synchronized (lock) {
      // notify wakes at most one waiting thread; if none is waiting, the signal is lost.
      lock.notify();
    }
  }

  /**
   * Touches views, so it must run on the main thread. For example, with both values at 0 and a
   * seek bar at progress 0 with max 10, plus and off are enabled but minus is disabled.
   */
  public static void updateButtonStates(SensorsFragment fragment) {
    if (fragment.seekValue > 0 || fragment.activeTestValue > 0) {
      fragment.binding.buttonMinus.setEnabled(false);
      fragment.binding.buttonPlus.setEnabled(false);
      fragment.binding.buttonOff.setEnabled(false);
    } else {
      int position = fragment.binding.activeTestSeek.getProgress();
      fragment.binding.buttonMinus.setEnabled(position != 0);
      fragment.binding.buttonPlus.setEnabled(position != fragment.binding.activeTestSeek.getMax());
      fragment.binding.buttonOff.setEnabled(true);
    }
  }
}
