package ui.binding;

import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * There is no inflate() here. The constructor receives views from the caller and checks none of
 * them.
 */
public final class EditFieldsBinding {
  @NonNull
  public final EditText secondEdit;

  @NonNull
  public final EditText firstEdit;

  // Only the two edit fields are kept; the root view and the button are not stored.
  public EditFieldsBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull Button editButton,
      @NonNull EditText firstEdit,
      @NonNull EditText secondEdit) {

    this.firstEdit = firstEdit;
    this.secondEdit = secondEdit;
  }
}
