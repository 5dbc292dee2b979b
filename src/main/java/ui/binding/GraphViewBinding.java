/*
 * Gives typed access to the chart, the statistic text views and the sensor spinners of the graph
 * layout. inflate() inflates the layout without attaching it and passes the root and each ID to
 * a0. It nests one null check per required ID, recording the ID in i. The first null result ends
 * the chain and that ID is reported in a thrown NullPointerException. When every required result
 * is non-null, only the chart, eight statistic TextViews, two spinners and the root reach the
 * constructor; the labels, layouts and frame must exist but are not kept.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.valroza.toyota.LineChart;
import com.valroza.toyota.R;

public final class GraphViewBinding {
  @NonNull
  public final LineChart chart;
  /**
   * Fields numbered 1 and 2 form two parallel sets (average, max, min, value, sensor). The
   * constructor and inflate() list them in that paired order.
   */
  @NonNull
  public final TextView average1;
  @NonNull
  public final TextView average2;
  @NonNull
  public final TextView max1;
  @NonNull
  public final TextView max2;
  @NonNull
  public final TextView min1;
  @NonNull
  public final TextView min2;
  @NonNull
  public final TextView value1;
  @NonNull
  public final TextView value2;
  /**
   * The spinners are stored as given; the binding sets no adapter or listener on them.
   */
  @NonNull
  public final Spinner sensor1;
  @NonNull
  public final Spinner sensor2;
  @NonNull
  public final RelativeLayout rootView;

  /**
   * Like the other bindings, this constructor only assigns and checks nothing. Eight parameters
   * are TextViews, so keep inflate()'s argument order exactly matching; a swap would still
   * compile.
   */
  public GraphViewBinding(@NonNull RelativeLayout rootView, @NonNull LineChart chart,
      @NonNull TextView average1, @NonNull TextView average2, @NonNull TextView max1,
      @NonNull TextView max2, @NonNull TextView min1, @NonNull TextView min2,
      @NonNull TextView value1, @NonNull TextView value2, @NonNull Spinner sensor1,
      @NonNull Spinner sensor2) {
    this.rootView = rootView;
    this.chart = chart;
    this.average1 = average1;
    this.average2 = average2;
    this.max1 = max1;
    this.max2 = max2;
    this.min1 = min1;
    this.min2 = min2;
    this.value1 = value1;
    this.value2 = value2;
    this.sensor1 = sensor1;
    this.sensor2 = sensor2;
  }

  @NonNull
  public static GraphViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // attachToRoot is false, so parent only provides LayoutParams for the root, and the returned
    // root is not yet in parent.
    View root = inflater.inflate(R.layout.graphview_layout, parent, false);
    // i is set to each ID just before it is tried, so the throw at the end can name the one that
    // came back null. The chart is the first required ID.
    int i = R.id.chart;
    LineChart chart = com.google.android.material.timepicker.a_2.a0(root, R.id.chart);
    if (chart != null) {
      TextView dashboard = com.google.android.material.timepicker.a_2.a0(root, R.id.dashboard);
    i = R.id.graph_average1;
    TextView average1 = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_average1);
    if (average1 != null) {
    i = R.id.graph_average1_label;
    TextView average1Label = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_average1_label);
    if (average1Label != null) {
    i = R.id.graph_average2;
    TextView average2 = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_average2);
    if (average2 != null) {
    i = R.id.graph_average2_label;
    TextView average2Label = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_average2_label);
    if (average2Label != null) {
    i = R.id.graph_max1;
    TextView max1 = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_max1);
    if (max1 != null) {
    i = R.id.graph_max1_label;
    TextView max1Label = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_max1_label);
    if (max1Label != null) {
    i = R.id.graph_max2;
    TextView max2 = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_max2);
    if (max2 != null) {
    i = R.id.graph_max2_label;
    TextView max2Label = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_max2_label);
    if (max2Label != null) {
    i = R.id.graph_min1;
    TextView min1 = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_min1);
    if (min1 != null) {
    i = R.id.graph_min1_label;
    TextView min1Label = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_min1_label);
    if (min1Label != null) {
    i = R.id.graph_min2;
    TextView min2 = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_min2);
    if (min2 != null) {
    i = R.id.graph_min2_label;
    TextView min2Label = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_min2_label);
    if (min2Label != null) {
    i = R.id.graph_value1;
    TextView value1 = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_value1);
    if (value1 != null) {
    i = R.id.graph_value1_label;
    TextView value1Label = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_value1_label);
    if (value1Label != null) {
    i = R.id.graph_value2;
    TextView value2 = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_value2);
    if (value2 != null) {
    i = R.id.graph_value2_label;
    TextView value2Label = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_value2_label);
    if (value2Label != null) {
    TextView graphView = com.google.android.material.timepicker.a_2.a0(root, R.id.graph_view);
    // Both RelativeLayouts, the sensors frame and all eight label views are required here, yet
    // none reaches the constructor. A layout that drops any of them makes inflate() throw.
    i = R.id.layout;
    RelativeLayout layout = com.google.android.material.timepicker.a_2.a0(root, R.id.layout);
    if (layout != null) {
    i = R.id.layout2;
    RelativeLayout layout2 = com.google.android.material.timepicker.a_2.a0(root, R.id.layout2);
    if (layout2 != null) {
    i = R.id.sensor1;
    Spinner sensor1 = com.google.android.material.timepicker.a_2.a0(root, R.id.sensor1);
    if (sensor1 != null) {
    i = R.id.sensor2;
    Spinner sensor2 = com.google.android.material.timepicker.a_2.a0(root, R.id.sensor2);
    if (sensor2 != null) {
    i = R.id.sensors_data_frame;
    // The frame is only checked for presence, so it is held as a plain View.
    View frame = com.google.android.material.timepicker.a_2.a0(root, R.id.sensors_data_frame);
    if (frame != null) {

      // The cast assumes a RelativeLayout root element; any other type throws ClassCastException
      // after all checks pass.
      return new GraphViewBinding((RelativeLayout) root, chart, average1, average2, max1, max2,
          min1, min2, value1, value2, sensor1, sensor2);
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
    }
    }
    // Example: if the chart and every view up to graph_max2_label are present but graph_min1 is
    // not, i was last set to R.id.graph_min1. Its full resource name ends the message.
    String missingId = root.getResources().getResourceName(i);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
