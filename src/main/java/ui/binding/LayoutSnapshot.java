/*
 * Holds twelve view references from a dialog layout in public, mutable Object fields. The
 * constructor stores each argument as given, and nothing in this class reads or changes them
 * afterwards.
 */
package ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of device_selection_dialog (DeviceSelectionDialog): okButtonState is buttonBack,
 * cancelButtonState buttonStartScan, neutralButtonState buttonStopScan, message textNoDevices and
 * title the heading.
 */
public final class LayoutSnapshot {
    /**
     * Fields are Object rather than view types, so a reader must cast back, e.g. (Button)
     * okButtonState. They are not final and may be reassigned or set to null after construction.
     */
    @Nullable
    public Object rootLayout;
    @Nullable
    public Object containerLayout;
    @Nullable
    public Object okButtonState;
    @Nullable
    public Object cancelButtonState;
    @Nullable
    public Object neutralButtonState;
    @Nullable
    public Object checkBoxState;
    @Nullable
    public Object listState;
    @Nullable
    public Object divider1;
    @Nullable
    public Object message;
    @Nullable
    public Object barrier2;
    @Nullable
    public Object title;
    @Nullable
    public Object icon;

    /**
     * Parameter order differs from field order: containerLayout arrives seventh, after the list.
     * The first three buttons map to ok, cancel and neutral in that order. No argument is
     * null-checked.
     */
    public LayoutSnapshot(ConstraintLayout rootLayout, Button firstButton, Button secondButton,
                          Button neutralButton, CheckBox checkBox, RecyclerView itemList,
                          ConstraintLayout containerLayout, View divider1, ImageView icon,
                          Barrier barrier2, TextView message, TextView title) {
        this.rootLayout = rootLayout;
        this.okButtonState = firstButton;
        this.cancelButtonState = secondButton;
        this.neutralButtonState = neutralButton;
        this.checkBoxState = checkBox;
        this.listState = itemList;
        this.containerLayout = containerLayout;
        this.divider1 = divider1;
        this.icon = icon;
        this.barrier2 = barrier2;
        this.message = message;
        this.title = title;
    }
}
