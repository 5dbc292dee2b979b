/*
 * Holds an ActionViewHolder binding for a device row, using its root, cast to ConstraintLayout, as
 * the RecyclerView item view.
 */
package app.ui;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import views.ActionViewHolder;

public final class DeviceViewHolder extends RecyclerView.ViewHolder {

    public final ActionViewHolder binding;

    public DeviceViewHolder(ActionViewHolder value) {
        super((ConstraintLayout) value.root);
        this.binding = value;
    }
}
