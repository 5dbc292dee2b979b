/*
 * Holds a row's ItemBinding so an adapter can reach the row's views, with the binding's root cast
 * to ConstraintLayout as the holder's item view.
 */
package app.ui;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class BindingViewHolder2 extends RecyclerView.ViewHolder {

    public final app.dialog.ItemBinding binding;

    public BindingViewHolder2(app.dialog.ItemBinding binding) {
        super((ConstraintLayout) binding.root);
        this.binding = binding;
    }
}
