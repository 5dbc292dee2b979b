package ui.binding;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Binding for toyota_ecu_finder_layout, built by EcuFinderFragment once every view has been found.
 * ecuFinderText (also read as statusText) is the status line above the list of found ECUs. The
 * protocol boxes are also read as firstOfPairOne (iso14230Check) and secondOfPairOne (iso9141Check),
 * the rate boxes as firstOfPairTwo (rate10400Check) and secondOfPairTwo (rate9600Check).
 */
public final class EcuFinderBinding {
  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final TextView ecuFinderText, statusText;

  @NonNull
  public final ListView ecuFinderList;

  @NonNull
  public final Spinner endAddressSpinner;

  @NonNull
  public final CheckBox iso14230Check, firstOfPairOne;

  @NonNull
  public final CheckBox iso9141Check, secondOfPairOne;

  @NonNull
  public final CheckBox rate10400Check, firstOfPairTwo;

  @NonNull
  public final CheckBox rate9600Check, secondOfPairTwo;

  @NonNull
  public final Spinner startAddressSpinner;

  @NonNull
  public final Button startStopButton;

  public EcuFinderBinding(
      @NonNull RelativeLayout rootLayout,
      @NonNull TextView ecuFinderText,
      @NonNull ListView ecuFinderList,
      @NonNull Spinner endAddressSpinner,
      @NonNull CheckBox iso14230Check,
      @NonNull CheckBox iso9141Check,
      @NonNull CheckBox rate10400Check,
      @NonNull CheckBox rate9600Check,
      @NonNull Spinner startAddressSpinner,
      @NonNull Button startStopButton) {
    this.rootLayout = rootLayout;
    this.ecuFinderText = this.statusText = ecuFinderText;
    this.ecuFinderList = ecuFinderList;
    this.endAddressSpinner = endAddressSpinner;
    this.iso14230Check = this.firstOfPairOne = iso14230Check;
    this.iso9141Check = this.secondOfPairOne = iso9141Check;
    this.rate10400Check = this.firstOfPairTwo = rate10400Check;
    this.rate9600Check = this.secondOfPairTwo = rate9600Check;
    this.startAddressSpinner = startAddressSpinner;
    this.startStopButton = startStopButton;
  }
}
