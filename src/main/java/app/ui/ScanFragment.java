/*
 * Chart screen: two sensor spinners pick which data series to plot, and a background worker with
 * code 10 is started each time the view is created. The UI and the worker pass commands and
 * replies through the volatile fields and the static lock; setResponse stores a reply and then
 * wakes one thread waiting on lock. On a configuration change, the view is inflated again in
 * place. The chart's data, axis ranges and focus are carried over, and the same spinner adapters
 * are reattached. onDetach interrupts the worker and drops the callback and handler references.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;

import com.valroza.toyota.ECU;
import com.valroza.toyota.LineChart;
import com.valroza.toyota.MainActivity;
import com.valroza.toyota.R;

import java.util.ArrayList;

import ui.binding.GraphViewBinding;

    @SuppressWarnings ({"unchecked", "ConstantConditions"})
    public class ScanFragment extends Fragment {
        public ECU ecu;
        public ActivityCallbacks callbacks;
        // Filled only when the ECU is offline at view creation. Each element is cast to
        // DeviceInfo.
        public ArrayList ecuList;
        public ArrayAdapter ecuAdapter;
        public GraphViewBinding binding;
        public ArrayAdapter protocolAdapter;
        public ChartUpdateHandler scanListener;

        // Volatile, so a value written on one thread is seen by another thread without taking
        // lock.
        public volatile String firstCommand = "";
        public volatile String secondCommand = "";

        // Static, so it is shared by every instance: a notify from one fragment can wake a thread
        // waiting for any of them.
        public static final Object lock = new Object();
        public Thread worker;
        public String response;
        // Stored spinner positions, index 0 for sensor1 and 1 for sensor2, reapplied after the
        // view is inflated again.
        public volatile int[] selectedPositions = new int[2];
        public String lastMessage;

        public ScanFragment() {
            System.currentTimeMillis();
        }

        @Override
        public final void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // A host that does not implement ActivityCallbacks fails here with a clearer
                // message.
                callbacks = (ActivityCallbacks) activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement activityCallbacks");
            }
            ((MainActivity) activity).setActionTitle(4);
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            binding = GraphViewBinding.inflate(inflater, container);
            ecuAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item);
            ecuAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            binding.sensor1.setAdapter(ecuAdapter);
            protocolAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item);
            protocolAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            binding.sensor2.setAdapter(protocolAdapter);
			
            // "None" takes position 0 in both spinners, so the first sensor in ecuList sits at
            // position 1.
            ecuAdapter.add(getActivity().getString(R.string.None));
            protocolAdapter.add(getActivity().getString(R.string.None));

            binding.chart.setAntiAlias(((MainActivity) callbacks).antialiasEnabled);
            // One data series per sensor spinner
            LineChart chart = binding.chart;
            // Adds series 0 and 1, one for each sensor spinner.
            for (int i = 0; i < 2; i++) {
                chart.chartData.add(new ArrayList());
            }
            binding.chart.setBicubic(((MainActivity) callbacks).bicubicEnabled);
            binding.chart.setSmooth(((MainActivity) callbacks).smoothEnabled);
            bindListeners();

            scanListener = new ChartUpdateHandler(this);

            ecu = ((MainActivity) callbacks).ecu;
            // Sensor names are added only when ecuOffline is true; otherwise both spinners hold
            // just "None" at this point.
            if (((MainActivity) callbacks).ecuOffline) {
                ecuList = ecu.getChartSensors();

                for(Object item : ecuList) {
                    ecuAdapter.add(((DeviceInfo) item).label);
                    protocolAdapter.add(((DeviceInfo) item).label);
                }
            }
            worker = new Thread(new WorkerRunnable(10, this));
            worker.start();
            ((MainActivity) callbacks).lastCommandId = 4;

            return binding.rootView;
        }

        @Override
        public final void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            ((MainActivity) callbacks).applyLocale();
            // Chart state is read from the old binding before binding is replaced below.
            ArrayList<ArrayList<DataPoint>> graphData = binding.chart.getChartData();
            double xMinValue = binding.chart.getXMinValue();
            double xMaxValue = binding.chart.getXMaxValue();
            double yMinValue = binding.chart.getYMinValue();
            double yMaxValue = binding.chart.getYMaxValue();
            int focus = binding.chart.getFocus();

            LayoutInflater layoutInflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup container = (ViewGroup) getView();
            // The new layout is inflated first, the old views are removed, and the new root is
            // added last, after its widgets are configured.
            binding = GraphViewBinding.inflate(layoutInflater, container);
            container.removeAllViews();
            binding.sensor1.setAdapter(ecuAdapter);
            binding.sensor2.setAdapter(protocolAdapter);

            // Reapplies the saved positions; these index into the same adapters, so the entries
            // still match.
            binding.sensor1.setSelection(selectedPositions[0]);
            binding.sensor2.setSelection(selectedPositions[1]);
            binding.chart.setAntiAlias(((MainActivity) callbacks).antialiasEnabled);
            binding.chart.setBicubic(((MainActivity) callbacks).bicubicEnabled);
            binding.chart.setSmooth(((MainActivity) callbacks).smoothEnabled);
            binding.chart.setChartData(graphData);
            binding.chart.setXMinValue(xMinValue);
            binding.chart.setXMaxValue(xMaxValue);
            binding.chart.setYMinValue(yMinValue);
            binding.chart.setYMaxValue(yMaxValue);
            binding.chart.setFocus(focus);
            // Listeners must be rebound because every widget in the new binding is a fresh view.
            bindListeners();

            container.addView(binding.rootView);
        }

        @Override
        public final void onDetach() {
            super.onDetach();
            callbacks = null;
            if (worker != null) {
                // Interrupting ends a wait on lock with InterruptedException. It has no effect on
                // code that never checks for interruption.
                worker.interrupt();
                // Cleared so that a second onDetach skips the interrupt.
                worker = null;
            }
            scanListener = null;
        }

        // The reply is stored before notify. The woken thread has to reacquire lock after this
        // block exits, so it sees the stored reply.
        public final void setResponse(String response) {
            this.response = response;
            synchronized (lock) {
                lock.notify();
            }
        }
				
        // The four value and min views get ToggleClickListener codes 0 to 3, and the two spinners
        // get SpinnerSelectionListener indexes 0 and 1. Call this again whenever binding is
        // replaced.
        public final void bindListeners() {
            binding.value1.setOnClickListener(new ToggleClickListener(this, 0));
            binding.value2.setOnClickListener(new ToggleClickListener(this, 1));
            binding.min1.setOnClickListener(new ToggleClickListener(this, 2));
            binding.min2.setOnClickListener(new ToggleClickListener(this, 3));
            binding.sensor1.setOnItemSelectedListener(new SpinnerSelectionListener(this, 0));
            binding.sensor2.setOnItemSelectedListener(new SpinnerSelectionListener (this, 1));
			
        }
				
    }
