package app.dialog;

import android.view.View;

/**
 * A view binding used for two layouts: activity_main (root = the DrawerLayout, then the container
 * FrameLayout and the DrawerLayout again) and connection_type_element (root = the row's
 * ConstraintLayout, iconView = the ImageView, nameView = the TextView). drawerLayout is root.
 */
public final class ItemBinding {
    public final View root, drawerLayout;
    public final View iconView;
    public final View nameView;

    public ItemBinding(View root, View iconView, View nameView) {
        this.root = this.drawerLayout = root;
        this.iconView = iconView;
        this.nameView = nameView;
    }
}
