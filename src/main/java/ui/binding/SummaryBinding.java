/*
 * Holds the summary screen's views as final fields, giving one button and one status line several
 * names so that code using any of those names reaches the same view. The constructor only stores
 * its arguments and finds or checks nothing itself.
 */
package ui.binding;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Binding for summary_layout, built by SummaryFragment once every view has been found. string1 is
 * the connection status line; the label and value rows hold the vehicle info.
 */
public final class SummaryBinding {
  @NonNull
  public final RelativeLayout rootView;

  /** initECUButton and connectButton are the same button. */
  @NonNull
  public final Button initECUButton, connectButton;

  @NonNull
  public final ImageView milLamp;

  @NonNull
  public final Spinner selectCategorySpinner;

  @NonNull
  public final Spinner selectECUSpinner;

  /** string1, statusText and statusLabel are the same status line. */
  @NonNull
  public final TextView string1, statusText, statusLabel;

  @NonNull
  public final TextView vehicleInfoLabel0, vehicleInfoLabel1, vehicleInfoLabel2, vehicleInfoLabel3, vehicleInfoLabel4;

  @NonNull
  public final TextView vehicleInfoValue0, vehicleInfoValue1, vehicleInfoValue2, vehicleInfoValue3, vehicleInfoValue4;

  /**
   * Arguments are positional and share types, so the two Spinners and the ten TextViews must come
   * in this order; a swap still compiles and puts a label where a value belongs.
   */
  public SummaryBinding(
      @NonNull RelativeLayout rootView,
      @NonNull Button initECUButton,
      @NonNull ImageView milLamp,
      @NonNull Spinner selectCategorySpinner,
      @NonNull Spinner selectECUSpinner,
      @NonNull TextView string1,
      @NonNull TextView label0, @NonNull TextView label1, @NonNull TextView label2,
      @NonNull TextView label3, @NonNull TextView label4,
      @NonNull TextView value0, @NonNull TextView value1, @NonNull TextView value2,
      @NonNull TextView value3, @NonNull TextView value4) {
    this.rootView = rootView;
    // Both button names refer to one view, so a click listener set through either replaces one set
    // through the other.
    this.initECUButton = initECUButton;
    this.connectButton = initECUButton;
    this.milLamp = milLamp;
    this.selectCategorySpinner = selectCategorySpinner;
    this.selectECUSpinner = selectECUSpinner;
    // All three names share one TextView, so text set through any of them replaces the others.
    this.string1 = string1;
    this.statusText = string1;
    this.statusLabel = string1;
    // Rows follow argument position: the nth label and nth value arguments become field n, from 0
    // to 4.
    this.vehicleInfoLabel0 = label0;
    this.vehicleInfoLabel1 = label1;
    this.vehicleInfoLabel2 = label2;
    this.vehicleInfoLabel3 = label3;
    this.vehicleInfoLabel4 = label4;
    this.vehicleInfoValue0 = value0;
    this.vehicleInfoValue1 = value1;
    this.vehicleInfoValue2 = value2;
    this.vehicleInfoValue3 = value3;
    this.vehicleInfoValue4 = value4;
  }
}
