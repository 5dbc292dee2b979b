/*
 * Wraps a ConnectionOption for a RecyclerView row, using its first value, cast to
 * ConstraintLayout, as the item view and keeping the whole object for binding.
 */
package app.ui;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.ConnectionOption;

public final class ConnectionModeViewHolder extends RecyclerView.ViewHolder {
    public final ConnectionOption binding;

    public ConnectionModeViewHolder(ConnectionOption binding) {
        super((ConstraintLayout) binding.first);
        this.binding = binding;
    }
}
