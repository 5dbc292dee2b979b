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
  /** The seek bar, also read as valueSeekBar, seekBar and settingsButton. */
  @NonNull
  public final SeekBar activeTestSeek, valueSeekBar, seekBar, settingsButton;
  /** The test value, also read as valueText. */
  @NonNull
  public final TextView activeTestValue, valueText;
  /** The test selector, also read as applyButton and loadButton. */
  @NonNull
  public final Spinner activeTestsSelector, applyButton, loadButton;
  /** The minus button, also read as startButton. */
  @NonNull
  public final Button buttonMinus, startButton;
  /** The off button, also read as stopButton. */
  @NonNull
  public final Button buttonOff, stopButton;
  /** The plus button, also read as resetButton and saveButton. */
  @NonNull
  public final Button buttonPlus, resetButton, saveButton;
  /** Also read as clearButton. */
  @NonNull
  public final Button clearSensorsButton, clearButton;
  /** Also read as selectButton. */
  @NonNull
  public final Button selectSensorsButton, selectButton;
  @NonNull
  public final ListView sensorsList;

  public SensorsBinding(@NonNull RelativeLayout rootView, @NonNull SeekBar activeTestSeek,
      @NonNull TextView activeTestValue, @NonNull Spinner activeTestsSelector,
      @NonNull Button buttonMinus, @NonNull Button buttonOff, @NonNull Button buttonPlus,
      @NonNull Button clearSensorsButton, @NonNull Button selectSensorsButton,
      @NonNull ListView sensorsList) {
    this.rootView = rootView;
    this.activeTestSeek = this.valueSeekBar = this.seekBar = this.settingsButton = activeTestSeek;
    this.activeTestValue = this.valueText = activeTestValue;
    this.activeTestsSelector = this.applyButton = this.loadButton = activeTestsSelector;
    this.buttonMinus = this.startButton = buttonMinus;
    this.buttonOff = this.stopButton = buttonOff;
    this.buttonPlus = this.resetButton = this.saveButton = buttonPlus;
    this.clearSensorsButton = this.clearButton = clearSensorsButton;
    this.selectSensorsButton = this.selectButton = selectSensorsButton;
    this.sensorsList = sensorsList;
  }
}
