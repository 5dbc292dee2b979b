package ui.binding;

import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * View binding for the sensors and active-test screen (sensors_layout). SensorsFragment looks the
 * views up and checks them; the constructor only stores them.
 */
public final class SensorsBinding {
  @NonNull
  public final RelativeLayout rootView;
  @NonNull
  public final SeekBar activeTestSeek;
  @NonNull
  public final TextView activeTestValue;
  @NonNull
  public final Spinner activeTestsSelector;
  @NonNull
  public final Button buttonMinus;
  @NonNull
  public final Button buttonOff;
  @NonNull
  public final Button buttonPlus;
  @NonNull
  public final Button clearSensorsButton;
  @NonNull
  public final Button selectSensorsButton;
  @NonNull
  public final ListView sensorsList;

  public SensorsBinding(@NonNull RelativeLayout rootView, @NonNull SeekBar activeTestSeek,
      @NonNull TextView activeTestValue, @NonNull Spinner activeTestsSelector,
      @NonNull Button buttonMinus, @NonNull Button buttonOff, @NonNull Button buttonPlus,
      @NonNull Button clearSensorsButton, @NonNull Button selectSensorsButton,
      @NonNull ListView sensorsList) {
    this.rootView = rootView;
    this.activeTestSeek = activeTestSeek;
    this.activeTestValue = activeTestValue;
    this.activeTestsSelector = activeTestsSelector;
    this.buttonMinus = buttonMinus;
    this.buttonOff = buttonOff;
    this.buttonPlus = buttonPlus;
    this.clearSensorsButton = clearSensorsButton;
    this.selectSensorsButton = selectSensorsButton;
    this.sensorsList = sensorsList;
  }
}
