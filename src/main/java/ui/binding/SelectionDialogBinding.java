/*
 * Inflates the selection dialog layout with no parent and wraps its device list, divider, text
 * view and root. Three IDs are checked in order, with i tracking the current one for the exception
 * message.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.valroza.toyota.R;

public final class SelectionDialogBinding {
  /**
   * All fields are typed View or ViewGroup, so callers must cast deviceList back to RecyclerView
   * to use it. container and root refer to the same object.
   */
  public final @NonNull View container;
  public final @NonNull View deviceList;
  public final @NonNull View divider;
  public final @NonNull View textView;
  public final @NonNull ViewGroup root;

  /**
   * rootView comes first, but deviceList is second and container third, unlike the field order.
   * inflate() passes the root for both rootView and container.
   */
  public SelectionDialogBinding(@NonNull ViewGroup rootView, @NonNull View deviceList,
      @NonNull View container, @NonNull View divider, @NonNull View textView) {
    this.root = rootView;
    this.deviceList = deviceList;
    this.container = container;
    this.divider = divider;
    this.textView = textView;
  }

  @NonNull
  public static SelectionDialogBinding inflate(@NonNull LayoutInflater layoutInflater) {
    View root = layoutInflater.inflate(R.layout.selection_dialog, null, false);
    int i = R.id.deviceList;
    RecyclerView deviceList = com.google.android.material.timepicker.a_2.a0(root, R.id.deviceList);
    if (deviceList != null) {
      // The root view also serves as the container.
      ConstraintLayout container = (ConstraintLayout) root;
      // The ConstraintLayout cast runs only after the device list is found. A missing device list
      // is therefore reported before a wrong root type could raise ClassCastException.
      i = R.id.divider;
      View divider = com.google.android.material.timepicker.a_2.a0(root, R.id.divider);
      if (divider != null) {
        i = R.id.textView;
        TextView textView = com.google.android.material.timepicker.a_2.a0(root, R.id.textView);
        if (textView != null) {
          return new SelectionDialogBinding(container, deviceList, container, divider, textView);
        }
      }
    }
    // Example: with deviceList and divider present but textView absent, i is R.id.textView here.
    String missingId = root.getResources().getResourceName(i);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
