/*
 * Wraps an ActionViewHolder binding as a RecyclerView row holder, handing the binding's root
 * ConstraintLayout to the base class as the item view.
 */
package app.ui;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.recyclerview.widget.RecyclerView;
import views.ActionViewHolder;

public final class BindingHolder extends RecyclerView.ViewHolder
{

    public final ActionViewHolder binding;

    public BindingHolder(ActionViewHolder binding)
    {
        super((ConstraintLayout)binding.root);
        this.binding = binding;
    }

}
