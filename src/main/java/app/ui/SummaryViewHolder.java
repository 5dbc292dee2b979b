/*
 * Wraps an ActionViewHolder binding in a RecyclerView holder, using the binding's root view, cast
 * to ConstraintLayout, as the item view.
 */
package app.ui;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.recyclerview.widget.RecyclerView;
import views.ActionViewHolder;

public final class SummaryViewHolder extends RecyclerView.ViewHolder {
    public final ActionViewHolder binding;

    public SummaryViewHolder(ActionViewHolder binding) {
        super((ConstraintLayout) binding.rootView);
        this.binding = binding;
    }
}
