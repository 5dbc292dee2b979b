package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.valroza.toyota.NavigationDrawerFragment;

/**
 * Item click listener of the navigation drawer list (kind 1): the tapped position selects the
 * screen.
 */
public final class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final Object owner;

    public DrawerItemClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((NavigationDrawerFragment) owner).selectItem(position);
    }
}
