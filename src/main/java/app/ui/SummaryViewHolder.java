package app.ui;

import androidx.constraintlayout.widget.ConstraintLayout;

import databinding.ActionViewHolder;
import list.BaseViewHolder;

public final class SummaryViewHolder extends BaseViewHolder {
    public final ActionViewHolder binding;

    public SummaryViewHolder(ActionViewHolder binding) {
        // binding.rootView is cast, so it must be a ConstraintLayout.
        super((ConstraintLayout) binding.rootView);
        this.binding = binding;
    }
}
