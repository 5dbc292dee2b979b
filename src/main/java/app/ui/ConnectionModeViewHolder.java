package app.ui;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.dialog.ConnectionOption;

public final class ConnectionModeViewHolder extends w0.e1_2 {
    public final ConnectionOption binding;

    public ConnectionModeViewHolder(ConnectionOption binding) {
        // binding.first must be a ConstraintLayout, or the cast throws.
        super((ConstraintLayout) binding.first);
        this.binding = binding;
    }
}
