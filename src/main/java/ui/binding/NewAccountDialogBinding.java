/*
 * Inflates the new-account dialog layout and exposes its root, email field, OK button, dialog text
 * and header. inflate() checks five IDs in order, keeping i on the one being tried. It throws a
 * NullPointerException naming the first ID that yields null; otherwise it builds the binding.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.valroza.toyota.R;

public final class NewAccountDialogBinding {
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final EditText emailEdit;

  @NonNull
  public final Button okButton;

  @NonNull
  public final TextView dialogText;

  @NonNull
  public final TextView header;

  // The trailing int is passed as 0 by inflate() and is not stored.
  public NewAccountDialogBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull Button okButton,
      @NonNull TextView dialogText,
      @NonNull EditText emailEdit,
      @NonNull TextView header,
      int i) {
    this.emailEdit = emailEdit;
    this.okButton = okButton;
    this.dialogText = dialogText;
    this.header = header;
    this.rootLayout = rootView;
  }

  @NonNull
  public static NewAccountDialogBinding inflate(@NonNull LayoutInflater layoutInflater) {
    // A null parent means the root gets no LayoutParams from a container, so layout_ attributes on
    // the layout's root element are ignored by this inflation.
    View root = layoutInflater.inflate(R.layout.new_account_dialog, null, false);
    int i = R.id.OKButton;
    Button okButton = com.google.android.material.timepicker.a_2.a0(root, R.id.OKButton);
    if (okButton != null) {
      i = R.id.dialogText;
      TextView dialogText = com.google.android.material.timepicker.a_2.a0(root, R.id.dialogText);
      if (dialogText != null) {
        // divider2 must be present for inflate() to succeed, but it is not passed on to the
        // binding.
        i = R.id.divider2;
        View divider2 = com.google.android.material.timepicker.a_2.a0(root, R.id.divider2);
        if (divider2 != null) {
          i = R.id.emailEdit;
          EditText emailEdit = com.google.android.material.timepicker.a_2.a0(root, R.id.emailEdit);
          if (emailEdit != null) {
            i = R.id.header;
            TextView header = com.google.android.material.timepicker.a_2.a0(root, R.id.header);
            if (header != null) {
              // The cast assumes a ConstraintLayout root. Any other root type throws
              // ClassCastException instead of the missing-ID exception.
              return new NewAccountDialogBinding((ConstraintLayout) root,
                  okButton, dialogText, emailEdit, header, 0);
            }
          }
        }
      }
    }
    // Example: a layout without emailEdit, but with the OK button, dialog text and divider, leaves
    // i at R.id.emailEdit. The message then ends with that ID's full resource name.
    String missingId = root.getResources().getResourceName(i);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
