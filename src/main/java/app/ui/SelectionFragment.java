/*
 * Shows a dialog that lists choices in a RecyclerView, with the mode set by the constructor used.
 * The one-argument form shows the license list and the two-argument form shows the payment method
 * list. Both inflate the same selection layout, attach a ConnectionAdapter over items and source
 * with kind 4 or 1, set a title string and request a window feature on the dialog, then return the
 * layout root.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.valroza.toyota.R;

import ui.binding.ListBinding;

import java.util.ArrayList;

public final class SelectionFragment extends androidx.fragment.app.DialogFragment {

    public ListBinding binding;
    // 0: payment method list, 1: license list
    public final int mode;
    /**
     * Stored as StringCallback although both constructors take MainCallbacks; mode 1 casts it
     * back, which holds because only MainCallbacks values are assigned here.
     */
    public final StringCallback source;
    /**
     * Starts empty and is handed to the adapter when the view is created.
     */
    public ArrayList items;

    public SelectionFragment(MainCallbacks source) {
        this.mode = 1;
        this.source = source;
        this.items = new ArrayList();
    }

    public SelectionFragment(MainCallbacks source, int i) {
        this.mode = 0;
        this.source = source;
        this.items = new ArrayList();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        switch (this.mode) {
            case 0:
                super.onCreate(savedInstanceState);
                break;
            default:
                super.onCreate(savedInstanceState);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        switch (this.mode) {
            case 0:
                binding = ListBinding.inflateSelectionDialog(getLayoutInflater());
                RecyclerView recyclerView = (RecyclerView)binding.d;
                recyclerView.setAdapter(new ConnectionAdapter(this, items, source, 4));
                ((TextView)binding.g).setText(R.string.select_payment_method);
                // requestFeature must run before the dialog's content view is set, so it is called
                // during view creation.
                requireDialog().getWindow().requestFeature(1);
                return (ConstraintLayout)binding.b;
            default:
                this.binding = ListBinding.inflateSelectionDialog(getLayoutInflater());
                recyclerView = (RecyclerView)binding.d;
                recyclerView.setAdapter(new ConnectionAdapter(this, items, (MainCallbacks)source, 1));
                ((TextView)binding.g).setText(R.string.select_license);
                requireDialog().getWindow().requestFeature(1);
                return (ConstraintLayout)binding.b;
        }
    }
}
