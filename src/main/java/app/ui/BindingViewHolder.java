/*
 * Wraps an ActionViewHolder so a RecyclerView can manage its root layout, which must be a
 * ConstraintLayout, while the public field keeps the holder reachable.
 */
package app.ui;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.recyclerview.widget.RecyclerView;
import views.ActionViewHolder;

public final class BindingViewHolder extends RecyclerView.ViewHolder {

	public final ActionViewHolder holder;

	public BindingViewHolder(ActionViewHolder holder) {
		super((ConstraintLayout)holder.rootLayout);
		this.holder = holder;
	}
}
