/*
 * Gives typed access to the views of the fuel consumption layout. inflate() inflates that layout
 * and passes the root and one ID at a time to a0. It nests one if per ID, so the first null result
 * skips every later lookup. Only when every lookup yields a non-null result does it hand the
 * results to the constructor, which stores them in final fields for the caller to read; otherwise
 * it throws a NullPointerException that names the ID it stopped at. The binding keeps no other
 * state and has no methods besides inflate().
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.valroza.toyota.R;

public final class FuelConsumptionBinding {
  /**
   * All fields are final and assigned exactly once by the constructor, so a binding never changes
   * which view objects it refers to.
   */
  @NonNull
  public final TextView consumedALabel;
  @NonNull
  public final TextView consumedAValue;
  @NonNull
  public final TextView consumedBLabel;
  @NonNull
  public final TextView consumedBValue;
  @NonNull
  public final TextView coolantTempLabel;
  @NonNull
  public final TextView coolantTempValue;
  @NonNull
  public final TextView l100kmAverageALabel;
  @NonNull
  public final TextView l100kmAverageAValue;
  @NonNull
  public final TextView l100kmAverageBLabel;
  @NonNull
  public final TextView l100kmAverageBValue;
  @NonNull
  public final TextView l100kmLabel;
  @NonNull
  public final TextView l100kmValue;
  @NonNull
  public final TextView lphLabel;
  @NonNull
  public final TextView lphValue;
  @NonNull
  public final TextView odometerLabel;
  @NonNull
  public final TextView odometerValue;
  @NonNull
  public final TextView speedLabel;
  @NonNull
  public final TextView speedValue;
  @NonNull
  public final TextView tripALabel;
  @NonNull
  public final TextView tripAValue;
  @NonNull
  public final TextView tripBLabel;
  @NonNull
  public final TextView tripBValue;
  /**
   * engineSpeedValue has no matching label field. inflate() requires the engine speed label to be
   * present but does not pass it to the constructor.
   */
  @NonNull
  public final TextView engineSpeedValue;
  /**
   * rootView is the inflated root itself, cast to LinearLayout in inflate(); it is not attached to
   * the parent given to inflate().
   */
  @NonNull
  public final LinearLayout rootView;
  /**
   * The six RelativeLayout fields are the Back containers of consumed A/B, average A/B and trip
   * A/B. inflate() checks each Back, Label and Value group back to back.
   */
  @NonNull
  public final RelativeLayout consumedABack;
  @NonNull
  public final RelativeLayout consumedBBack;
  @NonNull
  public final RelativeLayout l100kmAverageABack;
  @NonNull
  public final RelativeLayout l100kmAverageBBack;
  @NonNull
  public final RelativeLayout tripABack;
  @NonNull
  public final RelativeLayout tripBBack;
  public FuelConsumptionBinding(@NonNull LinearLayout rootView,
                                 @NonNull RelativeLayout consumedABack, @NonNull TextView consumedALabel,
                                 @NonNull TextView consumedAValue, @NonNull RelativeLayout consumedBBack,
                                 @NonNull TextView consumedBLabel, @NonNull TextView consumedBValue,
                                 @NonNull TextView coolantTempLabel, @NonNull TextView coolantTempValue,
                                 @NonNull TextView engineSpeedValue,
                                 @NonNull TextView l100kmLabel, @NonNull TextView l100kmValue,
                                 @NonNull RelativeLayout l100kmAverageABack, @NonNull TextView l100kmAverageALabel,
                                 @NonNull TextView l100kmAverageAValue,
                                 @NonNull RelativeLayout l100kmAverageBBack, @NonNull TextView l100kmAverageBLabel,
                                 @NonNull TextView l100kmAverageBValue, @NonNull TextView lphLabel,
                                 @NonNull TextView lphValue, @NonNull TextView odometerLabel,
                                 @NonNull TextView odometerValue, @NonNull TextView speedLabel,
                                 @NonNull TextView speedValue, @NonNull RelativeLayout tripABack,
                                 @NonNull TextView tripALabel, @NonNull TextView tripAValue,
                                 @NonNull RelativeLayout tripBBack, @NonNull TextView tripBLabel,
                                 @NonNull TextView tripBValue) {
    // Assignments follow the parameter order, not the field declaration order above. Any new final
    // field must also be assigned here or the class will not compile.
    this.rootView = rootView;
    this.consumedABack = consumedABack;
    this.consumedALabel = consumedALabel;
    this.consumedAValue = consumedAValue;
    this.consumedBBack = consumedBBack;
    this.consumedBLabel = consumedBLabel;
    this.consumedBValue = consumedBValue;
    this.coolantTempLabel = coolantTempLabel;
    this.coolantTempValue = coolantTempValue;
    this.engineSpeedValue = engineSpeedValue;
    this.l100kmLabel = l100kmLabel;
    this.l100kmValue = l100kmValue;
    this.l100kmAverageABack = l100kmAverageABack;
    this.l100kmAverageALabel = l100kmAverageALabel;
    this.l100kmAverageAValue = l100kmAverageAValue;
    this.l100kmAverageBBack = l100kmAverageBBack;
    this.l100kmAverageBLabel = l100kmAverageBLabel;
    this.l100kmAverageBValue = l100kmAverageBValue;
    this.lphLabel = lphLabel;
    this.lphValue = lphValue;
    this.odometerLabel = odometerLabel;
    this.odometerValue = odometerValue;
    this.speedLabel = speedLabel;
    this.speedValue = speedValue;
    this.tripABack = tripABack;
    this.tripALabel = tripALabel;
    this.tripAValue = tripAValue;
    this.tripBBack = tripBBack;
    this.tripBLabel = tripBLabel;
    this.tripBValue = tripBValue;
  }

  /**
   * Inflates and validates in one step: it either returns a complete binding or throws, and never
   * returns null.
   */
  @NonNull
  public static FuelConsumptionBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // With attachToRoot false, the inflated tree is not added to parent; parent only supplies the
    // LayoutParams for the root.
    View root = inflater.inflate(R.layout.fuel_consumption_layout, parent, false);
    // i is set to each ID just before that ID is tried. So when a result is null and control falls
    // out of the nest, i holds the ID that failed. Example: if every view through the consumed A
    // value is found but the consumed B back is not, i equals
    // R.id.fuel_consumption_consumed_b_back at the throw.
    int i = R.id.fuel_consumption_consumed_a_back;
    // The nesting is not indented: each closing brace after the return closes one of these ifs.
    // Keep one if and one brace per added ID, or the structure breaks.
    RelativeLayout consumedABack = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_consumed_a_back);
    if (consumedABack != null) {
    i = R.id.fuel_consumption_consumed_a_label;
    TextView consumedALabel = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_consumed_a_label);
    if (consumedALabel != null) {
    i = R.id.fuel_consumption_consumed_a_value;
    TextView consumedAValue = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_consumed_a_value);
    if (consumedAValue != null) {
    i = R.id.fuel_consumption_consumed_b_back;
    RelativeLayout consumedBBack = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_consumed_b_back);
    if (consumedBBack != null) {
    i = R.id.fuel_consumption_consumed_b_label;
    TextView consumedBLabel = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_consumed_b_label);
    if (consumedBLabel != null) {
    i = R.id.fuel_consumption_consumed_b_value;
    TextView consumedBValue = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_consumed_b_value);
    if (consumedBValue != null) {
    i = R.id.fuel_consumption_coolant_temp_label;
    TextView coolantTempLabel = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_coolant_temp_label);
    if (coolantTempLabel != null) {
    i = R.id.fuel_consumption_coolant_temp_value;
    TextView coolantTempValue = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_coolant_temp_value);
    if (coolantTempValue != null) {
    // The engine speed label must be present for inflate() to succeed, although the constructor
    // never receives it.
    i = R.id.fuel_consumption_engine_speed_label;
    TextView engineSpeedLabel = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_engine_speed_label);
    if (engineSpeedLabel != null) {
    i = R.id.fuel_consumption_engine_speed_value;
    TextView engineSpeedValue = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_engine_speed_value);
    if (engineSpeedValue != null) {
    i = R.id.fuel_consumption_l100km_label;
    TextView l100kmLabel = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_l100km_label);
    if (l100kmLabel != null) {
    i = R.id.fuel_consumption_l100km_value;
    TextView l100kmValue = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_l100km_value);
    if (l100kmValue != null) {
    i = R.id.fuel_consumption_l100kmaverage_a_back;
    RelativeLayout l100kmAverageABack = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_l100kmaverage_a_back);
    if (l100kmAverageABack != null) {
    i = R.id.fuel_consumption_l100kmaverage_a_label;
    TextView l100kmAverageALabel = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_l100kmaverage_a_label);
    if (l100kmAverageALabel != null) {
    i = R.id.fuel_consumption_l100kmaverage_a_value;
    TextView l100kmAverageAValue = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_l100kmaverage_a_value);
    if (l100kmAverageAValue != null) {
    i = R.id.fuel_consumption_l100kmaverage_b_back;
    RelativeLayout l100kmAverageBBack = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_l100kmaverage_b_back);
    if (l100kmAverageBBack != null) {
    i = R.id.fuel_consumption_l100kmaverage_b_label;
    TextView l100kmAverageBLabel = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_l100kmaverage_b_label);
    if (l100kmAverageBLabel != null) {
    i = R.id.fuel_consumption_l100kmaverage_b_value;
    TextView l100kmAverageBValue = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_l100kmaverage_b_value);
    if (l100kmAverageBValue != null) {
    i = R.id.fuel_consumption_lph_label;
    TextView lphLabel = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_lph_label);
    if (lphLabel != null) {
    i = R.id.fuel_consumption_lph_value;
    TextView lphValue = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_lph_value);
    if (lphValue != null) {
    i = R.id.fuel_consumption_odometer_label;
    TextView odometerLabel = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_odometer_label);
    if (odometerLabel != null) {
    i = R.id.fuel_consumption_odometer_value;
    TextView odometerValue = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_odometer_value);
    if (odometerValue != null) {
    i = R.id.fuel_consumption_speed_label;
    TextView speedLabel = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_speed_label);
    if (speedLabel != null) {
    i = R.id.fuel_consumption_speed_value;
    TextView speedValue = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_speed_value);
    if (speedValue != null) {
    i = R.id.fuel_consumption_trip_a_back;
    RelativeLayout tripABack = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_trip_a_back);
    if (tripABack != null) {
    i = R.id.fuel_consumption_trip_a_label;
    TextView tripALabel = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_trip_a_label);
    if (tripALabel != null) {
    i = R.id.fuel_consumption_trip_a_value;
    TextView tripAValue = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_trip_a_value);
    if (tripAValue != null) {
    i = R.id.fuel_consumption_trip_b_back;
    RelativeLayout tripBBack = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_trip_b_back);
    if (tripBBack != null) {
    i = R.id.fuel_consumption_trip_b_label;
    TextView tripBLabel = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_trip_b_label);
    if (tripBLabel != null) {
    i = R.id.fuel_consumption_trip_b_value;
    TextView tripBValue = com.google.android.material.timepicker.a_2.a0(root, R.id.fuel_consumption_trip_b_value);
    if (tripBValue != null) {
    // The scroll view is the last required ID. Like the engine speed label, it gates success but
    // is not kept in the binding.
    i = R.id.scrollView2;
    ScrollView scrollView = com.google.android.material.timepicker.a_2.a0(root, R.id.scrollView2);
    if (scrollView != null) {
      // The cast assumes the layout's top-level element is a LinearLayout. Any other root type
      // throws ClassCastException here, after every ID check has already passed.
      return new FuelConsumptionBinding((LinearLayout) root, consumedABack, consumedALabel,
          consumedAValue, consumedBBack, consumedBLabel, consumedBValue, coolantTempLabel,
          coolantTempValue, engineSpeedValue, l100kmLabel, l100kmValue,
          l100kmAverageABack, l100kmAverageALabel, l100kmAverageAValue, l100kmAverageBBack,
          l100kmAverageBLabel, l100kmAverageBValue, lphLabel, lphValue, odometerLabel,
          odometerValue, speedLabel, speedValue, tripABack, tripALabel, tripAValue, tripBBack,
          tripBLabel, tripBValue);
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
    }
    }
    }
    }
    }
    }
    }
    }
    }
    // Reached only when some result was null. getResourceName gives the full package:type/entry
    // name, so with only the trip B value absent the message ends in
    // ":id/fuel_consumption_trip_b_value". Throwing instead of returning null means a caller never
    // receives a partial binding.
    String missingId = root.getResources().getResourceName(i);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
