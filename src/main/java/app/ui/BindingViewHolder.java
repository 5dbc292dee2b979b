package app.ui;

import androidx.constraintlayout.widget.ConstraintLayout;

import recycler.ListItemHolder;
import views.ActionViewHolder;

public final class BindingViewHolder extends ListItemHolder {

	public final ActionViewHolder holder;

	public BindingViewHolder(ActionViewHolder holder) {
		// The root must be a ConstraintLayout, or this cast throws.
		super((ConstraintLayout)holder.rootLayout);
		this.holder = holder;
	}
}
