package app.ui;

import androidx.constraintlayout.widget.ConstraintLayout;

import recycler.BaseViewHolder;

public final class BindingViewHolder2 extends BaseViewHolder {

    public final app.dialog.ItemBinding binding;

    public BindingViewHolder2(app.dialog.ItemBinding binding) {
        // The binding's root is cast to ConstraintLayout; any other root type throws
        // ClassCastException.
        super((ConstraintLayout) binding.root);
        this.binding = binding;
    }
}
